/*
 * Requests a whole report as PDF by its id string from mobile.getReportPDF; the reply is cast to
 * GetReportPDFResult, logged and returned. A server fault passes its ErrorResponse to the
 * ErrorCallback and any other XML-RPC error passes its message; in both cases execute returns
 * null.
 */
package de.obvitix.cubeware.api.cmd;

import android.util.Log;

import de.obvitix.cubeware.api.CubeWareApi;
import de.obvitix.cubeware.api.CubeWareApi.ErrorCallback;

import org.caltetec.android.XMLRPCClient;
import org.caltetec.android.XMLRPCException;
import org.caltetec.android.XMLRPCFault;

public class GetReportPDF implements CubeWareApi.ApiCmd {
	public static final String METHOD = "mobile.getReportPDF";
	private final String mReportId;

	public GetReportPDF(String reportId) {
		mReportId = reportId;
	}

	@Override
	public ApiResult execute(CubeWareApi api, ErrorCallback errorCallback) {
		final XMLRPCClient xmlrpcClient = api.getXMLRPCClient();

		try {
			GetReportPDFResult getPDFReportResult = (GetReportPDFResult) xmlrpcClient.call(
					METHOD, mReportId);
			Log.i(CubeWareApi.LOG_TAG, getPDFReportResult.toString());
			return getPDFReportResult;
		} catch (XMLRPCFault e) {
			errorCallback.onError(e.getErrorResponse());
		} catch (XMLRPCException e) {
			errorCallback.onError(e.getMessage());
		}

		return null;
	}
}
