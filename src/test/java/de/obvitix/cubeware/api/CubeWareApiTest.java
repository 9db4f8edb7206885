/*
 * Tests CubeWareApi against BiServer. Execute without a callback returns null on failure and
 * leaves the message in getLastErrorMsg, whether it came from a server fault or from the
 * transport. Further tests cover renewing a session the server has logged out, a failed connect
 * that is counted once, two concurrent commands sharing one session, and results for a destroyed
 * activity. The last test covers the gallery's reload, which shows error dialogs and, after a lost
 * login, the login dialog.
 */
package de.obvitix.cubeware.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import biserver.BiServer;

import de.obvitix.AppTest;
import de.obvitix.cubeware.MonitoredActivity;
import de.obvitix.cubeware.api.CubeWareApi.CubeWareApiCallback;
import de.obvitix.cubeware.api.cmd.ApiResult;
import de.obvitix.cubeware.api.cmd.ConnectCmd;
import de.obvitix.cubeware.api.cmd.GetNavigatorObjectsCmd;
import de.obvitix.cubeware.api.cmd.GetNavigatorObjectsResult;
import de.obvitix.cubeware.api.cmd.GetSettingsCmd;
import de.obvitix.cubeware.api.cmd.LoginCmd;
import de.obvitix.cubeware.api.model.KRNLGuid;
import de.obvitix.media.Gallery;
import de.obvitix.media.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Errors of the server and of the transport reach the user; a session the server no
 * longer knows is renewed.
 */
public class CubeWareApiTest extends AppTest {

    /**
     * Logs in as Demo with an empty password and then connects, both synchronously; a null result
     * from either means failure, so the api returned holds a live, connected session.
     */
    private CubeWareApi loggedInApi() {
        MonitoredActivity activity = Robolectric.buildActivity(MonitoredActivity.class).setup().get();
        CubeWareApi api = new CubeWareApi(activity, false, mServer.getPort(), false);
        assertNotNull(api.execute(new LoginCmd("Demo", "", "bi-server.example", api)));
        assertNotNull(api.execute(new ConnectCmd(null, null)));
        return api;
    }

    @Test
    public void faultDescriptionIsTheErrorMessage() {
        CubeWareApi api = loggedInApi();
        // An unknown folder id makes the server answer with a fault, so execute returns null and
        // the fault's description becomes the error message.
        assertNull(api.execute(new GetNavigatorObjectsCmd(new KRNLGuid("f-missing"))));
        assertEquals("There is no folder with the id f-missing.", api.getLastErrorMsg());
    }

    @Test
    public void lostSessionIsRenewedLoggedInAgainAndAnswered() throws Exception {
        CubeWareApi api = loggedInApi();
        String session = api.getSession();
        // Logs out through the raw client, past the api, so the api still holds the session id the
        // server has dropped.
        api.getXMLRPCClient().call("mobile.logout");

        // The call meets the dropped session, yet a result still arrives under a session id
        // different from the old one.
        GetNavigatorObjectsResult result = (GetNavigatorObjectsResult) api
                .execute(new GetNavigatorObjectsCmd(new KRNLGuid("f-details")));
        assertEquals("Revenue by Region", result.getNavObjects().get(0).getName());
        assertNotEquals(session, api.getSession());

        // the last login was refused, so the renewed session cannot be logged in again
        assertNull(api.execute(new LoginCmd("Demo", "wrong", "bi-server.example", api)));
        api.getXMLRPCClient().call("mobile.logout");
        assertNull(api.execute(new GetNavigatorObjectsCmd(new KRNLGuid("f-details"))));
        // The message comes from the refused login of the renewal, not from the navigator call.
        assertEquals("Unknown user or wrong password.", api.getLastErrorMsg());
    }

    @Test
    public void unreachableServerGivesTheTransportMessage() {
        CubeWareApi api = loggedInApi();
        // Stopping the server closes its port, so the next connection is refused.
        mServer.stop();
        assertNull(api.execute(new GetSettingsCmd()));
        // With a session the error carries the cause's class name, as XMLRPCException(Exception)
        // builds its message from the cause.
        assertEquals("java.net.ConnectException: Connection refused", api.getLastErrorMsg());
        // before a session: the session request fails
        assertNull(api.execute(new LoginCmd("Demo", "", "bi-server.example", api)));
        // Here only the bare message arrives, without the class name.
        assertEquals("Connection refused", api.getLastErrorMsg());
    }

