package de.obvitix.dialogs;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;

import de.obvitix.media.R;

/**
 * Shows an error message with an OK button. What follows is left to the dialog's
 * OnCancelListener, so OK cancels the dialog rather than only dismissing it.
 */
public class ErrorDialog {

	public static AlertDialog createDialog(final Context context, final String msg) {
		Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		return builder.create();
	}
}
