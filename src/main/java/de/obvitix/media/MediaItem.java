package de.obvitix.media;

import android.graphics.Bitmap;

import de.obvitix.cubeware.ReportButton;
import de.obvitix.cubeware.ReportCheckBox;
import de.obvitix.cubeware.ReportFilterButton;
import de.obvitix.cubeware.table.ReportTable;

import java.util.ArrayList;
import java.util.List;

/**
 * One image of a report with the controls drawn on it. The lists are live: the data source appends
 * to them while holding the item's lock, and readers walk them under the same lock.
 */
public final class MediaItem {

	/**
	 * Index of the image in its report; -1 marks a placeholder that is not loaded yet.
	 */
	public int mId = -1;

	public boolean mTransactionActive;

	public long mDateTakenInMs;

	/**
	 * The image as the server sent it.
	 */
	public String mBase64Data;

	public Bitmap mBitmapData;

	public String mCaption;

	public MediaSet mParentMediaSet;

	private final List<ReportButton> mButtons = new ArrayList<ReportButton>();

	private final List<ReportCheckBox> mCheckBoxes = new ArrayList<ReportCheckBox>();

	private final List<ReportFilterButton> mFilterButtons = new ArrayList<ReportFilterButton>();

	private final List<ReportTable> mTables = new ArrayList<ReportTable>();

	public List<ReportButton> getButtons() {
		return mButtons;
	}

	public List<ReportCheckBox> getReportCheckBoxes() {
		return mCheckBoxes;
	}

	public List<ReportFilterButton> getFilterButtons() {
		return mFilterButtons;
	}

	public List<ReportTable> getTables() {
		return mTables;
	}

	public boolean hasData() {
		return mBase64Data != null || mBitmapData != null;
	}

	/**
	 * Drops the controls of the last load and queues their quads for freeing.
	 */
	synchronized void clearControls() {
		for (ReportButton button : mButtons) {
			button.releaseQuad();
		}
		for (ReportButton button : mCheckBoxes) {
			button.releaseQuad();
		}
		for (ReportButton button : mFilterButtons) {
			button.releaseQuad();
		}
		for (ReportTable table : mTables) {
			table.releaseQuads();
		}
		mButtons.clear();
		mCheckBoxes.clear();
		mFilterButtons.clear();
		mTables.clear();
	}
}
