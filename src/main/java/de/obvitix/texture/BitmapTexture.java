package de.obvitix.texture;

import android.graphics.Bitmap;

import de.obvitix.media.RenderView;

/**
 * A texture which is based on an plain Bitmap
 *
 */
public class BitmapTexture extends Texture {

	final Bitmap mSourceBitmap;

	/**
	 * Ctor
	 * @param bitmap bitmap to use as texture
	 */
	public BitmapTexture(Bitmap bitmap) {
		mSourceBitmap = bitmap;
	}

	@Override
	public Bitmap load(RenderView view) {
		// Returns the bitmap given to the constructor unchanged; the view argument is not used.
		return mSourceBitmap;
	}

	public Bitmap getSourceBitmap() {
		return mSourceBitmap;
	}

}
