package de.obvitix.texture;

import android.graphics.Bitmap;

import de.obvitix.media.RenderView;

/**
 * An image that the RenderView uploads into a GL texture the first time a layer draws it. The GL
 * state is only touched on the GL thread.
 */
public abstract class Texture {

	/**
	 * GL texture name; 0 while the texture is not on the GPU.
	 */
	private int mId;

	/**
	 * The GL context the texture was uploaded into (see RenderView.getContextGeneration).
	 */
	private int mGeneration;

	private int mWidth;

	private int mHeight;

	private float mNormalizedWidth;

	private float mNormalizedHeight;

	/**
	 * Makes the bitmap to upload. The view may be null when the caller only wants the bitmap.
	 * Null means there is nothing to show yet.
	 */
	public abstract Bitmap load(RenderView view);

	/**
	 * Whether the texture is on the GPU of the given GL context.
	 */
	public final boolean isLoaded(int generation) {
		return mId != 0 && mGeneration == generation;
	}

	public final int getId() {
		return mId;
	}

	/**
	 * Width of the uploaded bitmap in pixels.
	 */
	public final int getWidth() {
		return mWidth;
	}

	public final int getHeight() {
		return mHeight;
	}

	/**
	 * The part of the GL texture the bitmap fills horizontally (bitmap width / texture width),
	 * since the GL texture is a power of two in size.
	 */
	public final float getNormalizedWidth() {
		return mNormalizedWidth;
	}

	public final float getNormalizedHeight() {
		return mNormalizedHeight;
	}

	/**
	 * Called by the RenderView on the GL thread once the bitmap is in the GL texture id of the GL
	 * context generation, which is textureWidth by textureHeight.
	 */
	public final void onUploaded(int id, int generation, int width, int height, int textureWidth,
			int textureHeight) {
		mId = id;
		mGeneration = generation;
		mWidth = width;
		mHeight = height;
		mNormalizedWidth = (float) width / textureWidth;
		mNormalizedHeight = (float) height / textureHeight;
	}

	/**
	 * Called by the RenderView when the GL texture is deleted.
	 */
	public final void onFreed() {
		mId = 0;
	}
}
