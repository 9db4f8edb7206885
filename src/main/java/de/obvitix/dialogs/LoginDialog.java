/*
 * Builds the two login dialogs: one that signs in on its own with the preset team server and
 * environment as soon as it is shown, and one with a form the user fills in. The automatic dialog
 * chains three asynchronous API calls, each started from the previous success callback, so login,
 * connect and the settings fetch run in that order, and any failure stops the chain on an error
 * page. The form dialog hands its field values to doLogin, which stores them in preferences,
 * points the API at the entered server and reports the outcome to an OnLoginListener.
 */
package de.obvitix.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import de.obvitix.cubeware.PreferenceHelper;
import de.obvitix.cubeware.api.CubeWareApi;
import de.obvitix.cubeware.api.CubeWareApi.CubeWareApiCallback;
import de.obvitix.cubeware.api.cmd.ApiResult;
import de.obvitix.cubeware.api.cmd.ConnectCmd;
import de.obvitix.cubeware.api.cmd.ConnectResponse;
import de.obvitix.cubeware.api.cmd.GetSettingsCmd;
import de.obvitix.cubeware.api.cmd.GetSettingsResponse;
import de.obvitix.cubeware.api.cmd.LoginCmd;
import de.obvitix.cubeware.api.cmd.LoginCmd.AuthType;
import de.obvitix.cubeware.api.cmd.LoginResponse;
import de.obvitix.dialogs.EnvironmentDialog.OnConnectListener;
import de.obvitix.media.R;

public class LoginDialog {

	/**
	 * Receives the outcome of the form login; onLoginAbort fires only from the cancel button,
	 * since the dialog itself cannot be cancelled.
	 */
	public interface OnLoginListener {
		void onLoginSuccess(LoginResponse loginResponse);

		void onLoginAbort();
	}

