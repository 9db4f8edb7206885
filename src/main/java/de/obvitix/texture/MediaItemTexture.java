package de.obvitix.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import de.obvitix.cubeware.DeviceConfiguration;
import de.obvitix.cubeware.ReportButton;
import de.obvitix.cubeware.ReportFilterButton;
import de.obvitix.cubeware.table.ReportTable;
import de.obvitix.media.MediaItem;
import de.obvitix.media.RenderView;
import de.obvitix.media.Util;

/**
 * Texture for a media item. With a config and item data it yields a grid thumbnail with the item's
 * buttons drawn on it; otherwise it yields a bitmap at the maximum texture size.
 */
public final class MediaItemTexture extends Texture {

	public final static class Config {

		public int thumbnailWidth;

		public int thumbnailHeight;

	}

	private final static String TAG = "MediaItemTexture";

	public static final int MAX_FACES = 1;

	private final MediaItem mItem;

	private final Config mConfig;

	/**
	 * Source size of the most recent thumbnail load, shared by all instances. drawActionButton
	 * scales button coordinates by these values.
	 */
	private static int mLastSourceWidth = 0;

	private static int mLastSourceHeight = 0;

	private static Object lock = new Object();

	public MediaItemTexture(Context context, Config config, MediaItem item) {
		mItem = item;
		mConfig = config;
	}

	/**
	 * Calculates width and height of texels used for this item given the width
	 * and height of the grid
	 * 
	 * @param sourceWidth
	 *            width of source image
	 * @param sourceHeight
	 *            height of source image
	 * @param desiredWidth
	 *            width of grid
	 * @param desiredHeight
	 *            height of grid
	 * @param outSize
	 *            receives [width, height]
	 */
	private void calculateGridItemSize(int sourceWidth, int sourceHeight,
			int desiredWidth, int desiredHeight, int[] outSize) {
		// aspect ratio of the source, used to interpolate the other side
		float aspectRatio = (float) sourceWidth / (float) sourceHeight;
		float width = 0;
		float height = 0;

		// keep height and interpolate width
		if (aspectRatio > 1) {
			width = (float) desiredHeight * aspectRatio;
			height = desiredHeight;
			// keep width and interpolate height
		} else if (aspectRatio < 1) {
			height = (float) desiredWidth / aspectRatio;
			width = desiredWidth;
		} else {
			width = desiredWidth;
			height = desiredHeight;
		}

		// Fractions are dropped, e.g. 133.3 becomes 133.
		outSize[0] = (int) Math.floor(width);
		outSize[1] = (int) Math.floor(height);
	}

	@Override
	public Bitmap load(RenderView view) {
		final MediaItem item = mItem;
		Bitmap bitmap;

		if ((mConfig != null) && item.hasData()) {
			Bitmap tmp;

			int[] wh = new int[2];
			tmp = Util.createBitmap(item, DeviceConfiguration
					.getMaxThumbnailSize(), DeviceConfiguration
					.getMaxThumbnailSize(), wh);

			// The shared last-source size is written under the class-wide lock, together with the
			// size report to the view, and held until the buttons are drawn with it.
			synchronized (lock) {
				mLastSourceHeight = wh[1];
				mLastSourceWidth = wh[0];

				// calculate the width and height of the triangles used for this
				// item for a specified grid size
				int[] lengths = new int[2];
				// The grid size follows the decoded bitmap's own size, while the statics take the
				// values createBitmap wrote into wh.
				calculateGridItemSize(tmp.getWidth(), tmp.getHeight(),
						mConfig.thumbnailWidth, mConfig.thumbnailHeight,
						lengths);

				view
						.onThumbSizeChanged(lengths[0],
								lengths[1]);
				bitmap = Util.extractMiniThumb(tmp, mConfig.thumbnailWidth,
						mConfig.thumbnailHeight);

				// Buttons are drawn after extractMiniThumb, so their positions are scaled to the
				// thumbnail size.
				drawActionButtons(bitmap);
			}
		} else {
			// Without a config or item data, the bitmap is created at the maximum texture size and
			// no buttons are drawn.
			bitmap = Util.createBitmap(item, DeviceConfiguration
					.getMaxTextureSize(), DeviceConfiguration
					.getMaxTextureSize(), null);
			Util.saveBitmapToSD(bitmap);
		}

		return bitmap;
	}

	private void drawActionButton(ReportButton button, Bitmap bitmap) {
		BitmapTexture texture = (BitmapTexture) button.getTexture();
		// Buttons whose texture is null draw nothing. A null or recycled source bitmap is replaced
		// by button.createBackground().
		if (null != texture) {
			Bitmap b = texture.getSourceBitmap();
			if (b == null || b.isRecycled()) {
				b = button.createBackground();
			}
			// Maps button coordinates from the last source size onto this bitmap. E.g. a 100-wide
			// bitmap from a 400-wide source gives scaleW 0.25, so posX 80 lands at 20.
			float scaleW = (float) bitmap.getWidth() / (float) mLastSourceWidth;
			float scaleH = (float) bitmap.getHeight()
					/ (float) mLastSourceHeight;

			float w = button.getWidth() * scaleW;
			float h = button.getHeight() * scaleH;

			float x = button.getPosX() * scaleW;
			float y = button.getPosY() * scaleH;

			Canvas c = new Canvas(bitmap);
			RectF rect = new RectF(x, y, x + w, y + h);
			// A null source rect stretches the whole button bitmap into rect; a null paint uses
			// default drawing.
			c.drawBitmap(b, null, rect, null);
		}

	}

	private void drawActionButtons(Bitmap bitmap) {
		// Holds the item's monitor while its button lists are walked, so others synchronizing on
		// the same item do not interleave.
		synchronized (mItem) {

			// buttons
			for (ReportButton btn : mItem.getButtons()) {
				drawActionButton(btn, bitmap);
			}

			// checkboxes
			for (ReportButton btn : mItem.getReportCheckBoxes()) {
				drawActionButton(btn, bitmap);
			}

			// filter buttons
			for (ReportFilterButton btn : mItem.getFilterButtons()) {
				drawActionButton(btn, bitmap);
			}

			// tables
			for (ReportTable table : mItem.getTables()) {
				drawActionButton(table.getPartCorner(), bitmap);
				drawActionButton(table.getPartColHeader(), bitmap);
				drawActionButton(table.getPartRowHeader(), bitmap);
				drawActionButton(table.getPartContent(), bitmap);
				drawActionButton(table.getScrollbarX(), bitmap);
				drawActionButton(table.getScrollbarY(), bitmap);

				// Cell markers are optional and drawn only when present. They come after all table
				// parts, so they end up on top.
				if (table.getPartContent().getCellMarker() != null) {
					drawActionButton(table.getPartContent().getCellMarker(),
							bitmap);
				}
				if (table.getPartColHeader().getCellMarker() != null) {
					drawActionButton(table.getPartColHeader().getCellMarker(),
							bitmap);
				}
				if (table.getPartRowHeader().getCellMarker() != null) {
					drawActionButton(table.getPartRowHeader().getCellMarker(),
							bitmap);
				}
				if (table.getPartCorner().getCellMarker() != null) {
					drawActionButton(table.getPartCorner().getCellMarker(),
							bitmap);
				}
			}
		}
	}

	public static int getLastSourceWidth() {
		return mLastSourceWidth;
	}
	public static int getLastSourceHeight() {
		return mLastSourceHeight;
	}
}
