/*
 * Checks the HUD's options dialog on a device allowed the high quality. Choosing high quality and
 * black contrast saves both preferences and reloads the report, whose first image is decoded from
 * its base64 data to compare its width and top-left brightness. Toggling auto update is saved on
 * the click, and OK with quality and contrast unchanged leaves the report as it was.
 */
package de.obvitix.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Spinner;

import de.obvitix.cubeware.PreferenceHelper;
import de.obvitix.cubeware.api.cmd.GetReportCmd;
import de.obvitix.cubeware.api.model.Report;
import de.obvitix.media.Gallery;
import de.obvitix.media.R;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * The preferences from the HUD's options button, on a device allowed the high quality.
 */
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class PreferenceDialogTest extends HudDialogTest {

    @Test
    public void changedQualityAndContrastAreSavedAndReloadTheReport() throws Exception {
        // Sets the memory class before the gallery starts, so the quality choice allows High.
        shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(64);
        Gallery gallery = startExampleReports();
        Report report = gallery.getReport();
        BufferedImage medium = image(gallery);
        // The medium image, with the first contrast, starts bright.
        assertTrue(brightness(medium) > 200);

        AlertDialog dialog = openFromHud(gallery, "mOptionsButton");
        ((Spinner) dialog.findViewById(R.id.spinner_quality)).setSelection(2);
        ((Spinner) dialog.findViewById(R.id.spinner_contrast)).setSelection(1);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(GetReportCmd.Quality.High, PreferenceHelper.getPictureQuality(mApp));
        assertEquals(GetReportCmd.Contrast.Black, PreferenceHelper.getContrast(mApp));
        report = waitForReportLoaded(gallery, report);
        BufferedImage high = image(gallery);
        // High is half again as wide in integer terms; for example, 400 pixels becomes 600.
        assertEquals(medium.getWidth() * 3 / 2, high.getWidth());
        assertTrue(brightness(high) < 50);

        // Auto update is saved at once; with quality and contrast as they were, nothing reloads.
        dialog = openFromHud(gallery, "mOptionsButton");
        dialog.findViewById(R.id.checkBox_auto_update).performClick();
        assertFalse(PreferenceHelper.isAutoUpdate(mApp));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        // No load in progress and the same report object together show that nothing was reloaded.
        assertFalse(grid(gallery).getFeed().isLoading());
        assertSame(report, gallery.getReport());
    }

    /** The shown first image as the server drew it. */
    private static BufferedImage image(Gallery gallery) throws Exception {
        String base64 = grid(gallery).getFeed().getMediaSet().getItems().get(0).mBase64Data;
        // The MIME decoder accepts line breaks within the base64 text.
        return ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
    }

    /** The brightness (0 to 255) of the image's top left pixel. */
    private static int brightness(BufferedImage image) {
        // Takes the low byte of the ARGB pixel, the blue channel, as the brightness.
        return image.getRGB(0, 0) & 0xFF;
    }
}
