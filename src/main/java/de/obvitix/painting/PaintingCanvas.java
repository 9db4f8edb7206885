package de.obvitix.painting;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * This View is used to be placed over a single tile. It lets the user to
 * hand-write / hand-draw over one tile.
 */
public class PaintingCanvas extends View implements View.OnTouchListener {

    private static final String TAG = "obvitix.painting.PaintingCanvas";

    /**
     * Contains all {@link PaintAction}s, except for the current one in
     * progress.
     */
    private final List<PaintAction> mAllPaintActions;

    /**
     * This is the paint action in progress this moment.
     */
    private PaintAction mCurrentPaintAction;

    public PaintingCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
        // Starts hidden.
        setVisibility(View.INVISIBLE);
        mAllPaintActions = new ArrayList<PaintAction>();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Finished strokes are drawn oldest first, and the stroke in progress is drawn last, on
        // top.
        for (PaintAction p : mAllPaintActions) {
            p.draw(canvas);
        }
        if (mCurrentPaintAction != null) {
            mCurrentPaintAction.draw(canvas);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = true;
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Every branch ignores touches until setPaintAction has supplied a stroke.
            if (mCurrentPaintAction != null) {
                mCurrentPaintAction.addPoint(event.getX(), event.getY());
                invalidateDelayed();
            }
            break;
        case MotionEvent.ACTION_UP:
            if (mCurrentPaintAction != null) {
                mCurrentPaintAction.addPoint(event.getX(), event.getY());
                // The end of the stroke is drawn at once, not skipped like a redraw within 33ms.
                invalidate();
                // The finished stroke is stored, and a fresh one with the same settings takes its
                // place.
                beginNewPaintAction();
                break;
            }
            // without a current paint action, fall through to "not handled"
        case MotionEvent.ACTION_MOVE:
            if (mCurrentPaintAction != null) {
                mCurrentPaintAction.addPoint(event.getX(), event.getY());
                invalidateDelayed();
                break;
            }
        // MOVE without a current stroke also ends up here.
        default:
            handled = false;
            break;
        }
        return handled;
    }

    private long lastMillis;

    /**
     * Calls invalidate at most every 33ms to limit redraws while drawing.
     */
    private void invalidateDelayed() {
        long curMillis = System.currentTimeMillis();
        // Redraws at most about 30 times a second. lastMillis starts at 0, so the first call
        // always redraws.
        if ((curMillis - lastMillis) > 33) {
            invalidate();
            lastMillis = curMillis;
        }
    }

    /**
     * The paintAction as it is required to be in set by the definition of the
     * paint brush in the toolbox (see {@link PaintingToolboxDialog}) when
     * painting is started.
     */
    public void setPaintAction(PaintAction paintAction) {
        mCurrentPaintAction = paintAction;
        // paintAction must not be null. The canvas keeps it only if it already has points; drawing
        // continues on a copy.
        beginNewPaintAction();
    }

    /**
     * use the current paintAction to be added to the list of painted strokes.
     * Create a new stroke with the parameters of the last stroke, i.e. after A
     * was done, there will be a B created. When the next stroke is being
     * drawn, the properties (e.g. width) already had been applied.
     */
    private void beginNewPaintAction() {
        // Empty strokes are dropped, so undo only ever removes visible strokes.
        if (!mCurrentPaintAction.isEmpty()) {
            mAllPaintActions.add(mCurrentPaintAction);
        }
        mCurrentPaintAction = new PaintAction(mCurrentPaintAction);
    }

    public void revertLastPaintAction() {
        if (!mAllPaintActions.isEmpty()) {
            // Removes the most recent finished stroke; the stroke in progress is untouched.
            mAllPaintActions.remove(mAllPaintActions.size() - 1);
            invalidate();
        }
    }

    public void clearPainting() {
        // Only the strokes are cleared; the current brush settings stay.
        mAllPaintActions.clear();
        invalidate();
    }
}
