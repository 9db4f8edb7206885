/*
 * Holds one stroke as a path plus the paint it is drawn with, a soft-edged line from a blur mask
 * of radius 15 with round joins and caps. The default constructor starts red at alpha 35. The copy
 * constructor takes color, alpha, width and the flag from another action but starts an empty path,
 * so settings carry over from stroke to stroke without any geometry.
 */
package de.obvitix.painting;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * This class is used to represent one "stroke" of painting anywhere on the canvas
 */
public class PaintAction {
    public static final int ALPHA_MARK = 120;
    public static final int ALPHA_MARK_PREVIEW = 190;
    public static final int ALPHA_WRITE = 255;

    private final Path mPath;
    private final Paint mPaint;
    private boolean mLSD;

    public PaintAction() {
        mPath = new Path();
        mPaint = new Paint();
        initPaint();
    }

    private void initPaint() {
        mPaint.setColor(Color.RED);
        mPaint.setAlpha(35);
        mPaint.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setDither(true);
    }

    public PaintAction(PaintAction base) {
        mPath = new Path();
        mPaint = new Paint();
        initPaint();
        // Paint's color includes alpha, so this copies the base's alpha too.
        mPaint.setColor(base.mPaint.getColor());
        // A stroke copied from the preview alpha becomes the lighter mark alpha on the canvas,
        // e.g. 190 becomes 120.
        if (mPaint.getAlpha() == ALPHA_MARK_PREVIEW) {
            mPaint.setAlpha(ALPHA_MARK);
        }
        mPaint.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));
        mPaint.setStrokeWidth(base.mPaint.getStrokeWidth());
        mLSD = base.mLSD;
    }

    public void addPoint(float x, float y) {
        // The first point needs moveTo; lineTo to that same point then makes even a single touch a
        // non-empty path, which the round cap draws as a dot.
        if (mPath.isEmpty()) {
            mPath.moveTo(x, y);
        }
        mPath.lineTo(x, y);
    }

    public void draw(Canvas c) {
        c.drawPath(mPath, mPaint);
    }

    /**
     * Sets the transparency for next drawing(s).
     * 
     * @param alpha
     *            number between 0 (invisible) and 255 (opaque)
     */
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    /**
     * Sets the color for next drawing(s). Keeps current transparency.
     * */
    public void setColor(int color) {
        mLSD = false;
        // Paint.setColor also replaces alpha with the color's own, so the old alpha is saved and
        // restored.
        int alpha = mPaint.getAlpha();
        mPaint.setColor(color);
        mPaint.setAlpha(alpha);
    }

    public void setStrokeWidth(float strokeWidth) {
        mPaint.setStrokeWidth(strokeWidth);
    }

    public boolean isEmpty() {
        return mPath.isEmpty();
    }

    public void setColorLSD() {
        mLSD = true;
    }
}
