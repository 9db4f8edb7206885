/*
 * Fetches filter values over XML-RPC by sending filter id, name and parent, in that order, to
 * mobile.getFilterValues. The server result is cast to ApiResult, logged and returned. A server
 * fault hands its ErrorResponse to the ErrorCallback and any other XML-RPC error hands over its
 * message; both cases return null.
 */
package de.obvitix.cubeware.api.cmd;

import android.util.Log;

import de.obvitix.cubeware.api.CubeWareApi;
import de.obvitix.cubeware.api.CubeWareApi.ErrorCallback;

import org.caltetec.android.XMLRPCClient;
import org.caltetec.android.XMLRPCException;
import org.caltetec.android.XMLRPCFault;

public class GetFilterCmd implements CubeWareApi.ApiCmd {
	public static final String METHOD = "mobile.getFilterValues";
	private final String mFilterId;
	private final String mName;
	private final String mParent;

	public GetFilterCmd(String filterId, String name, String parent) {
		mFilterId = filterId;
		mName = name;
		mParent = parent;
	}

	@Override
	public ApiResult execute(CubeWareApi api, ErrorCallback errorCallback) {
		final XMLRPCClient xmlrpcClient = api.getXMLRPCClient();

		try {
			ApiResult getFilterValuesResult = (ApiResult) xmlrpcClient.call(METHOD, mFilterId, mName, mParent);
			Log.i(CubeWareApi.LOG_TAG, getFilterValuesResult.toString());
			return getFilterValuesResult;
		} catch (XMLRPCFault e) {
			errorCallback.onError(e.getErrorResponse());
		} catch (XMLRPCException e) {
			errorCallback.onError(e.getMessage());
		}

		return null;
	}
}
