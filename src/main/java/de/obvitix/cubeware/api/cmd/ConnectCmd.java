/*
 * Connects to a server environment in a given language over XML-RPC, taking either value from the
 * api's stored defaults when it is null. On success the server result is cast, logged and
 * returned. A missing value or a failed call is reported to the ErrorCallback, and execute then
 * returns null.
 */
package de.obvitix.cubeware.api.cmd;

import android.util.Log;

import de.obvitix.cubeware.R;
import de.obvitix.cubeware.api.CubeWareApi;
import de.obvitix.cubeware.api.CubeWareApi.ErrorCallback;

import org.caltetec.android.XMLRPCClient;
import org.caltetec.android.XMLRPCException;
import org.caltetec.android.XMLRPCFault;

public class ConnectCmd implements CubeWareApi.ApiCmd {
	public static final String METHOD = "mobile.connectToEnvironment";

	private String mEnv;
	private String mLang;

	public ConnectCmd(String env, String lang) {
		mEnv = env;
		mLang = lang;
	}

	@Override
	public ApiResult execute(CubeWareApi api, ErrorCallback errorCallback) {
		final XMLRPCClient xmlrpcClient = api.getXMLRPCClient();

		// Defaults are written back into the fields, so a later execute on the same command reuses
		// them.
		try {
			if (mEnv == null)
				mEnv = api.getDefaultEnv();
			if (mLang == null)
				mLang = api.getDefaultLanguage();

			if (mLang == null || mEnv == null) {
				errorCallback.onError(R.string.login_error);
				return null;
			}
			ApiResult connectResult = (ApiResult) xmlrpcClient.call(METHOD,
					mEnv, mLang);
			Log.i(CubeWareApi.LOG_TAG, connectResult.toString());
			return connectResult;
		} catch (XMLRPCFault e) {
			errorCallback.onError(e.getErrorResponse());
		} catch (XMLRPCException e) {
			errorCallback.onError(e.getMessage());
		}

		return null;
	}
}
