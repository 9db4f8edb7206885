/*
 * Logs a user in over XML-RPC. Building the command already points the api at the mobile enabler
 * address. execute sends user, password, enabler, team server and authentication type to
 * mobile.login. When the server offers at least one environment and one language, the first
 * environment and the default language are stored on the api as connection defaults. The
 * LoginResponse is returned, or null after a failure is reported.
 */
package de.obvitix.cubeware.api.cmd;

import android.util.Log;

import de.obvitix.cubeware.api.CubeWareApi;
import de.obvitix.cubeware.api.CubeWareApi.ErrorCallback;

import org.caltetec.android.XMLRPCClient;
import org.caltetec.android.XMLRPCException;
import org.caltetec.android.XMLRPCFault;

public class LoginCmd implements CubeWareApi.ApiCmd {
	public enum AuthType {
		WINDOWS("authentication:windows"), NORMAL("authentication:normal");

		private final String mValue;

		final String getValue() {
			return mValue;
		}

		private AuthType(String value) {
			mValue = value;
		}
	}

	private final String mPassword;
	private final String mUser;
	private final String mMobileEnabler;
	private final String mTeamServer;
	private final AuthType mAuthentication;

	public static final String METHOD = "mobile.login";

	public LoginCmd(String user, String pw, String mobileEnabler, CubeWareApi api) {
		this(user, pw, mobileEnabler, null, AuthType.NORMAL, api);
	}

	public LoginCmd(String user, String password, String mobileEnabler,
			String teamServer, AuthType auth, CubeWareApi api) {
		mPassword = password;
		mUser = user;
		mMobileEnabler = mobileEnabler;
		// A null team server becomes "localhost" and a null auth type becomes NORMAL, so execute
		// never sends null for either.
		mTeamServer = teamServer == null ? "localhost" : teamServer;
		mAuthentication = auth == null ? AuthType.NORMAL : auth;

		api.setServerUri(mobileEnabler);
	}

	@Override
	public ApiResult execute(CubeWareApi api, ErrorCallback errorCallback) {
		final XMLRPCClient xmlrpcClient = api.getXMLRPCClient();

		try {
			LoginResponse loginResponse = (LoginResponse) xmlrpcClient.call(
					METHOD, mUser, mPassword, mMobileEnabler, mTeamServer,
					mAuthentication.getValue());

			// Both lists must be non-empty before index 0 and the default language are read;
			// otherwise nothing is saved, and the response is returned without being logged.
			if (loginResponse.getEnvironments().size() > 0 && loginResponse.getLanguages().size() > 0) {
				final String env = loginResponse.getEnvironments().get(0).getEnvironmentName();
				final String lang = loginResponse.getDefaultLanguage().getName();
				api.saveDefaultConnectParameters(env, lang);
				Log.i(CubeWareApi.LOG_TAG, loginResponse.toString());
			}

			return loginResponse;
		} catch (XMLRPCFault e) {
			errorCallback.onError(e.getErrorResponse());
		} catch (XMLRPCException e) {
			errorCallback.onError(e.getMessage());
		}

		return null;
	}
}