    @Test
    public void connectWithoutAnEnvironmentReportsOneError() {
        MonitoredActivity activity = Robolectric.buildActivity(MonitoredActivity.class).setup().get();
        CubeWareApi api = new CubeWareApi(activity, false, mServer.getPort(), false);
        api.setServerUri("bi-server.example");
        // Connect runs with no login before it and fails with the app's login_error text.
        assertNull(api.execute(new ConnectCmd(null, null)));
        assertEquals(mApp.getString(R.string.login_error), api.getLastErrorMsg());
        // the error was counted once, so the next command counts as running
        api.execute(new GetSettingsCmd(), null);
        // Execute with a callback returns at once, so isExecuting must already be true; waitFor
        // then lets the command finish before the test ends.
        assertTrue(api.isExecuting());
        waitFor(() -> !api.isExecuting(), "the settings");
    }

    @Test
    public void commandsStartedAtOnceShareOneSession() {
        MonitoredActivity activity = Robolectric.buildActivity(MonitoredActivity.class).setup().get();
        CubeWareApi api = new CubeWareApi(activity, false, mServer.getPort(), false);
        api.setServerUri("bi-server.example");
        // Both commands start before either has a session; the server's mSessions map must end
        // with one entry, so they must not each open a session of their own.
        api.execute(new GetSettingsCmd(), null);
        api.execute(new GetSettingsCmd(), null);
        waitFor(() -> !api.isExecuting(), "the commands");
        assertEquals(1, ((Map<?, ?>) getField(mServer, "mSessions")).size());
    }

    @Test
    public void noResultReachesADestroyedActivity() {
        ActivityController<MonitoredActivity> controller = Robolectric.buildActivity(MonitoredActivity.class).setup();
        CubeWareApi api = new CubeWareApi(controller.get(), false, mServer.getPort(), false);
        // The activity is destroyed before the command starts, so any result would be aimed at a
        // dead activity.
        controller.pause().stop().destroy();
        List<String> delivered = new ArrayList<String>();
        api.execute(new LoginCmd("Demo", "", "bi-server.example", api), new CubeWareApiCallback() {
            public void onSuccess(ApiResult result) {
                delivered.add("success");
            }

            public void onError(String errorMsg) {
                delivered.add(errorMsg);
            }
        });
        waitFor(() -> !api.isExecuting(), "the login");
        // Runs the main looper once more after the background login, so any callback posted there
        // would have run before the check.
        idle();
        // Neither onSuccess nor onError may run, so the list stays empty and prints as "[]".
        assertEquals("[]", delivered.toString());
    }

    @Test
    public void failedReloadsShowTheirErrorsAndALostLoginLeadsToTheLoginDialog() {
        Gallery gallery = startExampleReports();
        // Kept so the server can start again at the port the app's settings point at.
        int port = mServer.getPort();
        mServer.stop();
        tapHud(gallery, "mReloadButton");
        // A reload with the server down shows the transport message in an error dialog.
        okError("java.net.ConnectException: Connection refused");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // the server is back without the session: it is renewed, but has no report open to refresh
        mServer = BiServer.start(port);
        // mServer now refers to the new server, so stopServer stops that one after the test.
        tapHud(gallery, "mReloadButton");
        okError("No report is open.");
        // Once the error is confirmed, the next dialog must show and must hold the username field,
        // which marks it as the login dialog.
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login.isShowing() && login.findViewById(R.id.editText_username) != null);
    }

    /** Waits for the error dialog, checks its message and presses its OK. */
    private static void okError(String msg) {
        // Polls until the latest dialog is a showing AlertDialog, because the error arrives from a
        // background thread through the main looper.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), "the error dialog");
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        // android.R.id.message is the TextView in which AlertDialog shows its message.
        assertEquals(msg, ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper, so the dialog has closed before the caller looks at the dialogs
        // again.
        idle();
    }
}
