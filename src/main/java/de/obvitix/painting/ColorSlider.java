/*
 * Draws a horizontal hue bar and lets touches pick a hue from it. Each pixel column maps to hue
 * 360/(width-1)*column at full saturation and value. The touched x is stored as the selection and
 * marked with a black box. The listener and getColor report the same hue the bar shows at that
 * column.
 */
package de.obvitix.painting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorSlider extends View {

    private final Paint paint = new Paint();
    private OnColorSliderChangeListener listener;
    private int currentSelection;

    public ColorSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = canvas.getWidth();
        int h = canvas.getHeight() - 1;
        for (int i = 0; i < w; i++) {
            // Spreads hue from 0 at the first column to 360 at the last; with width 361 each
            // column adds one degree.
            float hue = (360f / (w - 1)) * i;
            int color = Color.HSVToColor(new float[] { hue, 1, 1 });
            paint.setColor(color);
            canvas.drawLine(i, 10, i, h - 10, paint);
        }

        paint.setColor(Color.BLACK);
        // The marker box spans four pixels either side of the selection, clamped to the drawn
        // width.
        int left = currentSelection - 4;
        if (left < 0) {
            left = 0;
        }
        int right = currentSelection + 4;
        if (right >= w) {
            right = w - 1;
        }
        canvas.drawLine(left, 5, right, 5, paint);
        canvas.drawLine(left, h - 5, right, h - 5, paint);
        canvas.drawLine(left, 5, left, h - 5, paint);
        canvas.drawLine(right, 5, right, h - 5, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The raw touch x is kept as the selection, so the redraw and getColor use the same column
        // as the reported color.
        currentSelection = (int) event.getX();
        float hue = (360f / (getWidth() - 1)) * currentSelection;
        invalidate();
        if (listener != null) {
            listener.onColorSliderChanged(Color.HSVToColor(new float[] { hue, 1, 1 }));
        }
        return true;
    }

    public int getColor() {
        // Recomputes the hue from the stored column; before any touch the column is 0, which gives
        // red.
        float hue = (360f / (getWidth() - 1)) * currentSelection;
        return Color.HSVToColor(new float[] { hue, 1, 1 });
    }

    public void setOnColorSliderChangeListener(OnColorSliderChangeListener listener) {
        this.listener = listener;
    }

    public static interface OnColorSliderChangeListener {

        void onColorSliderChanged(int color);
    }
}
