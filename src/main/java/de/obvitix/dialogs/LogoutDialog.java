package de.obvitix.dialogs;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ViewSwitcher;

import de.obvitix.cubeware.Helper;
import de.obvitix.cubeware.api.CubeWareApi;
import de.obvitix.cubeware.api.CubeWareApi.CubeWareApiCallback;
import de.obvitix.cubeware.api.cmd.ApiResult;
import de.obvitix.cubeware.api.cmd.LogoutCmd;
import de.obvitix.media.R;

/**
 * Asks whether to log out. Its switcher shows child 0 with the question and child 1 while the
 * logout runs.
 */
public class LogoutDialog {

	public interface OnLogoutListener {
		void onLogoutSuccess();

		void onLogoutAbort();
	}

	/**
	 * OK sends the logout; Cancel, or a failed logout after its error is shown, aborts. Closing
	 * the dialog is left to the listener.
	 */
	public static AlertDialog createDialog(final Context context, final CubeWareApi api,
			final OnLogoutListener listener) {

		final View layout = View.inflate(context, R.layout.logout_dialog, null);
		final ViewSwitcher switcher = (ViewSwitcher) layout.findViewById(R.id.switcher);
		final Button buttonCancel = (Button) layout.findViewById(R.id.button_negative);
		final Button buttonOk = (Button) layout.findViewById(R.id.button_positive);

		buttonCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onLogoutAbort();
			}
		});

		buttonOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switcher.setDisplayedChild(1);
				api.execute(new LogoutCmd(), new CubeWareApiCallback() {
					@Override
					public void onSuccess(ApiResult result) {
						listener.onLogoutSuccess();
					}

					@Override
					public void onError(String msg) {
						Helper.showError(context, msg);
						listener.onLogoutAbort();
					}
				});
			}
		});

		// setup the dialog
		Builder builder = new AlertDialog.Builder(context);
		builder.setView(layout);
		builder.setCancelable(false);
		return builder.create();
	}
}
