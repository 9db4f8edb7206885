package de.obvitix.media;

import android.content.Context;

import de.obvitix.cubeware.ReportButton;
import de.obvitix.cubeware.table.ReportTable;
import de.obvitix.texture.MediaItemTexture;
import de.obvitix.texture.Texture;

import java.util.ArrayList;

/**
 * A loaded media item as the grid shows it: the size of its image as the server sent it (the
 * coordinates of its buttons), and its textures for the overview and for the zoomed-in view.
 */
public final class DisplayItem {

	/**
	 * The phase of a touch that a report control is told about.
	 */
	public enum TouchEventState {
		BEGAN, MOVE, END, CANCEL
	}

	private final MediaItem mItem;

	private final int mImageWidth;

	private final int mImageHeight;

	private final MediaItemTexture mThumbnailTexture;

	private final MediaItemTexture mScreennailTexture;

	/**
	 * Reads the image's size from its data (bounds only); the textures are made when first drawn.
	 */
	public DisplayItem(Context context, MediaItem item, MediaItemTexture.Config thumbnailConfig) {
		mItem = item;
		int[] size = new int[2];
		Util.getImageSize(item, size);
		mImageWidth = size[0];
		mImageHeight = size[1];
		mThumbnailTexture = new MediaItemTexture(context, thumbnailConfig, item);
		mScreennailTexture = new MediaItemTexture(context, null, item);
	}

	public MediaItem getItem() {
		return mItem;
	}

	/**
	 * Whether the image has a size, that is whether there is something to show.
	 */
	public boolean hasImage() {
		return mImageWidth > 0 && mImageHeight > 0;
	}

	public int getImageWidth() {
		return mImageWidth;
	}

	public int getImageHeight() {
		return mImageHeight;
	}

	public Texture getThumbnailTexture() {
		return mThumbnailTexture;
	}

	public Texture getScreennailTexture() {
		return mScreennailTexture;
	}

	/**
	 * The controls the user can touch on the image, in drawing order: buttons, check boxes, filter
	 * buttons and the four parts of each table, the corner last, since the column and row headers
	 * reach under it. A copy, taken under the item's lock.
	 */
	public ReportButton[] getControls() {
		ArrayList<ReportButton> controls = new ArrayList<ReportButton>();
		synchronized (mItem) {
			controls.addAll(mItem.getButtons());
			controls.addAll(mItem.getReportCheckBoxes());
			controls.addAll(mItem.getFilterButtons());
			for (ReportTable table : mItem.getTables()) {
				controls.add(table.getPartContent());
				controls.add(table.getPartRowHeader());
				controls.add(table.getPartColHeader());
				controls.add(table.getPartCorner());
			}
		}
		return controls.toArray(new ReportButton[controls.size()]);
	}

	/**
	 * The item's tables, a copy taken under the item's lock.
	 */
	public ReportTable[] getTables() {
		synchronized (mItem) {
			return mItem.getTables().toArray(new ReportTable[mItem.getTables().size()]);
		}
	}

	/**
	 * Frees the textures' GL textures.
	 */
	public void unload(RenderView view) {
		view.unloadTexture(mThumbnailTexture);
		view.unloadTexture(mScreennailTexture);
	}
}
