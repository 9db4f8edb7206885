package de.obvitix.dialogs;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import de.obvitix.AppTest;
import de.obvitix.media.Gallery;

import org.robolectric.shadows.ShadowDialog;

/**
 * Helpers for the dialogs the HUD's buttons open: the dialog shown, its lists laid out and its
 * buttons pressed.
 */
abstract class HudDialogTest extends AppTest {

    /** Taps the HUD button and returns the dialog it shows. */
    static <T extends Dialog> T openFromHud(Gallery gallery, String button) {
        tapHud(gallery, button);
        return latestDialog();
    }

    @SuppressWarnings("unchecked")
    static <T extends Dialog> T latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (T) dialog;
    }

    /** Lays the list out so its rows exist as views; true for use in waitFor. */
    static boolean layout(ListView list) {
        idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return true;
    }

    /** Presses a button of the dialog; its listener runs from the main looper. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }
}
