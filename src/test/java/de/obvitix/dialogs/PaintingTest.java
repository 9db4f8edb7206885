package de.obvitix.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;

import de.obvitix.media.Gallery;
import de.obvitix.media.R;
import de.obvitix.painting.PaintingCanvas;
import de.obvitix.painting.PaintingToolboxDialog;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPaint;

/**
 * Painting over the report from the HUD's painting button.
 */
@Config(shadows = PaintingTest.ShadowDevicePaint.class)
public class PaintingTest extends HudDialogTest {

    @Test
    public void strokesTakeTheToolboxSettingsAndBackAsksBeforeLeaving() {
        Gallery gallery = startExampleReports();
        PaintingCanvas canvas = gallery.getPaintingCanvas();
        View toolbar = gallery.findViewById(R.id.painting_toolbar);
        Dialog toolbox = openFromHud(gallery, "mPaintingButton");
        assertTrue(toolbox instanceof PaintingToolboxDialog);
        assertEquals(View.VISIBLE, canvas.getVisibility());
        assertEquals(View.VISIBLE, toolbar.getVisibility());

        // Mark in black at the largest size: a marker is drawn translucent.
        choose(toolbox, 1, 0, 100);
        stroke(canvas);
        Paint paint = lastStroke(canvas);
        assertEquals(Color.argb(120, 0, 0, 0), paint.getColor());
        assertEquals(60, paint.getStrokeWidth(), 0.01);

        // Write in white at the smallest size, opened from the toolbar.
        toolbar.findViewById(R.id.button_open_painting_toolbox).performClick();
        choose(latestDialog(), 0, 1, 0);
        stroke(canvas);
        assertEquals(Color.WHITE, lastStroke(canvas).getColor());
        assertEquals(5, lastStroke(canvas).getStrokeWidth(), 0.01);

        toolbar.findViewById(R.id.button_painting_back).performClick();
        assertEquals(1, strokes(canvas).size());
        assertSame(paint, lastStroke(canvas));

        // Back asks first; Cancel keeps painting, OK ends it.
        answerBack(gallery, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.VISIBLE, canvas.getVisibility());
        answerBack(gallery, DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.INVISIBLE, canvas.getVisibility());
        assertFalse(gallery.isFinishing());

        // Painting anew starts on a clean canvas; close ends it.
        openFromHud(gallery, "mPaintingButton").dismiss();
        assertTrue(strokes(canvas).isEmpty());
        toolbar.findViewById(R.id.button_painting_close).performClick();
        assertEquals(View.INVISIBLE, toolbar.getVisibility());
    }

    /**
     * Robolectric's legacy Paint keeps alpha apart from the colour; on a device (and in the native
     * graphics, which Linux on Arm lacks) alpha is the colour's top byte.
     */
    @Implements(Paint.class)
    public static class ShadowDevicePaint extends ShadowPaint {

        @Implementation
        @Override
        protected void setAlpha(int alpha) {
            setColor(alpha << 24 | getColor() & 0xFFFFFF);
        }

        @Implementation
        @Override
        protected int getAlpha() {
            return getColor() >>> 24;
        }
    }

    /** Picks style, colour and size (0 to 100) in the toolbox and presses its OK. */
    private static void choose(Dialog toolbox, int style, int color, int size) {
        ((Spinner) toolbox.findViewById(R.id.spinner_style)).setSelection(style);
        ((Spinner) toolbox.findViewById(R.id.spinner_color)).setSelection(color);
        ((SeekBar) toolbox.findViewById(R.id.seek_size)).setProgress(size);
        idle();
        toolbox.findViewById(R.id.button_ok).performClick();
        idle();
        assertFalse(toolbox.isShowing());
    }

    private static void stroke(PaintingCanvas canvas) {
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 60, 40, 0));
        shadowOf(canvas).clearWasInvalidated();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 120, 80, 0));
        // the stroke's end is drawn at once
        assertTrue(shadowOf(canvas).wasInvalidated());
    }

    /** Presses the back key and answers the question it asks. */
    private static void answerBack(Gallery gallery, int which) {
        gallery.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        gallery.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        press(ask, which);
    }

    private static List<?> strokes(PaintingCanvas canvas) {
        return (List<?>) getField(canvas, "mAllPaintActions");
    }

    private static Paint lastStroke(PaintingCanvas canvas) {
        List<?> strokes = strokes(canvas);
        return (Paint) getField(strokes.get(strokes.size() - 1), "mPaint");
    }
}
