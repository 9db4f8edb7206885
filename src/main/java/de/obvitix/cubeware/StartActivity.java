/*
 * Start screen with five buttons: three open web pages whose addresses come from string resources,
 * one starts the Gallery activity, and one starts Gallery with a preset username. The settings
 * item of the options menu shows the application preference dialog through showDialog and
 * onCreateDialog.
 */
package de.obvitix.cubeware;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import de.obvitix.dialogs.ApplicationPreferenceDialog;
import de.obvitix.media.Gallery;
import de.obvitix.media.R;

public class StartActivity extends ActionBarActivity {

	/**
	 * The same id links showDialog to the case in onCreateDialog.
	 */
	private static final int PREFERENCE_DIALOG = 0;

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
		case PREFERENCE_DIALOG:
			// The activity's managed dialogs call this only when the dialog is first shown and
			// reuse it afterwards.
			dialog = ApplicationPreferenceDialog.createDialog(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_activity);
		final Button examples = (Button) findViewById(R.id.button_example_reports);
		final Button login = (Button) findViewById(R.id.button_login);
		final Button mobileBi = (Button) findViewById(R.id.button_link_bi_mobile);
		final Button linkToCubeware = (Button) findViewById(R.id.button_link_cubeware);
		final Button contact = (Button) findViewById(R.id.button_contact);
		contact.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(final View v) {
				showWebSite(R.string.link_to_contact);
			}
		});
		linkToCubeware.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(final View v) {
				showWebSite(R.string.link_to_cubeware);
			}
		});
		mobileBi.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(final View v) {
				showWebSite(R.string.link_to_cubeware_mobile);
			}
		});
		login.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Starts Gallery without extras.
				final Intent i = new Intent(StartActivity.this, Gallery.class);
				startActivity(i);
			}
		});
		examples.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The preset name comes from a string resource and is passed as the "username"
				// extra.
				final String username = getString(R.string.preset_username);
				final Intent i = new Intent(StartActivity.this, Gallery.class);
				i.putExtra("username", username);
				startActivity(i);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	private void showWebSite(final int urlResourceId) {
		final String urlString = getString(urlResourceId);
		// An ACTION_VIEW intent with the parsed address lets Android choose the app that handles
		// it.
		final Uri uri = Uri.parse(urlString);
		final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		final Window window = getWindow();
		// A 32-bit window format with a dithered background reduces color banding in the
		// background.
		window.setFormat(PixelFormat.RGBA_8888);
		window.getDecorView().getBackground().setDither(true);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_settings:
			// The settings item is consumed here; other items go to the superclass.
			showDialog(PREFERENCE_DIALOG);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
