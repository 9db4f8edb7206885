/*
 * Tests the demo screen, which talks to port 80 rather than to the per-test server. One test
 * starts BiServer on port 80, waits for the list adapter and checks the navigator's names, then
 * clicks the first row and checks the folder's names. The other test holds port 80 with a socket
 * that answers nothing until the test accepts and closes one connection. That test shows the
 * screen is created before any answer and ends with no adapter after the failed login. Both tests
 * need port 80 free on this machine.
 */
package de.obvitix.cubeware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.widget.ListView;

import biserver.BiServer;

import de.obvitix.AppTest;
import de.obvitix.cubeware.api.CubeWareApi;
import de.obvitix.cubeware.api.model.NavigatorObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The demo screen logs in to the demo server on port 80 and browses its navigator.
 */
public class CubeWareClientActivityTest extends AppTest {

    @Test
    public void demoScreenListsTheNavigatorAndOpensAFolder() {
        // A second server on port 80 runs beside the one AppTest started on its free port.
        BiServer demoServer = BiServer.start(80);
        try {
            CubeWareClientActivity activity = Robolectric.setupActivity(CubeWareClientActivity.class);
            ListView list = (ListView) activity.findViewById(R.id.listView1);
            waitFor(() -> list.getAdapter() != null, "the navigator");
            assertEquals("[Reports]", names(list));

            list.getAdapter().getView(0, null, list).performClick();
            // Waits on isEnabled rather than on the adapter, because the adapter is already set
            // from the first load.
            waitFor(list::isEnabled, "the folder to open");
            assertEquals("[Sales Overview, Details]", names(list));
        } finally {
            demoServer.stop();
        }
    }

    @Test
    public void demoScreenIsUpBeforeTheServerAnswersAndStaysUpWhenItFails() throws Exception {
        // Backlog 1 on the loopback address: a connection can queue, but nothing reads from it
        // until accept is called below.
        ServerSocket silent = new ServerSocket(80, 1, InetAddress.getLoopbackAddress());
        // A screen that waits for the server is freed after a while.
        new Timer(true).schedule(new TimerTask() {
            public void run() {
                try {
                    // Closing the socket makes a pending request fail, which frees a screen that
                    // would otherwise block on the server.
                    silent.close();
                } catch (IOException e) {
                    // nothing to do here
                }
            }
        }, 10000);
        CubeWareClientActivity activity = Robolectric.setupActivity(CubeWareClientActivity.class);
        // Had setupActivity blocked until the timer fired, the socket would already be closed
        // here.
        assertFalse("the screen waited for the server", silent.isClosed());

        // the server drops the session request: login and connect fail, the list stays empty
        silent.accept().close();
        // Closing the listening socket also refuses any later request to port 80, so the connect
        // after the login fails as well.
        silent.close();
        CubeWareApi api = (CubeWareApi) getField(activity, "mApi");
        // The api must be idle and mLastErrorMsg must be null, so the failed login has to leave
        // that field cleared.
        waitFor(() -> !api.isExecuting() && getField(api, "mLastErrorMsg") == null, "the failed login");
        assertNull(((ListView) activity.findViewById(R.id.listView1)).getAdapter());
    }

    /**
     * Builds a bracketed, comma-separated list of the items' names, for example "[Sales Overview,
     * Details]"; an empty list gives "[]".
     */
    private static String names(ListView list) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.getCount(); i++) {
            sb.append(i > 0 ? ", " : "").append(((NavigatorObject) list.getAdapter().getItem(i)).getName());
        }
        return sb.append("]").toString();
    }
}
