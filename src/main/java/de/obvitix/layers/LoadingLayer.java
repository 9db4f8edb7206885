package de.obvitix.layers;

import de.obvitix.media.RenderView;

/**
 * Tells whether the HUD has been loaded, that is drawn (with its textures uploaded) in a frame
 * since it was created or last reset.
 */
public final class LoadingLayer extends Layer {

    private volatile boolean mLoaded = false;

    @Override
    public void generate(RenderView view, RenderView.Lists lists) {
        lists.updateList.add(this);
    }

    @Override
    public boolean update(RenderView view, float timeElapsed) {
        // The frame that runs this update goes on to draw the HUD, which uploads its textures.
        mLoaded = true;
        return false;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    /**
     * The HUD's textures are gone: it counts as not loaded until drawn again.
     */
    public void reset() {
        mLoaded = false;
    }
}
