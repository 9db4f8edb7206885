package de.obvitix.cubeware;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import biserver.BiServer;

import de.obvitix.AppTest;
import de.obvitix.cubeware.api.model.NavigatorObject;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Job 20: the demo screen logs in to the demo server on port 80 and browses its navigator.
 */
public class CubeWareClientActivityTest extends AppTest {

    @Test
    public void demoScreenListsTheNavigatorAndOpensAFolder() {
        BiServer demoServer = BiServer.start(80);
        try {
            CubeWareClientActivity activity = Robolectric.setupActivity(CubeWareClientActivity.class);
            ListView list = (ListView) activity.findViewById(R.id.listView1);
            assertEquals("[Reports]", names(list));

            list.getAdapter().getView(0, null, list).performClick();
            waitFor(list::isEnabled, "the folder to open");
            assertEquals("[Sales Overview, Details]", names(list));
        } finally {
            demoServer.stop();
        }
    }

    private static String names(ListView list) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.getCount(); i++) {
            sb.append(i > 0 ? ", " : "").append(((NavigatorObject) list.getAdapter().getItem(i)).getName());
        }
        return sb.append("]").toString();
    }
}
