/*
 * Starts the example reports and ends the session in three ways: the HUD logout button with its
 * confirmation, the same with the server stopped, and back. The outcome is read from whether the
 * gallery is finishing and from the API's logged-in flag.
 */
package de.obvitix.dialogs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import de.obvitix.AppTest;
import de.obvitix.media.Gallery;
import de.obvitix.media.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Logging out from the HUD or with back ends the session and closes the gallery.
 */
public class LogoutTest extends AppTest {

    @Test
    public void logoutButtonLogsOutAndClosesTheGallery() {
        Gallery gallery = startExampleReports();
        assertTrue(gallery.getApi().isLoggedIn());
        tapHud(gallery, "mLogoutButton");
        // Confirms the logout in the dialog the button shows.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_positive).performClick();

        waitFor(gallery::isFinishing, "the gallery to close");
        assertFalse(gallery.getApi().isLoggedIn());
    }

    @Test
    public void failedLogoutKeepsTheGallery() {
        Gallery gallery = startExampleReports();
        mServer.stop();
        tapHud(gallery, "mLogoutButton");
        Dialog logout = ShadowDialog.getLatestDialog();
        logout.findViewById(R.id.button_positive).performClick();

        // The dialog closing marks the end of the failed attempt; the gallery stays open and
        // logged in.
        waitFor(() -> !logout.isShowing(), "the logout to fail");
        assertFalse(gallery.isFinishing());
        assertTrue(gallery.getApi().isLoggedIn());
    }

    @Test
    public void backLogsOutAndClosesTheGallery() {
        Gallery gallery = startExampleReports();
        gallery.onBackPressed();

        // Back finishes the gallery at once, while the logout completes later, hence the wait.
        assertTrue(gallery.isFinishing());
        waitFor(() -> !gallery.getApi().isLoggedIn(), "the logout");
        assertTrue(ShadowToast.showedToast(gallery.getString(R.string.logout_success)));
    }
}
