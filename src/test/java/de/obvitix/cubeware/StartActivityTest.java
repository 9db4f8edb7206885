/*
 * Drives the start screen's three link buttons and its settings dialog. Each link must start an
 * ACTION_VIEW intent whose data is the matching string resource. The settings dialog is opened
 * through the options menu, filled in and confirmed, and every value is then read back through
 * PreferenceHelper. A second round types a port that is not a number and clicks the Windows
 * authentication check again. It shows that the saved port is kept while the changed
 * authentication type is saved.
 */
package de.obvitix.cubeware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import de.obvitix.AppTest;
import de.obvitix.cubeware.api.cmd.LoginCmd;
import de.obvitix.media.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start screen's link buttons and its server settings.
 */
public class StartActivityTest extends AppTest {

    @Test
    public void linksOpenTheirUrlsAndSettingsSaveWhatWasTyped() {
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        // Pairs of a button id and the string resource that holds the URL it must open.
        int[][] links = { { R.id.button_contact, R.string.link_to_contact },
                { R.id.button_link_cubeware, R.string.link_to_cubeware },
                { R.id.button_link_bi_mobile, R.string.link_to_cubeware_mobile } };
        for (int[] link : links) {
            start.findViewById(link[0]).performClick();
            // getNextStartedActivity removes the intent it returns, so each click is checked
            // against its own intent only.
            Intent intent = shadowOf(start).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(start.getString(link[1]), intent.getDataString());
        }

        AlertDialog dialog = openSettings(start);
        type(dialog, R.id.editText_mobile_server, "mobile.example");
        type(dialog, R.id.editText_team_server, "team.example");
        type(dialog, R.id.editText_http_port, "8080");
        type(dialog, R.id.editText_ssl_port, "8443");
        // Each click flips its check from the state it had when the dialog opened; the assertions
        // below expect both checks to end up set.
        dialog.findViewById(R.id.check_ssl_port).performClick();
        dialog.findViewById(R.id.check_windows_authentication).performClick();
        dialog.findViewById(R.id.radio_server_jsp).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the pending main-looper work, so the dismissal and the save have happened before
        // the asserts.
        idle();

        assertFalse(dialog.isShowing());
        assertEquals("mobile.example", PreferenceHelper.getMobileServer(mApp));
        assertEquals("team.example", PreferenceHelper.getTeamServer(mApp));
        assertEquals(8080, PreferenceHelper.getHttpPort(mApp));
        assertEquals(8443, PreferenceHelper.getSslPort(mApp));
        assertTrue(PreferenceHelper.isSslCommunication(mApp));
        assertEquals(LoginCmd.AuthType.WINDOWS, PreferenceHelper.getAuthType(mApp));
        assertTrue(PreferenceHelper.isJSPServer(mApp));

        // A port that is no number keeps the saved one.
        dialog = openSettings(start);
        type(dialog, R.id.editText_http_port, "80a");
        // The dialog opens showing the saved choice, so this click unsets the Windows check and
        // the type goes back to NORMAL.
        dialog.findViewById(R.id.check_windows_authentication).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(8080, PreferenceHelper.getHttpPort(mApp));
        assertEquals(LoginCmd.AuthType.NORMAL, PreferenceHelper.getAuthType(mApp));
    }

    private static AlertDialog openSettings(StartActivity start) {
        // Calls the menu handler directly with a fake item; true means the handler took the item.
        assertTrue(start.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings)));
        idle();
        // getLatestDialog returns the most recently shown dialog, so each call finds the settings
        // dialog just opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void type(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }
}