	/**
	 * The listener type selects this overload: with an OnConnectListener the dialog logs in
	 * without user input when shown and reports the connected environment rather than the login
	 * response.
	 */
	public static Dialog createDialog(final Activity context, final String username, final CubeWareApi api,
			final OnConnectListener onConnectListener) {

		final View layout = View.inflate(context, R.layout.instant_login_dialog, null);
		final ViewFlipper switcher = (ViewFlipper) layout.findViewById(R.id.switcher);
		final TextView errorTextView = (TextView) layout.findViewById(R.id.textView_error_msg);

		final Button errorOkButton = (Button) layout.findViewById(R.id.button_ok);
		// The OK button on the error page finishes the whole hosting activity, so a failed
		// automatic login ends the screen rather than falling back to a form.
		errorOkButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				context.finish();
			}
		});
		// Server and environment come from string resources, not from stored preferences, so this
		// path ignores what the form dialog saved.
		final String server = context.getString(R.string.preset_teamserver);
		final String environment = context.getString(R.string.preset_environment);

		// setup the dialog
		final Builder builder = new AlertDialog.Builder(context);
		builder.setView(layout);
		builder.setTitle(R.string.login);
		builder.setCancelable(false);

		final AlertDialog loginDialog = builder.create();

		// The chain starts in the show listener, so each showing of the dialog runs the whole
		// chain again.
		loginDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// log in with an empty password
				final LoginCmd cmd = new LoginCmd(username, "", server, api);

				api.execute(cmd, new CubeWareApiCallback() {
					@Override
					public void onSuccess(ApiResult result) {
						// The title changes at each stage, so the user can see which of the three
						// calls is running.
						loginDialog.setTitle(R.string.connecting);
						LoginResponse response = (LoginResponse) result;
						String lang = response.getDefaultLanguage().getName();
						// The connect language is the name of the default language returned by
						// login, so connect depends on the login response.
						ConnectCmd cmd = new ConnectCmd(environment, lang);
						api.execute(cmd, new CubeWareApiCallback() {
							@Override
							public void onSuccess(ApiResult result) {
								// get the settings after connect
								loginDialog.setTitle(R.string.getting_settings);
								final ConnectResponse connectResponse = (ConnectResponse) result;

								GetSettingsCmd cmd = new GetSettingsCmd();
								api.execute(cmd, new CubeWareApiCallback() {
									
									@Override
									public void onSuccess(ApiResult result) {
										// Combines the results of two stages: the connect response
										// captured in the enclosing callback and the startup
										// global from these settings.
										final GetSettingsResponse settings = (GetSettingsResponse)result;
										// we are now connected
										onConnectListener.onConnectSuccess(connectResponse, environment,
												settings.getStartupGlobal());
									}

									@Override
									public void onError(String msg) {
										// Every stage handles errors the same way: the message
										// goes into the error text view and the flipper shows
										// child 1, the page with the OK button.
										errorTextView.setText(msg);
										switcher.setDisplayedChild(1);									
									}
								});

							}

							@Override
							public void onError(String msg) {
								errorTextView.setText(msg);
								switcher.setDisplayedChild(1);
							}
						});

					}

					@Override
					public void onError(String msg) {
						errorTextView.setText(msg);
						switcher.setDisplayedChild(1);
					}
				});
			}
		});

		loginDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

		return loginDialog;
	}

	/**
	 * Form-based overload: the fields are prefilled from the username argument and from stored
	 * preferences, and nothing is sent until OK is pressed.
	 */
	public static AlertDialog createDialog(final Activity context, final String username, final CubeWareApi api,
			final OnLoginListener listener) {

		final View layout = View.inflate(context, R.layout.login_dialog, null);

		final EditText usernameEdit = (EditText) layout.findViewById(R.id.editText_username);
		final EditText pwEdit = (EditText) layout.findViewById(R.id.editText_password);
		final EditText mobileEnablerEdit = (EditText) layout.findViewById(R.id.editText_mobile_enabler);
		final EditText teamServerEdit = (EditText) layout.findViewById(R.id.editText_team_server);
		final ViewFlipper switcher = (ViewFlipper) layout.findViewById(R.id.switcher);
		final Button buttonCancel = (Button) layout.findViewById(R.id.button_negative);
		final Button buttonOk = (Button) layout.findViewById(R.id.button_positive);
		// set values to last used
		if (username != null) {
			usernameEdit.setText(username);
		}
		String userName = PreferenceHelper.getUserName(context);
		String mobileEnabler = PreferenceHelper.getMobileServer(context);
		String teamServer = PreferenceHelper.getTeamServer(context);
		// A stored username is used only when none was passed, so the argument wins; e.g. passing
		// "user1" with "user2" stored shows "user1".
		if (userName != null && username == null) {
			usernameEdit.setText(userName);
		}
		// Both server fields always come from preferences.
		mobileEnablerEdit.setText(mobileEnabler);
		teamServerEdit.setText(teamServer);

		buttonCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onLoginAbort();
				}
			}
		});

		// Field values are read at click time, so edits made after the dialog is shown are used.
		buttonOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doLogin(context, api, usernameEdit.getText().toString(), pwEdit.getText().toString(),
						mobileEnablerEdit.getText().toString(), teamServerEdit.getText().toString(), switcher, listener);
			}
		});
		// setup the dialog
		Builder builder = new AlertDialog.Builder(context);
		builder.setView(layout);
		builder.setTitle(R.string.login);
		builder.setCancelable(false);
		final AlertDialog dialog = builder.create();
		// Keeps the soft keyboard hidden when the dialog opens, even though the form has text
		// fields.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		return dialog;
	}

	/**
	 * Runs one login attempt from the form values; it returns at once and the result arrives
	 * through the callback.
	 */
	private final static void doLogin(final Activity context, final CubeWareApi api, String username, String password,
			String mobileEnabler, String teamServer, final ViewFlipper switcher, final OnLoginListener listener) {
		// The flipper moves to child 1 before the request starts; success leaves it there and an
		// error moves it to child 2.
		switcher.setDisplayedChild(1);

		final AuthType authType = PreferenceHelper.getAuthType(context);

		// persist values
		PreferenceHelper.setUserName(context, username);
		// Values are saved before the request, so they are kept even when the login fails and
		// prefill the next form.
		PreferenceHelper.setMobileServer(context, mobileEnabler);
		PreferenceHelper.setTeamServer(context, teamServer);

		// and don't forget to set mobile enabler
		api.setServerUri(mobileEnabler);

		// The api's server URI is updated just above, before this command runs with the same
		// mobile server value and the stored auth type.
		LoginCmd cmd = new LoginCmd(username, password, mobileEnabler, teamServer, authType, api);
		api.execute(cmd, new CubeWareApiCallback() {

			public void onSuccess(ApiResult res) {
				// A null listener is allowed; the login still runs and its values are still
				// stored.
				if (listener != null)
					listener.onLoginSuccess((LoginResponse) res);
			}

			@Override
			public void onError(String msg) {
				// A failure is shown as a long toast and the flipper moves to child 2, while the
				// dialog stays open for another try.
				Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
				switcher.setDisplayedChild(2);
			}
		});
	}
}
