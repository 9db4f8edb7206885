/*
 * Loads a report into a media set on a single background thread and then fetches its items one at
 * a time, reporting progress to a Listener. The constructor and both loadReport overloads set the
 * request flags and submit run() to the executor. run polls, sleeping 10 ms on its first pass and
 * 50 ms after that, and does nothing while no work is flagged or the Gallery context is paused. A
 * flagged new report makes run load the media sets; otherwise it loads the next single item. The
 * grid reads the items through getNumSlots and getSetForSlot.
 */
package de.obvitix.media;

import android.content.Context;

import de.obvitix.cubeware.PreferenceHelper;
import de.obvitix.cubeware.api.cmd.GetReportCmd;
import de.obvitix.cubeware.api.model.Filter;
import de.obvitix.cubeware.api.model.KRNLGuid;
import de.obvitix.cubeware.api.model.Report;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class MediaFeed implements Runnable {

	/**
	 * run calls these callbacks from the executor's thread, each time checking first that the
	 * listener has not been dropped by shutdown.
	 */
	public interface Listener {

		void onFeedAboutToChange(MediaFeed feed);

		void onFeedChanged(MediaFeed feed, boolean needsLayoutUpdate, boolean loadingFinished,
				int totalItems);

		void onSingleItemLoaded(MediaItem item);

		void onApiError(String errorMsg);

	}
	
	private final Context mContext;
	
	private MediaSet mMediaSet;
	private int mOrientation;
	private DataSource mDataSource;
	private Listener mListener;

	// Report ID that was current before the last loadReport call
	private KRNLGuid mLastReportId;

	private final IndexRange mVisibleRange = new IndexRange();
	private final IndexRange mBufferedRange = new IndexRange();
	/**
	 * Set by updateListener and cleared by run on its next pass, which then calls onFeedChanged
	 * with mListenerNeedsLayout.
	 */
	private boolean mListenerNeedsUpdate = false;
	private boolean mListenerNeedsLayout;
	private DataSource.ReasonForLoading mReasonForLoading;

	/**
	 * run skips every step while this is false. The constructor, loadReport, setVisibleRange,
	 * addMediaSet and addItemToMediaSet set it, and run clears it under the lock when it takes a
	 * step.
	 */
	private boolean mMediaFeedNeedsToRun = false;

	private KRNLGuid mReportId;

	private Report mReport;
	
	/**
	 * Read from preferences at construction and only stored and exposed here.
	 */
	private GetReportCmd.Contrast mContrast;
	private GetReportCmd.Quality mPictureQuality;

	/*
	 * This variable is used to ensure that only the latest report requested in
	 * loadReport is reported to the listener.
	 */
	private boolean mNewReportRequested = false;

	/**
	 * The task submitted by the latest loadReport or the constructor. shutdown sets it to null.
	 */
	private Future<?> mFuture = null;

	/**
	 * A one-element set reused by every getSetForSlot call, so a returned wrapper is valid only
	 * until the next call.
	 */
	private final MediaSet mSingleWrapper = new MediaSet();
	/**
	 * One thread means tasks run in turn, so a newly submitted run starts only after a cancelled
	 * one has returned.
	 */
	private final ExecutorService mSingleThreadExecutorService = Executors
			.newSingleThreadExecutor();

	public MediaFeed(Context context, DataSource dataSource, Listener listener, String reportId) {

		mOrientation = context.getResources().getConfiguration().orientation;
		mContrast = PreferenceHelper.getContrast(context);
		mPictureQuality = PreferenceHelper.getPictureQuality(context);
		mReasonForLoading = DataSource.ReasonForLoading.OPEN;
		mReportId = new KRNLGuid(reportId);
		
		mContext = context;
		
		mListener = listener;
		mDataSource = dataSource;

        mNewReportRequested = true;
		mMediaFeedNeedsToRun = true;
		// Loading starts at construction. mMediaSet stays null until addMediaSet creates it.
		mFuture = mSingleThreadExecutorService.submit(this);

	}
	
	public int getOrientation() {
		return mOrientation;
	}
	public KRNLGuid getReportId() {
		return mReportId;
	}
	public GetReportCmd.Contrast getContrast() {
		return mContrast;
	}
	public GetReportCmd.Quality getPictureQuality() {
		return mPictureQuality;
	}
	
	public void setPictureQuality(GetReportCmd.Quality quality) {
		mPictureQuality = quality;
	}

	public void setContrast(GetReportCmd.Contrast contrast) {
		mContrast = contrast;
	}

	/**
	 * The data source is shut down before the task is interrupted, and the listener is dropped so
	 * no callbacks follow. The feed's loader thread ends; a stopped grid makes a new feed.
	 */
	public void shutdown() {
		// The data source is touched only while a task exists, so a second shutdown skips this
		// block.
		if (mFuture != null) {
			mDataSource.shutdown();
			mFuture.cancel(true);
			mFuture = null;
		}
		mSingleThreadExecutorService.shutdown();
		if (mMediaSet != null) {
			mMediaSet.clear(false);
		}
		mListener = null;
		mDataSource = null;
	}

	public void setVisibleRange(int start, int end) {
		if (start != mVisibleRange.begin || end != mVisibleRange.end) {
			mVisibleRange.begin = start;
			mVisibleRange.end = end;

			final int numToLoad = 96;
			final int half = numToLoad / 2;
			final int quarter = numToLoad / 4;

			// Aligns the buffer to multiples of half and starts it a quarter earlier. For example,
			// start 100 gives 100/48=2, 2*48=96, 96-24=72, so the buffer is 72 to 168. A start of
			// 0 gives -24.
			mBufferedRange.begin = (start / half) * half - quarter;
			mBufferedRange.end = mBufferedRange.begin + numToLoad;

			mMediaFeedNeedsToRun = true;
		}
	}
	
	public MediaSet getMediaSet() {
		return mMediaSet;
	}

	/**
	 * Cancelling interrupts the running loop. With mReport null, a TABLE_EVENT load hands the data
	 * source a null report.
	 */
	public synchronized void loadReport(KRNLGuid reportId, int orientation, DataSource.ReasonForLoading reasonForLoading) {
		if (mFuture != null && !mFuture.isDone()) {
			mFuture.cancel(true);
		}

		mLastReportId = mReportId;
		mReportId = reportId;
		mReport = null;
		mOrientation = orientation;

		mNewReportRequested = true;
		mMediaFeedNeedsToRun = true;
		mReasonForLoading = reasonForLoading;
		mFuture = mSingleThreadExecutorService.submit(this);
	}

	public synchronized void loadReport(Report report, int orientation, DataSource.ReasonForLoading reasonForLoading) {
		if (mFuture != null && !mFuture.isDone()) {
			mFuture.cancel(true);
		}

		mLastReportId = mReportId;
		// Takes the id from the given report, which a TABLE_EVENT load then passes to the data
		// source unchanged.
		mReportId = report.getIdentifier();
		mReport = report;
		mOrientation = orientation;
		mNewReportRequested = true;
		mMediaFeedNeedsToRun = true;
		mReasonForLoading = reasonForLoading;
		mFuture = mSingleThreadExecutorService.submit(this);
	}

	public MediaSet addMediaSet(KRNLGuid krnlGuid, DataSource dataSource) {
		mListener.onFeedAboutToChange(this);

		// The set is created only once, with the first data source given. Later calls keep it and
		// only change its id.
		if (mMediaSet == null) {
			mMediaSet = new MediaSet(dataSource);
		}

		mMediaSet.mId = krnlGuid;

		mMediaFeedNeedsToRun = true;

		return mMediaSet;
	}
	
	public DataSource getDataSource() {
		return mDataSource;
	}

	public void addItemToMediaSet(MediaItem item, MediaSet set) {
		item.mParentMediaSet = set;
		set.addItem(item);
		mMediaFeedNeedsToRun = true;
	}

	public void updateListener(boolean needsLayout) {
		mListenerNeedsUpdate = true;
		mListenerNeedsLayout = needsLayout;
	}

	public int getNumSlots() {
		return mMediaSet != null ? mMediaSet.getNumItems() : 0;
	}

	/**
	 * For example, with 5 items, slot 3 returns the wrapper holding item 3, while slot 5 or -1
	 * returns null.
	 */
	public MediaSet getSetForSlot(int slotIndex) {
		if (slotIndex < 0) {
			return null;
		}

		// Gives the wrapper an index 0 for set() to overwrite.
		if (mSingleWrapper.getNumItems() == 0) {
			mSingleWrapper.addItem(null);
		}

		MediaSet set = mMediaSet;
		ArrayList<MediaItem> items = set.getItems();

		if (slotIndex >= set.getNumItems()) {
			return null;
		} else {
			mSingleWrapper.getItems().set(0, items.get(slotIndex));
			return mSingleWrapper;
		}
	}

	public boolean isLoading() {
		// Turns false after the final item, because the task then cancels itself.
		return mFuture != null && !mFuture.isDone();
	}

	/*
	 * Caller of this function will get its listener first
	 * "ready to handle changes", then "data finished changing"
	 */
	public void run() {
		// Read once, so shutdown nulling the field does not reach a loop already running.
		DataSource source = mDataSource;

		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

		if (source == null) {
			return;
		}

		int sleepMs = 10;

		while (true) {
			// This returns when cancel(true) interrupts the thread. interrupted() also clears the
			// flag.
			if (Thread.interrupted()) {
				return;
			}

			if (mListenerNeedsUpdate) {
				mListenerNeedsUpdate = false;

				if (mListener != null) {
					mListener.onFeedChanged(this, mListenerNeedsLayout,
							false, -1);
				}

				try {
					Thread.sleep(sleepMs);
				} catch (InterruptedException ie) {
					return;
				}
			} else {
				try {
					Thread.sleep(sleepMs);
				} catch (InterruptedException ie) {
					return;
				}
			}

			sleepMs = 50;

			// The context must be a Gallery for this cast to succeed.
			if (!mMediaFeedNeedsToRun || ((Gallery)mContext).isPaused()) {
				// Wait for something to happen
				continue;
			}

			if (mReportId == null || mReportId.getGuid() == null) {
				// No report to load; stop the loader.
				return;
			}

			KRNLGuid reportId;
			boolean loadNewReport;
			// Takes the id and clears both flags under the same lock as loadReport. A request
			// arriving after this block sets them again and submits a new task.
			synchronized (MediaFeed.this) {
				reportId = mReportId;
				loadNewReport = mNewReportRequested;

				mNewReportRequested = false;
				mMediaFeedNeedsToRun = false;
			}

			if (loadNewReport) {
				if (mMediaSet != null) {
					mMediaSet.clear(mReasonForLoading.keepItems());
				}

				if (mListener != null) {
					mListener.onFeedAboutToChange(this);
				}

				// Filters come from the current set's report, so a reload keeps them. They are
				// null when no set or report exists yet.
				Map<String, Filter> filterMap = null;
				if (mMediaSet != null && mMediaSet.mReport != null) {
					filterMap = mMediaSet.mReport.getFilters();
				}
				
				DataSource.Result r;
				// Table events only hand the given report to the data source instead of reloading.
				if (mReasonForLoading == DataSource.ReasonForLoading.TABLE_EVENT) {
					source.setReport(this, reportId, mReport);
					r = new DataSource.Result();
				} else {
					r = source.loadMediaSets(this, reportId, filterMap, mReasonForLoading);
				}
				
				// If another loadReport arrived meanwhile, these results are not reported.
				if (mListener != null && !mNewReportRequested) {
					
					if (!r.wasSuccessful()) {
						mListener.onApiError(r.getErrorMsg());
					} else {
						mListener.onFeedChanged(this, true, false,
								getMediaSet().getNumExpectedItems());
					}
				}

			} else {
				// Each pass requests exactly one item, the range [loaded, loaded+1).
				int mediaSetStartIndex = mMediaSet.mNumItemsLoaded;
				int mediaSetEndIndex = mediaSetStartIndex + 1;

				if (mediaSetStartIndex < mMediaSet.getNumExpectedItems()) {
					if (mListener != null) {
						mListener.onFeedAboutToChange(this);
					}

					DataSource.Result r = source.loadItemsForSet(this, mMediaSet, mediaSetStartIndex,
							mediaSetEndIndex);

					if (!r.wasSuccessful() && mListener != null) {
						mListener.onApiError(r.getErrorMsg());
					}

					// Progress is judged by the data source having advanced mNumItemsLoaded. An
					// unchanged count sends no item callback.
					if (mediaSetStartIndex != mMediaSet.mNumItemsLoaded) {
						if (mListener != null) {
							for (int i = mediaSetStartIndex; i < mediaSetEndIndex; ++i) {
								mListener.onSingleItemLoaded(mMediaSet.getItems().get(i));
							}
							
							// For example, with 10 expected items, the pass that brings the loaded
							// count to 10 reports loading as finished.
							if (mMediaSet.getNumExpectedItems() == mMediaSet.mNumItemsLoaded) {
								mListener.onFeedChanged(this, false, true, mMediaSet.getNumExpectedItems());
								// Cancelling its own future interrupts this thread, so the loop
								// ends at the next interrupt check or sleep once every expected
								// item is in. After a loadReport or shutdown meanwhile, the
								// future is not this task's, and it is left alone.
								synchronized (MediaFeed.this) {
									Future<?> own = mFuture;
									if (own != null && !mNewReportRequested) {
										own.cancel(true);
									}
								}
							} else {
								// Partial progress, with the expected total passed on.
								mListener.onFeedChanged(this, false, false, mMediaSet.getNumExpectedItems());
							}
						}
					}
					
				}
			}
		} // while (true)
	}

	/**
	 * The id current before the latest loadReport. It is null until loadReport has been called
	 * once, since the constructor leaves it unset.
	 */
	public KRNLGuid getLastReportId() {
		return mLastReportId;
	}

}
