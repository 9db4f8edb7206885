package de.obvitix.layers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PointF;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;

import de.obvitix.AppTest;
import de.obvitix.cubeware.PreferenceHelper;
import de.obvitix.cubeware.ReportButton;
import de.obvitix.cubeware.api.model.Filter;
import de.obvitix.cubeware.api.model.KRNLGuid;
import de.obvitix.cubeware.api.model.Report;
import de.obvitix.cubeware.table.ReportTable;
import de.obvitix.cubeware.table.ReportTablePart;
import de.obvitix.media.DataSource.ReasonForLoading;
import de.obvitix.media.Gallery;
import de.obvitix.media.MediaItem;
import de.obvitix.media.R;
import de.obvitix.media.Util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The report screen as the user drives it: the controls drawn on the image and the HUD's buttons,
 * touched where they lie on the screen.
 */
public class GridLayerTest extends AppTest {

    /**
     * The URL button sends its URL to a browser, the action button opens its target report
     * (a report with a table).
     */
    @Test
    public void actionButtonsOpenTheirUrlOrReport() {
        Gallery gallery = startExampleReports();
        Report sales = gallery.getReport();
        List<ReportButton> buttons = item(gallery, 0).getButtons();

        tapOnImage(gallery, control(buttons, "Website"));
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.example.com/", intent.getDataString());

        tapOnImage(gallery, control(buttons, "Regions"));
        assertEquals("Revenue by Region", waitForReportLoaded(gallery, sales).getName());
        assertEquals(1, item(gallery, 0).getTables().size());
    }

    /**
     * A check box changes its filter's selection; without auto update the HUD offers Apply,
     * which reloads with the selection the report holds; with auto update the report reloads at once.
     */
    @Test
    public void checkBoxesChangeTheSelectionAndReloadFiltered() {
        PreferenceHelper.setAutoUpdate(mApp, false);
        Gallery gallery = startExampleReports();
        Report all = gallery.getReport();

        tapOnImage(gallery, control(item(gallery, 0).getReportCheckBoxes(), "North"));
        assertEquals(Arrays.asList("East", "South", "West"), selection(all));
        assertFalse(hudButton(gallery, "mApplyButton").isHidden());
        assertFalse(grid(gallery).getFeed().isLoading());
        tapHud(gallery, "mApplyButton");
        Report filtered = waitForReportLoaded(gallery, all);
        assertEquals(Arrays.asList("East", "South", "West"), selection(filtered));

        PreferenceHelper.setAutoUpdate(mApp, true);
        tapOnImage(gallery, control(item(gallery, 0).getReportCheckBoxes(), "South"));
        assertEquals(Arrays.asList("East", "West"), selection(waitForReportLoaded(gallery, filtered)));
    }

    /**
     * Dragging the data area, here to over the row header, scrolls the column header with
     * it; a tap on the corner, which the scrolled column header reaches under, lists the corner's
     * events alone, and the chosen one changes the table.
     */
    @Test
    public void tableScrollsTogetherAndItsEventsUpdateTheReport() {
        Gallery gallery = startExampleReports();
        Report before = openReport(gallery, "r-regions");
        ReportTable table = item(gallery, 0).getTables().get(0);
        ReportTablePart content = table.getPartContent();

        PointF from = center(gallery, content);
        drag(gallery, from.x, from.y, center(gallery, table.getPartCorner()).x, from.y);
        int offset = (Integer) getField(content, "mTextureViewportXOffset");
        assertTrue(offset > 0);
        assertEquals(offset, getField(table.getPartColHeader(), "mTextureViewportXOffset"));

        tapOnImage(gallery, table.getPartCorner());
        ListView list = (ListView) chooseEvent(gallery, Gallery.TABLE_EVENTS_DIALOG, R.id.list,
                gallery.getString(R.string.transpose)).findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        waitForReportLoaded(gallery, before);
        assertTrue(item(gallery, 0).getTables().get(0).getPartContent().getHeight() > content.getHeight());
    }

