package de.obvitix.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.obvitix.AppTest;
import de.obvitix.cubeware.api.model.Report;

import java.util.ArrayList;

import org.junit.Test;

/**
 * Job 5, viewing a report, and job 16, reloading it: the report's images and controls as the feed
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
    }

    /**
     * Job 16: the HUD's reload button fetches the report again; the same report keeps its items,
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
