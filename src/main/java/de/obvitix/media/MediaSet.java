package de.obvitix.media;

import de.obvitix.cubeware.api.model.KRNLGuid;
import de.obvitix.cubeware.api.model.Report;

import java.util.ArrayList;

/**
 * The images of one report. Placeholders are listed first; when the data source adds an item that
 * the set already lists, it counts as loaded.
 */
public final class MediaSet {

	private static final int MAX_TITLE_LENGTH = 40;

	public KRNLGuid mId;

	public String mName;

	public String mTitleString;

	public Report mReport;

	public int mNumItemsLoaded = 0;

	private final DataSource mDataSource;

	private final ArrayList<MediaItem> mItems = new ArrayList<MediaItem>();

	private int mNumExpectedItems = 0;

	public MediaSet() {
		this(null);
	}

	public MediaSet(DataSource dataSource) {
		mDataSource = dataSource;
	}

	public DataSource getDataSource() {
		return mDataSource;
	}

	public ArrayList<MediaItem> getItems() {
		return mItems;
	}

	public synchronized int getNumItems() {
		return mItems.size();
	}

	/**
	 * Lists a new item (a null too); an item already listed counts as loaded.
	 */
	public synchronized void addItem(MediaItem item) {
		if (item != null && mItems.contains(item)) {
			mNumItemsLoaded++;
		} else {
			mItems.add(item);
		}
	}

	public int getNumExpectedItems() {
		return mNumExpectedItems;
	}

	public void setNumExpectedItems(int numExpectedItems) {
		mNumExpectedItems = numExpectedItems;
	}

	/**
	 * Restarts loading. With keepItems the items stay, so their old images show until they are
	 * replaced, but their controls go, since the next load appends them anew. The report stays.
	 */
	public synchronized void clear(boolean keepItems) {
		if (keepItems) {
			for (MediaItem item : mItems) {
				if (item != null) {
					item.clearControls();
				}
			}
		} else {
			mItems.clear();
		}
		mNumItemsLoaded = 0;
	}

	/**
	 * Derives the title from the name; a long one is cut when truncateTitle is set.
	 */
	public void generateTitle(boolean truncateTitle) {
		String title = mName == null ? "" : mName;
		if (truncateTitle && title.length() > MAX_TITLE_LENGTH) {
			title = title.substring(0, MAX_TITLE_LENGTH - 1) + "\u2026";
		}
		mTitleString = title;
	}
}
