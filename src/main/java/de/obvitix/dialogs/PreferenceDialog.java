/*
 * Builds the settings dialog for picture quality, contrast and auto-update, reading the current
 * values from PreferenceHelper. Auto-update is saved the moment its box is toggled. Quality and
 * contrast are saved only on OK, and only when they differ from the values read when the dialog
 * was built. The listener is told once whenever either of them changed.
 */
package de.obvitix.dialogs;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Spinner;

import de.obvitix.cubeware.DeviceConfiguration;
import de.obvitix.cubeware.PreferenceHelper;
import de.obvitix.cubeware.api.cmd.GetReportCmd.Contrast;
import de.obvitix.cubeware.api.cmd.GetReportCmd.Quality;
import de.obvitix.media.R;

import java.util.Arrays;

public class PreferenceDialog {

	public interface OnPreferencesChangedListener {
		public void onPreferencesChanged(Contrast contrast, Quality quality);
	}

	public static AlertDialog createDialog(final Context context, final OnPreferencesChangedListener listener) {
		View layout = View.inflate(context, R.layout.preference_dialog, null);

		final Spinner spinnerQuality = (Spinner) layout.findViewById(R.id.spinner_quality);
		final Spinner spinnerContrast = (Spinner) layout.findViewById(R.id.spinner_contrast);
		CheckBox autoUpdateCheckBox = (CheckBox) layout.findViewById(R.id.checkBox_auto_update);

		final Quality startQuality = PreferenceHelper.getPictureQuality(context);
		// The device cap limits the offered entries: an allowed quality whose getAsInt is 2 keeps
		// the first three names of quality_entries.
		Quality allowedQuality = DeviceConfiguration.getAllowedQuality();
		// Offers the qualities up to the allowed one, so the spinner positions match getAsInt values.
		ArrayAdapter<CharSequence> qualityAdapter = new ArrayAdapter<CharSequence>(context, android.R.layout.simple_spinner_item,
				Arrays.copyOf(context.getResources().getTextArray(R.array.quality_entries), allowedQuality.getAsInt() + 1));
		qualityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerQuality.setAdapter(qualityAdapter);
		// The stored quality's getAsInt value is used directly as the spinner position.
		spinnerQuality.setSelection(startQuality.getAsInt());
		final Contrast startContrast = PreferenceHelper.getContrast(context);
		// White selects position 0 and Black position 1.
		switch (startContrast) {
		case White:
			spinnerContrast.setSelection(0);
			break;
		case Black:
			spinnerContrast.setSelection(1);
			break;
		}

		final boolean startAutoUpdate = PreferenceHelper.isAutoUpdate(context);
		autoUpdateCheckBox.setChecked(startAutoUpdate);
		
		// Toggling writes the preference immediately, so Cancel does not undo an auto-update
		// change, and the change never reaches the listener.
		autoUpdateCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PreferenceHelper.setAutoUpdate(context, isChecked);
			}
		});

		Builder builder = new AlertDialog.Builder(context);
		builder.setView(layout);
		builder.setTitle(R.string.preference_title);
		builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Positions are turned back into enum values by index into values(), so the
				// spinner order has to follow the enum declaration order.
				Quality newQuality = Quality.values()[spinnerQuality.getSelectedItemPosition()];
				Contrast newContrast = Contrast.values()[spinnerContrast.getSelectedItemPosition()];

				// Changes are measured against the values captured when the dialog was built, not
				// against the current preferences.
				boolean contrastChanged = !newContrast.equals(startContrast);
				boolean qualityChanged = !newQuality.equals(startQuality);
				if (contrastChanged) {
					PreferenceHelper.setContrast(context, newContrast);
				}
				if (qualityChanged) {
					PreferenceHelper.setPictureQuality(context, newQuality);
				}
				// The listener receives both values even when only one changed, and it must be
				// non-null whenever something changed.
				if (contrastChanged || qualityChanged) {
					listener.onPreferencesChanged(newContrast, newQuality);
				}
				dialog.dismiss();
			}
		});

		builder.setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return builder.create();
	}
}
