package de.obvitix.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Spinner;

import de.obvitix.cubeware.PreferenceHelper;
import de.obvitix.cubeware.api.cmd.GetReportCmd;
import de.obvitix.cubeware.api.model.Report;
import de.obvitix.media.Gallery;
import de.obvitix.media.R;

import java.io.ByteArrayInputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Job 13: the preferences from the HUD's options button.
 */
public class PreferenceDialogTest extends HudDialogTest {

    @Test
    public void aChangedContrastIsSavedAndReloadsTheReport() throws Exception {
        Gallery gallery = startExampleReports();
        Report report = gallery.getReport();
        assertTrue(brightness(gallery) > 200);

        AlertDialog dialog = openFromHud(gallery, "mOptionsButton");
        ((Spinner) dialog.findViewById(R.id.spinner_contrast)).setSelection(1);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(GetReportCmd.Contrast.Black, PreferenceHelper.getContrast(mApp));
        report = waitForReportLoaded(gallery, report);
        assertTrue(brightness(gallery) < 50);

        // Auto update is saved at once; with quality and contrast as they were, nothing reloads.
        dialog = openFromHud(gallery, "mOptionsButton");
        dialog.findViewById(R.id.checkBox_auto_update).performClick();
        assertFalse(PreferenceHelper.isAutoUpdate(mApp));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertFalse(grid(gallery).getFeed().isLoading());
        assertSame(report, gallery.getReport());
    }

    /** The brightness (0 to 255) of the shown first image's top left pixel, as the server drew it. */
    private static int brightness(Gallery gallery) throws Exception {
        String base64 = grid(gallery).getFeed().getMediaSet().getItems().get(0).mBase64Data;
        return ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64))).getRGB(0, 0) & 0xFF;
    }
}
