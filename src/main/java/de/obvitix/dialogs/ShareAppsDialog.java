/*
 * Offers to install two sharing apps from the market and records that the offer was seen.
 * shouldShow is the gate: it is true only until the user presses OK once, and only while at least
 * one of the two apps is missing. The dialog is tied to Gallery, which it dismisses by dialog id
 * before running the caller's follow-up action.
 */
package de.obvitix.dialogs;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import de.obvitix.cubeware.PreferenceHelper;
import de.obvitix.media.Gallery;
import de.obvitix.media.R;

public class ShareAppsDialog {

	/**
	 * E.g. not yet viewed with one app installed and one missing gives true; with both installed
	 * it gives false whatever the flag says.
	 */
	public static boolean shouldShow(Context context) {
		return !PreferenceHelper.getShareAppsViewed(context)
				&& (!isDropboxInstalled(context.getPackageManager()) || !isSkydriveInstalled(context
						.getPackageManager()));
	}

	public static AlertDialog createDialog(final Gallery context, final Runnable actionAfterDialog) {
		final View layout = View.inflate(context, R.layout.share_apps, null);

		Builder builder = new AlertDialog.Builder(context);
		builder.setView(layout);
		builder.setTitle(R.string.pdf_title);
		Button btnDropbox = (Button) layout.findViewById(R.id.btn_dropbox);
		Button btnSkydrive = (Button) layout.findViewById(R.id.btn_skydrive);

		// Dropbox
		if (isDropboxInstalled(context.getPackageManager())) {
			// An installed app's button is disabled and labelled as installed, so it gets no click
			// listener.
			btnDropbox.setText(R.string.installed);
			btnDropbox.setEnabled(false);
		} else {
			btnDropbox.setText(R.string.install);
			btnDropbox.setEnabled(true);
			btnDropbox.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=com.dropbox.android"));
					// NO_HISTORY keeps the market screen off the back stack once the user leaves
					// it.
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					context.startActivity(intent);
				}
			});
		}

		// Skydrive
		if (isSkydriveInstalled(context.getPackageManager())) {
			btnSkydrive.setText(R.string.installed);
			btnSkydrive.setEnabled(false);
		} else {
			btnSkydrive.setText(R.string.install);
			btnSkydrive.setEnabled(true);
			btnSkydrive.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.microsoft.skydrive"));
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					// This store page is opened for a result with Gallery.SHARE_APP_MARKET, so
					// Gallery's result handling sees the return.
					context.startActivityForResult(intent, Gallery.SHARE_APP_MARKET);
				}
			});
		}

		Button btnOk = (Button) layout.findViewById(R.id.button1);
		btnOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The viewed flag is written only here, so leaving the dialog any other way lets
				// shouldShow return true again.
				PreferenceHelper.setShareAppsViewed(context, true);
				context.dismissDialog(Gallery.SHARE_APPS_DIALOG);
				// The follow-up action runs only after the dialog has been dismissed.
				actionAfterDialog.run();
			}
		});

		return builder.create();

	}

	/**
	 * Installation is checked by asking the package manager for the app's info;
	 * NameNotFoundException means it is not installed.
	 */
	private static boolean isDropboxInstalled(PackageManager mgr) {
		try {
			mgr.getApplicationInfo("com.dropbox.android", 0);
			return true;
		} catch (NameNotFoundException e) {
			return false;
		}
	}

	private static boolean isSkydriveInstalled(PackageManager mgr) {
		try {
			mgr.getApplicationInfo("com.microsoft.skydrive", 0);
			return true;
		} catch (NameNotFoundException e) {
			return false;
		}
	}
}
