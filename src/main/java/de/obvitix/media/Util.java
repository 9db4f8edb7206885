package de.obvitix.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import de.obvitix.cubeware.DeviceConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap helpers for the textures.
 */
public final class Util {

	private static final String TAG = "Util";

	/**
	 * Folder on external storage that saveBitmapToSD writes to.
	 */
	private static final String SAVE_FOLDER = "obvitix";

	private Util() {
	}

	/**
	 * The smallest power of two that is at least n (n from 1). Example: 1000 gives 1024, 1024
	 * gives 1024.
	 */
	public static int nextPowerOf2(int n) {
		n -= 1;
		n |= n >>> 1;
		n |= n >>> 2;
		n |= n >>> 4;
		n |= n >>> 8;
		n |= n >>> 16;
		return n + 1;
	}

	private static Bitmap.Config getBitmapConfig() {
		return DeviceConfiguration.use32BitSurface() ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
	}

	/**
	 * Writes the size of the item's image as the server sent it (its base64 data, else its bitmap)
	 * into outSize. Only the bounds are decoded. False when the item has no image that decodes.
	 */
	public static boolean getImageSize(MediaItem item, int[] outSize) {
		outSize[0] = 0;
		outSize[1] = 0;
		if (item.mBase64Data != null) {
			byte[] data = Base64.decode(item.mBase64Data, Base64.DEFAULT);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			outSize[0] = Math.max(options.outWidth, 0);
			outSize[1] = Math.max(options.outHeight, 0);
		} else if (item.mBitmapData != null) {
			outSize[0] = item.mBitmapData.getWidth();
			outSize[1] = item.mBitmapData.getHeight();
		}
		return outSize[0] > 0 && outSize[1] > 0;
	}

	/**
	 * Decodes the item's image (its base64 data, else its bitmap) no larger than maxWidth by
	 * maxHeight, keeping its aspect ratio; a smaller image keeps its size. The image's own size, as
	 * sent, goes into outSize when given; the buttons' bounds are in that size. Null when the item
	 * has no image that decodes.
	 */
	public static Bitmap createBitmap(MediaItem item, int maxWidth, int maxHeight, int[] outSize) {
		int[] size = outSize != null ? outSize : new int[2];
		if (!getImageSize(item, size)) {
			return null;
		}
		final int width = size[0];
		final int height = size[1];
		final float scale = Math.min(1f, Math.min((float) maxWidth / width, (float) maxHeight / height));
		final int targetWidth = Math.max(1, Math.round(width * scale));
		final int targetHeight = Math.max(1, Math.round(height * scale));

		Bitmap bitmap;
		if (item.mBase64Data != null) {
			// Subsampling by powers of two while the result stays at least the target size saves
			// memory; the exact size follows by scaling below.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			while (width / (options.inSampleSize * 2) >= targetWidth
					&& height / (options.inSampleSize * 2) >= targetHeight) {
				options.inSampleSize *= 2;
			}
			options.inPreferredConfig = getBitmapConfig();
			byte[] data = Base64.decode(item.mBase64Data, Base64.DEFAULT);
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} else {
			bitmap = item.mBitmapData;
		}
		if (bitmap == null) {
			return null;
		}
		if (bitmap.getWidth() > targetWidth || bitmap.getHeight() > targetHeight) {
			bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
		}
		return bitmap;
	}

	/**
	 * A new, mutable thumbnail of exactly width by height holding the whole source image, stretched
	 * when the aspect ratios differ. Nothing is cut off, so the buttons MediaItemTexture draws onto
	 * it scale per axis, and the grid draws it on a quad of the image's own aspect ratio.
	 */
	public static Bitmap extractMiniThumb(Bitmap source, int width, int height) {
		if (source == null) {
			return null;
		}
		Bitmap thumb = Bitmap.createBitmap(width, height, getBitmapConfig());
		Canvas canvas = new Canvas(thumb);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		canvas.drawBitmap(source, null, new Rect(0, 0, width, height), paint);
		return thumb;
	}

	/**
	 * Decodes a table part's image and cuts it, without scaling, to at most max pixels a side from
	 * its top left corner, since the table scrolls over it in image pixels. The resulting size goes
	 * into outSize; null (and 0 by 0) when the data does not decode.
	 */
	public static Bitmap createBitmapForTableFromBytes(int max, int[] outSize, byte[] data) {
		outSize[0] = 0;
		outSize[1] = 0;
		if (data == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = getBitmapConfig();
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (bitmap == null) {
			return null;
		}
		if (bitmap.getWidth() > max || bitmap.getHeight() > max) {
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, Math.min(bitmap.getWidth(), max),
					Math.min(bitmap.getHeight(), max));
		}
		outSize[0] = bitmap.getWidth();
		outSize[1] = bitmap.getHeight();
		return bitmap;
	}

	/**
	 * Saves the bitmap as a PNG file on external storage, in the folder SAVE_FOLDER, named by its
	 * size (a later bitmap of the same size replaces the file). A failure is only logged.
	 */
	public static void saveBitmapToSD(Bitmap bitmap) {
		if (bitmap == null || bitmap.isRecycled()) {
			return;
		}
		File folder = new File(Environment.getExternalStorageDirectory(), SAVE_FOLDER);
		File file = new File(folder, "bitmap_" + bitmap.getWidth() + "x" + bitmap.getHeight() + ".png");
		FileOutputStream out = null;
		try {
			if (!folder.isDirectory() && !folder.mkdirs()) {
				throw new IOException("Cannot create " + folder);
			}
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			Log.w(TAG, "Bitmap not saved: " + e.getMessage());
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.w(TAG, "Bitmap not saved: " + e.getMessage());
				}
			}
		}
	}
}
