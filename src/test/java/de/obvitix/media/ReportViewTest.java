package de.obvitix.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import de.obvitix.AppTest;
import de.obvitix.cubeware.api.model.Report;

import java.util.ArrayList;

import org.junit.Test;

/**
 * Viewing a report (zooming out and in too) and reloading it: the report's images and controls as the feed
 * and the data source load them through the gallery.
 */
public class ReportViewTest extends AppTest {

    /**
     * Every image of the startup report arrives with its data and the controls of its components,
     * and the HUD shows the report's name.
     */
    @Test
    public void startupReportArrivesWithItsControls() {
        Gallery gallery = startExampleReports();

        MediaSet set = grid(gallery).getFeed().getMediaSet();
        assertEquals(2, set.getNumItems());
        MediaItem first = set.getItems().get(0);
        MediaItem second = set.getItems().get(1);
        assertEquals(0, first.mId);
        assertEquals(1, second.mId);
        assertTrue(first.hasData() && second.hasData());
        assertEquals("Revenue by quarter", second.mCaption);
        assertEquals(2, first.getButtons().size());
        assertEquals(4, first.getReportCheckBoxes().size());
        assertEquals(3, first.getFilterButtons().size());
        assertEquals(1, second.getButtons().size());
        assertEquals("Sales Overview", getField(hudButton(gallery, "mTitleBar"), "mText"));

        // A closing pinch zooms out to the thumbnails, a tap on the second zooms into it.
        pinch(renderView(gallery), 200, 60);
        assertNull(grid(gallery).imageToView(0, 0));
        Resources res = gallery.getResources();
        int spacingX = res.getDimensionPixelSize(R.dimen.grid_spacing_x);
        int spacingY = res.getDimensionPixelSize(R.dimen.grid_spacing_y);
        int width = Gallery.getGridWidth(gallery);
        int height = Gallery.getGridHeight(gallery);
        int columns = Math.max(1, (renderView(gallery).getWidth() - spacingX) / (width + spacingX));
        tap(renderView(gallery), spacingX + (1 % columns) * (width + spacingX) + width / 2,
                res.getDimensionPixelSize(R.dimen.title_bar_height) + spacingY + (1 / columns) * (height + spacingY) + height / 2);
        assertNotNull(grid(gallery).imageToView(0, 0));
        assertEquals(1, getField(grid(gallery), "mCurrentIndex"));
    }

    /**
     * Two fingers going from span apart to toSpan apart in the view's middle.
     */
    private static void pinch(View view, float span, float toSpan) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_DOWN, view, span, 1));
        view.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), view, span, 2));
        view.dispatchTouchEvent(fingers(t + 100, MotionEvent.ACTION_MOVE, view, toSpan, 2));
        view.dispatchTouchEvent(fingers(t + 150, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), view, toSpan, 2));
        view.dispatchTouchEvent(fingers(t + 200, MotionEvent.ACTION_UP, view, toSpan, 1));
        idle();
    }

    private static MotionEvent fingers(long t, int action, View view, float span, int count) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = view.getWidth() / 2f + (i == 0 ? -span : span) / 2;
            coords[i].y = view.getHeight() / 2f;
        }
        return MotionEvent.obtain(t, t, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * The HUD's reload button fetches the report again; the same report keeps its items,
     * which get their controls once more, not twice.
     */
    @Test
    public void reloadButtonFetchesTheReportAgain() {
        Gallery gallery = startExampleReports();
        Report before = gallery.getReport();
        MediaSet set = grid(gallery).getFeed().getMediaSet();
        ArrayList<MediaItem> items = new ArrayList<MediaItem>(set.getItems());

        tapHud(gallery, "mReloadButton");
        Report after = waitForReportLoaded(gallery, before);

        assertNotSame(before, after);
        assertEquals("Sales Overview", after.getName());
        assertEquals(items, set.getItems());
        assertSame(set, grid(gallery).getFeed().getMediaSet());
        assertEquals(2, items.get(0).getButtons().size());
        assertEquals(4, items.get(0).getReportCheckBoxes().size());
        assertEquals(1, items.get(1).getButtons().size());
    }
}
