package de.obvitix.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import de.obvitix.cubeware.FpsCounter;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The engine's rules for the sizes of the images it shows and its frame timing.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    /**
     * An image is scaled into its bounds keeping its aspect ratio, wide or tall, and its own size
     * (the one its buttons' bounds are in) is reported; a table's image is cut at max, not scaled.
     */
    @Test
    public void imagesFitTheirBoundsAndTablesAreCut() {
        int[] size = new int[2];
        MediaItem item = new MediaItem();
        item.mBase64Data = Base64.encodeToString(png(400, 100), Base64.DEFAULT);
        Bitmap wide = Util.createBitmap(item, 200, 300, size);
        assertArrayEquals(new int[] { 200, 50, 400, 100 }, new int[] { wide.getWidth(), wide.getHeight(), size[0], size[1] });

        item.mBase64Data = Base64.encodeToString(png(100, 400), Base64.DEFAULT);
        Bitmap tall = Util.createBitmap(item, 300, 200, size);
        assertArrayEquals(new int[] { 50, 200, 100, 400 }, new int[] { tall.getWidth(), tall.getHeight(), size[0], size[1] });

        Bitmap table = Util.createBitmapForTableFromBytes(64, size, png(100, 40));
        assertArrayEquals(new int[] { 64, 40, 64, 40 }, new int[] { table.getWidth(), table.getHeight(), size[0], size[1] });
        assertEquals(Color.BLUE, table.getPixel(63, 0));
    }

    /**
     * The frame counter averages ticks of 30 frames a second (over 21.5 ms each) without overflow.
     */
    @Test
    public void slowTicksAverageTheirDuration() throws InterruptedException {
        FpsCounter counter = new FpsCounter();
        counter.startTick();
        Thread.sleep(34);
        double average = 0;
        for (int i = 0; i < 100; i++) {
            average = counter.endTick();
        }
        assertTrue("average " + average, average >= 34e6 && average < 1e9);
    }

    /**
     * A PNG, white but for a blue column at x = 63.
     */
    private static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int y = 0; y < height && width > 63; y++) {
            bitmap.setPixel(63, y, Color.BLUE);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
