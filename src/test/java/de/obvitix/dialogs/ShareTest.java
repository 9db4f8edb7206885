package de.obvitix.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import de.obvitix.media.Gallery;
import de.obvitix.media.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Sharing the shown image, or the report, as a PDF from the HUD's share button.
 */
public class ShareTest extends HudDialogTest {

    @Test
    public void theShownImageAndThenTheReportAreSentAsPdf() throws Exception {
        Gallery gallery = startExampleReports();
        AlertDialog apps = openFromHud(gallery, "mSendPDFButton");
        apps.findViewById(R.id.btn_dropbox).performClick();
        assertEquals("market://details?id=com.dropbox.android",
                shadowOf(gallery).getNextStartedActivity().getDataString());
        apps.findViewById(R.id.button1).performClick();
        assertEquals("%PDF Sales Overview - Revenue by region", sentPdf(gallery, "Revenue by region.pdf"));

        // Zoomed out, the whole report is sent, and the apps hint is not shown again.
        grid(gallery).zoomOutFromSelectedItem(); // as a pinch does
        tapHud(gallery, "mSendPDFButton");
        assertFalse(apps.isShowing());
        assertEquals("%PDF Sales Overview", sentPdf(gallery, "Sales Overview.pdf"));
    }

    /**
     * Waits for the send chooser and returns the start and the title of the PDF file it was handed.
     */
    private static String sentPdf(Gallery gallery, String fileName) throws Exception {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(gallery).getNextStartedActivity()) != null, "the send chooser");
        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
        Intent send = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(fileName, file.getName());
        String pdf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF"));
        int title = pdf.indexOf("Tf\n40 800 Td\n(") + 14;
        return "%PDF " + pdf.substring(title, pdf.indexOf(") Tj", title));
    }
}
