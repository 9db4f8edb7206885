/*
 * Holds the PaintAction that the toolbox dialog edits and draws it as a single dot at the view's
 * center, showing its color, alpha and width.
 */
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

    private final PaintAction mPaintAction;

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaintAction = new PaintAction();
    }

    public PaintAction getPaintAction() {
        return mPaintAction;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The dot is added only on the first draw and reused after that; copies made from this
        // action start with an empty path, so the dot never reaches the canvas.
        if (mPaintAction.isEmpty()) {
            int x = canvas.getWidth() / 2;
            int y = canvas.getHeight() / 2;
            mPaintAction.addPoint(x, y);
            mPaintAction.addPoint(x + 1, y + 1);
        }
        mPaintAction.draw(canvas);
    }
}
