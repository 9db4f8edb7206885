/*
 * Logs out by calling mobile.logout with no arguments; the server's reply is discarded and a new
 * LogoutResponse with no error is returned. Faults and other XML-RPC errors go to the
 * ErrorCallback and give null.
 */
package de.obvitix.cubeware.api.cmd;

import de.obvitix.cubeware.api.CubeWareApi;
import de.obvitix.cubeware.api.CubeWareApi.ErrorCallback;

import org.caltetec.android.XMLRPCClient;
import org.caltetec.android.XMLRPCException;
import org.caltetec.android.XMLRPCFault;

public class LogoutCmd implements CubeWareApi.ApiCmd {
	public static final String METHOD = "mobile.logout";

	@Override
	public ApiResult execute(CubeWareApi api, ErrorCallback errorCallback) {
		final XMLRPCClient xmlrpcClient = api.getXMLRPCClient();

		try {
			xmlrpcClient.call(METHOD);
			return new LogoutResponse();
		} catch (XMLRPCFault e) {
			errorCallback.onError(e.getErrorResponse());
		} catch (XMLRPCException e) {
			errorCallback.onError(e.getMessage());
		}

		return null;
	}
}
