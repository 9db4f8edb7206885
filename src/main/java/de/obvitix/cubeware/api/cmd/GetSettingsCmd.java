/*
 * Fetches startup settings by sending the api's current session value as the only argument to
 * mobile.getSettings. The session is read before the call. The reply is logged and returned, and
 * any fault or XML-RPC error goes to the ErrorCallback with a null result.
 */
package de.obvitix.cubeware.api.cmd;

import android.util.Log;

import de.obvitix.cubeware.api.CubeWareApi;
import de.obvitix.cubeware.api.CubeWareApi.ErrorCallback;

import org.caltetec.android.XMLRPCClient;
import org.caltetec.android.XMLRPCException;
import org.caltetec.android.XMLRPCFault;

public class GetSettingsCmd implements CubeWareApi.ApiCmd {
	public static final String METHOD = "mobile.getSettings";

	@Override
	public ApiResult execute(CubeWareApi api, ErrorCallback errorCallback) {
		final XMLRPCClient xmlrpcClient = api.getXMLRPCClient();
		final String session = api.getSession();

		try {
			ApiResult getSettingsResult = (ApiResult) xmlrpcClient.call(
					METHOD, session);
			Log.i(CubeWareApi.LOG_TAG, getSettingsResult.toString());
			return getSettingsResult;
		} catch (XMLRPCFault e) {
			errorCallback.onError(e.getErrorResponse());
		} catch (XMLRPCException e) {
			errorCallback.onError(e.getMessage());
		}

		return null;
	}
}
