/*
 * Clicks the example reports button on the start screen and takes the intent it started from
 * Robolectric's record. That intent goes to startGallery, which waits until a report is loaded.
 * The test then checks that report's name and that its media set holds two items.
 */
package de.obvitix.cubeware;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import de.obvitix.AppTest;
import de.obvitix.media.Gallery;
import de.obvitix.media.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start screen's example reports log in as the preset user and show the startup report.
 */
public class ExampleReportsTest extends AppTest {

    @Test
    public void exampleReportsShowTheStartupReport() {
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        start.findViewById(R.id.button_example_reports).performClick();
        Intent intent = shadowOf(start).getNextStartedActivity();

        Gallery gallery = startGallery(intent);

        assertEquals("Sales Overview", gallery.getReport().getName());
        assertEquals(2, grid(gallery).getFeed().getMediaSet().getNumItems());
    }
}
