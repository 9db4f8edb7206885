/*
 * Browses the navigator dialog from the HUD down to a report. open clicks a folder row and waits
 * for the switcher to show its first child again; rows lists the names between header and footer
 * views; row builds a fresh row view through the adapter. Midway, the test calls the
 * pull-to-refresh listener by reflection and checks that the folder's items are new objects with
 * the same names. It then goes back up, reopens the folder and opens a report, which also closes
 * the dialog.
 */
package de.obvitix.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import de.obvitix.AppTest;
import de.obvitix.cubeware.api.model.NavigatorObject;
import de.obvitix.cubeware.api.model.Report;
import de.obvitix.media.Gallery;
import de.obvitix.media.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The navigator browses the environment's folders and opens a report.
 */
public class NavigatorTest extends AppTest {

    @Test
    public void navigatorOpensAReportFromASubfolder() throws Exception {
        Gallery gallery = startExampleReports();
        Report sales = gallery.getReport();
        tapHud(gallery, "mNavigationButton");
        Dialog nav = ShadowDialog.getLatestDialog();
        PullToRefreshListView pull = (PullToRefreshListView) nav.findViewById(R.id.pull_refresh_list);
        ViewSwitcher switcher = (ViewSwitcher) nav.findViewById(R.id.switcher);
        ListView list = pull.getRefreshableView();
        assertEquals("[Reports]", rows(list));
        open(list, "Reports", switcher);
        assertEquals("[Sales Overview, Details]", rows(list));

        open(list, "Details", switcher);
        assertEquals("[Revenue by Region, Planning 2025]", rows(list));
        // Keeps the first item after the headers, to check identity after the reload.
        Object first = list.getAdapter().getItem(list.getHeaderViewsCount());
        pull(pull);
        waitFor(() -> switcher.getDisplayedChild() == 0, "the folder to reload");
        // A new object at the same position shows that the items were fetched again, not just
        // redrawn.
        assertNotSame(first, list.getAdapter().getItem(list.getHeaderViewsCount()));
        assertEquals("[Revenue by Region, Planning 2025]", rows(list));

        // Back goes one folder level up.
        nav.findViewById(R.id.buttonBack).performClick();
        assertEquals("[Sales Overview, Details]", rows(list));
        open(list, "Details", switcher);
        row(list, "Revenue by Region").performClick();

        assertEquals("Revenue by Region", waitForReportLoaded(gallery, sales).getName());
        assertFalse(nav.isShowing());
    }

    private static void open(ListView list, String folder, ViewSwitcher switcher) {
        row(list, folder).performClick();
        // While a folder loads, the switcher shows another child; it returns to child 0 once the
        // contents are in.
        waitFor(() -> switcher.getDisplayedChild() == 0, "the folder to open");
    }

    /** Starts a refresh as the list does when it is pulled down and let go. */
    @SuppressWarnings("unchecked")
    private static void pull(PullToRefreshListView view) throws ReflectiveOperationException {
        // The listener field is declared on PullToRefreshBase, so it is looked up there rather
        // than on the subclass.
        Field field = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
        field.setAccessible(true);
        ((OnRefreshListener<ListView>) field.get(view)).onRefresh(view);
    }

    /** The row the list shows for the named object, built by the list's adapter as the list does. */
    private static View row(ListView list, String name) {
        // Covers every position, headers and footers included; the instanceof check skips items
        // that are not navigator objects.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof NavigatorObject && ((NavigatorObject) item).getName().equals(name)) {
                // A null convertView makes the adapter build a new row with its click handling, as
                // the list would.
                return list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError("no row " + name + " in " + rows(list));
    }

    private static String rows(ListView list) {
        StringBuilder sb = new StringBuilder("[");
        // Skips headers and footers. For example, with one header, two items and one footer,
        // getCount is 4, so i runs from 1 to 2.
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            // A separator is added only once something follows the opening bracket.
            sb.append(sb.length() > 1 ? ", " : "").append(((NavigatorObject) list.getAdapter().getItem(i)).getName());
        }
        return sb.append("]").toString();
    }
}