    /**
     * A write opens a transaction; meanwhile navigation and logout show a hint, and the
     * reload button opens the transaction dialog, whose commit ends it. The dialog commits the
     * report open then, also when an earlier one was built for another report.
     */
    @Test
    public void writeOpensATransactionThatTheReloadButtonCommits() {
        Gallery gallery = startExampleReports();
        Report written = writeToTable(gallery, openReport(gallery, "r-planning"));
        assertTrue(written.isTransactionActive());

        grid(gallery).getHud().setAlpha(1);
        Snackbar last = null;
        for (String button : new String[] { "mNavigationButton", "mLogoutButton" }) {
            tapHud(gallery, button);
            Snackbar hint = SnackbarManager.getCurrentSnackbar();
            assertNotSame(last, hint);
            assertEquals(gallery.getString(R.string.transaction_active_hint), getField(hint, "mText"));
            last = hint;
        }
        assertNull(dialog(gallery, Gallery.NAV_DIALOG));
        assertNull(dialog(gallery, Gallery.LOGOUT_DIALOG));

        tapHud(gallery, "mReloadButton");
        chooseEvent(gallery, Gallery.TRANSACTION_DIALOG, R.id.listView, gallery.getString(R.string.commit_transaction));
        assertFalse(waitForReportLoaded(gallery, written).isTransactionActive());

        written = writeToTable(gallery, openReport(gallery, "r-regions"));
        grid(gallery).getHud().setAlpha(1);
        tapHud(gallery, "mReloadButton");
        chooseEvent(gallery, Gallery.TRANSACTION_DIALOG, R.id.listView, gallery.getString(R.string.commit_transaction));
        Report committed = waitForReportLoaded(gallery, written);
        assertEquals("Revenue by Region", committed.getName());
        assertFalse(committed.isTransactionActive());
    }

    /**
     * The HUD's buttons open their screens.
     */
    @Test
    public void hudButtonsOpenTheirScreens() {
        Gallery gallery = startExampleReports();
        String[] buttons = { "mFilterButton", "mActionListButton", "mNavigationButton", "mOptionsButton",
                "mSendPDFButton" };
        int[] dialogs = { Gallery.FILTER_DIALOG, Gallery.REPORT_ACTION_DIALOG, Gallery.NAV_DIALOG,
                Gallery.PREFERENCE_DIALOG, Gallery.SHARE_APPS_DIALOG };
        for (int i = 0; i < buttons.length; i++) {
            tapHud(gallery, buttons[i]);
            final int id = dialogs[i];
            waitFor(() -> dialog(gallery, id) != null, buttons[i] + "'s dialog");
            dialog(gallery, id).dismiss();
            idle();
        }
        tapHud(gallery, "mPaintingButton");
        assertEquals(View.VISIBLE, gallery.getPaintingCanvas().getVisibility());
    }

    /**
     * A rotation fetches the report for the new orientation; two while a dialog is up
     * cancel out, and only redraw when it goes; one while painting is fetched when painting closes,
     * and one while the share hint is up when it goes.
     */
    @Test
    public void rotationFetchesTheReportForTheNewOrientation() {
        Gallery gallery = startExampleReports();
        Report portrait = gallery.getReport();
        assertTrue(imageSize(gallery)[0] < imageSize(gallery)[1]);

        rotate("+land");
        Report landscape = waitForReportLoaded(gallery, portrait);
        assertTrue(imageSize(gallery)[0] > imageSize(gallery)[1]);

        tapHud(gallery, "mOptionsButton");
        Dialog options = dialog(gallery, Gallery.PREFERENCE_DIALOG);
        rotate("+port");
        rotate("+land");
        options.dismiss();
        idle();
        assertFalse(grid(gallery).getFeed().isLoading());
        assertSame(landscape, gallery.getReport());

        tapHud(gallery, "mPaintingButton");
        dialog(gallery, Gallery.PAINTING_TOOLBOX_DIALOG).dismiss();
        rotate("+port");
        gallery.findViewById(R.id.button_painting_close).performClick();
        portrait = waitForReportLoaded(gallery, landscape);
        assertTrue(imageSize(gallery)[0] < imageSize(gallery)[1]);

        tapHud(gallery, "mSendPDFButton");
        Dialog apps = dialog(gallery, Gallery.SHARE_APPS_DIALOG);
        rotate("+land");
        apps.dismiss();
        waitForReportLoaded(gallery, portrait);
        assertTrue(imageSize(gallery)[0] > imageSize(gallery)[1]);
    }

