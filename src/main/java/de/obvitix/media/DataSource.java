package de.obvitix.media;

import de.obvitix.cubeware.api.model.Filter;
import de.obvitix.cubeware.api.model.KRNLGuid;
import de.obvitix.cubeware.api.model.Report;

import java.util.Map;

/**
 * Source of the media sets and items a MediaFeed loads.
 */
public interface DataSource {

	/**
	 * Why a report is loaded. The items stay while the same report is shown again, so the old
	 * images show until they are replaced; another report starts with an empty set.
	 */
	public enum ReasonForLoading {
		OPEN(false), REOPEN(true), FILTER(true), REPORT_ACTION(false), CONFIG_CHANGE(true), TABLE_EVENT(true);

		private final boolean mKeepItems;

		private ReasonForLoading(boolean keepItems) {
			mKeepItems = keepItems;
		}

		public boolean keepItems() {
			return mKeepItems;
		}
	}

	/**
	 * Outcome of a load: successful, or failed with the message to show.
	 */
	public static class Result {

		private final String mErrorMsg;
		private final boolean mSuccessful;

		public Result() {
			mErrorMsg = null;
			mSuccessful = true;
		}

		public Result(String errorMsg) {
			mErrorMsg = errorMsg;
			mSuccessful = false;
		}

		public boolean wasSuccessful() {
			return mSuccessful;
		}

		public String getErrorMsg() {
			return mErrorMsg;
		}
	}

	Result loadMediaSets(MediaFeed feed, KRNLGuid reportId, Map<String, Filter> filters, ReasonForLoading reason);

	void setReport(MediaFeed feed, KRNLGuid reportId, Report report);

	Result loadItemsForSet(MediaFeed feed, MediaSet parentSet, int startIndex, int endIndex);

	void shutdown();
}
