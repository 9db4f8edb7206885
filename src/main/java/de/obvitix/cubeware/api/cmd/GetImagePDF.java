/*
 * Requests an image as PDF by sending the image id and the fixed format "pdf" to
 * mobile.getImagePDF. The reply, which holds Base64 text, is logged and returned. On a fault or
 * other XML-RPC error the ErrorCallback is told and execute returns null.
 */
package de.obvitix.cubeware.api.cmd;

import android.util.Log;

import de.obvitix.cubeware.api.CubeWareApi;
import de.obvitix.cubeware.api.CubeWareApi.ErrorCallback;

import org.caltetec.android.XMLRPCClient;
import org.caltetec.android.XMLRPCException;
import org.caltetec.android.XMLRPCFault;

public class GetImagePDF implements CubeWareApi.ApiCmd {

	private final String mImageId;
	public static final String METHOD = "mobile.getImagePDF";

	public GetImagePDF(String imageId) {
		mImageId = imageId;
	}

	@Override
	public ApiResult execute(CubeWareApi api, ErrorCallback errorCallback) {
		final XMLRPCClient xmlrpcClient = api.getXMLRPCClient();

		try {
			// The serializer answers this method with a GetImagePDFResult.
			GetImagePDFResult getImagePDFResult = (GetImagePDFResult) xmlrpcClient
					.call(METHOD, mImageId, "pdf");
			Log.i(CubeWareApi.LOG_TAG, getImagePDFResult.toString());
			return getImagePDFResult;
		} catch (XMLRPCFault e) {
			errorCallback.onError(e.getErrorResponse());
		} catch (XMLRPCException e) {
			errorCallback.onError(e.getMessage());
		}

		return null;
	}

}
