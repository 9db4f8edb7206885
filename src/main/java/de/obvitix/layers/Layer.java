package de.obvitix.layers;

import android.view.MotionEvent;

import de.obvitix.media.RenderView;

import javax.microedition.khronos.opengles.GL11;

/**
 * A rectangle of the RenderView that draws itself and may take touches. Position and size are in
 * view pixels.
 */
public abstract class Layer {

    private float mX;
    private float mY;
    private float mWidth;
    private float mHeight;
    private boolean mHidden;

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    public void setPosition(float x, float y) {
        mX = x;
        mY = y;
    }

    /**
     * Sets the size; onSizeChanged follows when it differs from the old one.
     */
    public void setSize(float width, float height) {
        if (width != mWidth || height != mHeight) {
            mWidth = width;
            mHeight = height;
            onSizeChanged();
        }
    }

    public boolean isHidden() {
        return mHidden;
    }

    public void setHidden(boolean hidden) {
        mHidden = hidden;
    }

    protected void onSizeChanged() {
    }

    /**
     * Adds the layer, and its children, to the render lists it takes part in.
     */
    public abstract void generate(RenderView view, RenderView.Lists lists);

    /**
     * Advances animations by timeElapsed seconds (GL thread); true asks for another frame.
     */
    public boolean update(RenderView view, float timeElapsed) {
        return false;
    }

    public void renderOpaque(RenderView view, GL11 gl) {
    }

    public void renderBlended(RenderView view, GL11 gl) {
    }

    /**
     * Whether a touch at (x, y) in view pixels lies on the shown layer.
     */
    public boolean containsPoint(float x, float y) {
        return !mHidden && x >= mX && y >= mY && x < mX + mWidth && y < mY + mHeight;
    }

    /**
     * True takes the touch that began with this event.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
