package de.obvitix.painting;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * Used to display the currently selected {@link PaintAction} of the
 * {@link PaintingToolboxDialog}.
 */
public class PreviewView extends View {

    private final PaintAction mPaint;

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new PaintAction();
    }

    public PaintAction getPaintAction() {
        return mPaint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The preview stroke has no points until its first draw. A tiny stroke at the centre then
        // shows color, width and alpha. It is added only once because the path stays non-empty.
        if (mPaint.isEmpty()) {
            int x = canvas.getWidth() / 2;
            int y = canvas.getHeight() / 2;
            mPaint.addPoint(x, y);
            mPaint.addPoint(x + 1, y + 1);
        }
        mPaint.draw(canvas);
    }
}