    // ------------------------------------------------------------------ helpers

    /**
     * Opens a report as the navigator does when the user taps it, and waits until it is shown.
     */
    private static Report openReport(Gallery gallery, String id) {
        Report previous = gallery.getReport();
        grid(gallery).loadReport(new KRNLGuid(id), ReasonForLoading.OPEN);
        return waitForReportLoaded(gallery, previous);
    }

    /**
     * Writes a value to the data area of the shown report's table and waits for the written report.
     */
    private static Report writeToTable(Gallery gallery, Report before) {
        tapOnImage(gallery, item(gallery, 0).getTables().get(0).getPartContent());
        Dialog events = chooseEvent(gallery, Gallery.TABLE_EVENTS_DIALOG, R.id.list, gallery.getString(R.string.write));
        ((EditText) events.findViewById(R.id.editText)).setText("500");
        events.findViewById(R.id.button_apply).performClick();
        return waitForReportLoaded(gallery, before);
    }

    private static MediaItem item(Gallery gallery, int index) {
        return grid(gallery).getFeed().getMediaSet().getItems().get(index);
    }

    private static <T extends ReportButton> T control(List<T> controls, String label) {
        for (T control : controls) {
            if (label.equals(control.getLabel())) {
                return control;
            }
        }
        throw new AssertionError("no control " + label);
    }

    private static List<String> selection(Report report) {
        List<String> values = new ArrayList<String>();
        for (Filter.FilterValuePair pair : report.getFilters().get("Region").getSelectedValuePairs()) {
            values.add(pair.getValue());
        }
        return values;
    }

    /**
     * The managed dialog shown under the id, or null.
     */
    static Dialog dialog(Activity activity, int id) {
        try {
            Field field = Activity.class.getDeclaredField("mManagedDialogs");
            field.setAccessible(true);
            SparseArray<?> dialogs = (SparseArray<?>) field.get(activity);
            Object managed = dialogs != null ? dialogs.get(id) : null;
            Dialog dialog = managed != null ? (Dialog) getField(managed, "mDialog") : null;
            return dialog != null && dialog.isShowing() ? dialog : null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits for the dialog and taps the entry of its list with the text.
     */
    private static Dialog chooseEvent(Gallery gallery, int id, int listId, String text) {
        waitFor(() -> dialog(gallery, id) != null, "dialog " + id);
        Dialog dialog = dialog(gallery, id);
        ListView list = (ListView) dialog.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                return dialog;
            }
        }
        throw new AssertionError("no entry " + text);
    }

    private static PointF center(Gallery gallery, ReportButton control) {
        return grid(gallery).imageToView(control.getPosX() + control.getWidth() / 2f,
                control.getPosY() + control.getHeight() / 2f);
    }

    private static void drag(Gallery gallery, float x0, float y0, float x1, float y1) {
        grid(gallery).getHud().setAlpha(0);
        View view = renderView(gallery);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 4; i++) {
            float x = x0 + (x1 - x0) * i / 4;
            float y = y0 + (y1 - y0) * i / 4;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x1, y1, 0));
        idle();
    }

    private void rotate(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        mController.configurationChange(mApp.getResources().getConfiguration());
        idle();
    }

    private static int[] imageSize(Gallery gallery) {
        int[] size = new int[2];
        Util.getImageSize(item(gallery, 0), size);
        return size;
    }
}
