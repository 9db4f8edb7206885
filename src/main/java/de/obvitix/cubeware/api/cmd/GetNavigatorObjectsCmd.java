/*
 * Lists the navigator objects inside one folder: the folder's KRNLGuid is passed as is to
 * mobile.navigatorGetObjects, and the reply is logged and returned as an ApiResult. Errors go to
 * the ErrorCallback, with the server's ErrorResponse for faults or the exception message
 * otherwise, and execute returns null.
 */
package de.obvitix.cubeware.api.cmd;

import android.util.Log;

import de.obvitix.cubeware.api.CubeWareApi;
import de.obvitix.cubeware.api.CubeWareApi.ErrorCallback;
import de.obvitix.cubeware.api.model.KRNLGuid;

import org.caltetec.android.XMLRPCClient;
import org.caltetec.android.XMLRPCException;
import org.caltetec.android.XMLRPCFault;

public class GetNavigatorObjectsCmd implements CubeWareApi.ApiCmd {
	public static final String METHOD = "mobile.navigatorGetObjects";

	private final KRNLGuid mFolderId;

	public GetNavigatorObjectsCmd(KRNLGuid folderId) {
		mFolderId = folderId;
	}

	@Override
	public ApiResult execute(CubeWareApi api, ErrorCallback errorCallback) {
		final XMLRPCClient xmlrpcClient = api.getXMLRPCClient();

		try {
			ApiResult navObjResult = (ApiResult) xmlrpcClient.call(METHOD, mFolderId);
			Log.i(CubeWareApi.LOG_TAG, navObjResult.toString());
			return navObjResult;
		} catch (XMLRPCFault e) {
			errorCallback.onError(e.getErrorResponse());
		} catch (XMLRPCException e) {
			errorCallback.onError(e.getMessage());
		}

		return null;
	}
}
