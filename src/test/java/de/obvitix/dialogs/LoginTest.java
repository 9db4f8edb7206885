/*
 * Walks through the start screen's login. typeLogin launches StartActivity, clicks login, builds
 * the Gallery from the intent it started and fills in the login dialog; environmentDialog presses
 * that dialog's positive button and waits until a newer dialog, the environment chooser, is the
 * latest one. The tests cover a refused password followed by a retry, a connect failure while the
 * server is stopped with recovery on the same port, and cancelling the chooser, after which a new
 * chooser shows the server's shortened environment list.
 */
package de.obvitix.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import biserver.BiServer;

import de.obvitix.AppTest;
import de.obvitix.cubeware.StartActivity;
import de.obvitix.media.Gallery;
import de.obvitix.media.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start screen's login asks for the credentials and the environment, then shows the
 * startup report.
 */
public class LoginTest extends AppTest {

    @Test
    public void manualLoginAfterAWrongPasswordShowsThePickedEnvironmentsStartupReport() {
        Dialog login = typeLogin("wrong");
        ViewFlipper flipper = (ViewFlipper) login.findViewById(R.id.switcher);
        login.findViewById(R.id.button_positive).performClick();
        // Flipper child 2 is the error page.
        waitFor(() -> flipper.getDisplayedChild() == 2, "the login error");
        assertEquals("Unknown user or wrong password.", ShadowToast.getTextOfLatestToast());

        EditText password = (EditText) login.findViewById(R.id.editText_password);
        // After the error, the dialog stays open and can be edited for another try.
        assertTrue(login.isShowing() && password.isEnabled() && login.findViewById(R.id.button_positive).isEnabled());
        // The retry uses an empty password, which the next steps show is accepted.
        password.setText("");
        AlertDialog environments = environmentDialog(login);
        Spinner envSpinner = (Spinner) environments.findViewById(R.id.spinner_environment);
        Spinner langSpinner = (Spinner) environments.findViewById(R.id.spinner_language);
        assertEquals("[Demo, Training]", items(envSpinner));
        assertEquals("[en, de]", items(langSpinner));
        assertEquals("en", langSpinner.getSelectedItem().toString());
        // Index 1 is Training, whose startup report is "Revenue by Region"; the connect test keeps
        // index 0, Demo, and gets "Sales Overview".
        envSpinner.setSelection(1);
        environments.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the startup report of the environment picked
        assertEquals("Revenue by Region", waitForReportLoaded(mController.get(), null).getName());
        assertTrue(!login.isShowing() && !environments.isShowing());
    }

    @Test
    public void failedConnectKeepsTheEnvironmentDialogForAnotherTry() {
        AlertDialog environments = environmentDialog(typeLogin(""));
        ViewFlipper flipper = (ViewFlipper) environments.findViewById(R.id.switcher);
        // The port is kept so the restarted server can be reached at the same address.
        int port = mServer.getPort();
        mServer.stop();
        environments.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> flipper.getDisplayedChild() == 2, "the connect error");
        // Lets pending main looper work run, so a dismissal would already have happened before
        // isShowing is checked.
        idle();
        assertTrue(environments.isShowing());

        environments.findViewById(R.id.button_ok).performClick();
        // OK on the error page returns the flipper to page 0, the form.
        assertEquals(0, flipper.getDisplayedChild());
        // the server is back, without the session: the login is renewed
        mServer = BiServer.start(port);
        environments.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Sales Overview", waitForReportLoaded(mController.get(), null).getName());
    }

    @Test
    public void environmentChoiceAbortedLeadsToTheLoginAndItsNextListsAreShown() {
        Dialog login = typeLogin("");
        AlertDialog environments = environmentDialog(login);
        environments.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(login.isShowing() && !environments.isShowing());

        // meanwhile the server offers one environment less
        ((List<?>) getField(getField(mServer, "mData"), "mEnvironments")).remove(0);
        Spinner envSpinner = (Spinner) environmentDialog(login).findViewById(R.id.spinner_environment);
        // The new chooser lists only Training, so the environments are fetched again each time the
        // chooser opens.
        assertEquals("[Training]", items(envSpinner));
    }

    /** Starts the gallery as the start screen's login does and types the credentials into its dialog. */
    private Dialog typeLogin(String password) {
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        start.findViewById(R.id.button_login).performClick();
        // Builds the Gallery from the intent the login click started; mController is kept for the
        // later report waits.
        mController = Robolectric.buildActivity(Gallery.class, shadowOf(start).getNextStartedActivity()).setup();
        // The login dialog is the one the gallery shows on setup.
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.editText_username)).setText("Demo");
        ((EditText) login.findViewById(R.id.editText_password)).setText(password);
        ((EditText) login.findViewById(R.id.editText_mobile_enabler)).setText("bi-server.example");
        ((EditText) login.findViewById(R.id.editText_team_server)).setText("team-server");
        return login;
    }

    private static AlertDialog environmentDialog(Dialog login) {
        login.findViewById(R.id.button_positive).performClick();
        // Compares identity, so the wait ends only once a different dialog has been shown.
        waitFor(() -> ShadowDialog.getLatestDialog() != login, "the environment dialog");
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Formats the items like List.toString, for example "[Demo, Training]". With no items, the
     * loop appends nothing and the result is "]".
     */
    private static String items(Spinner spinner) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < spinner.getCount(); i++) {
            sb.append(i == 0 ? "[" : ", ").append(spinner.getItemAtPosition(i));
        }
        return sb.append("]").toString();
    }
}
