/*
 * Checks the report actions listed by the HUD's actions button. The test lays out the dialog's
 * list and clicks the second row, then expects a view intent for the help URL and a closed dialog.
 * It then reopens the dialog, clicks the first row and expects the gallery to load the named
 * report.
 */
package de.obvitix.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import de.obvitix.media.Gallery;
import de.obvitix.media.R;

import org.junit.Test;

/**
 * The report actions listed by the HUD's actions button.
 */
public class ActionDialogTest extends HudDialogTest {

    @Test
    public void actionsOpenTheirUrlOrReport() {
        Gallery gallery = startExampleReports();
        AlertDialog dialog = openFromHud(gallery, "mActionListButton");
        ListView list = dialog.findViewById(R.id.action_list);
        // Rows exist as child views only after layout, so without it getChildCount and getChildAt
        // would find no actions.
        layout(list);
        assertEquals(2, list.getChildCount());
        assertEquals("Online help", ((TextView) list.getChildAt(1).findViewById(R.id.textView_action_item)).getText());

        list.performItemClick(list.getChildAt(1), 1, 1);
        // Lets queued main looper work run, so the started activity can be read.
        idle();
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.example.com/help", intent.getDataString());
        assertFalse(dialog.isShowing());

        dialog = openFromHud(gallery, "mActionListButton");
        list = dialog.findViewById(R.id.action_list);
        layout(list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("Revenue by Region", waitForReportLoaded(gallery, gallery.getReport()).getName());
    }
}
