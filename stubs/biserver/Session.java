/*
 * Stand-in for the BI server, used for running and testing the app on this machine (see BiServer).
 * This file holds the state of one client session.
 */
package biserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the server remembers for a session: the login, the environment, the report shown with the
 * picture settings it was asked for, the filter selections and table states per report, and the
 * uncommitted writes of an open transaction.
 */
final class Session {

	/** View state of one table. */
	static final class TableState {
		boolean mTransposed;
		/** "dimension=member" of the members whose expansion differs from the table's default. */
		final Set<String> mToggled = new HashSet<String>();
		/** Dimension to the member drilled into. */
		final Map<String, String> mDrilled = new HashMap<String, String>();
		/** How a value written to a total is spread: "equal" or "proportional". */
		String mSplashing = "equal";
	}

	final String mId;
	long mLastUsed;
	BiData.User mUser;
	BiData.Environment mEnvironment;
	BiData.Language mLanguage;
	BiData.ReportDef mReport;
	String mQuality = "medium";
	String mOrientation = "landscape";
	String mContrast = "contrastmode=0";

	/** Report id to filter name to selected values. */
	private final Map<String, Map<String, List<String>>> mSelections = new HashMap<String, Map<String, List<String>>>();
	private final Map<String, TableState> mTables = new HashMap<String, TableState>();
	/** Data set id to its values with the uncommitted writes. */
	final Map<String, Double[]> mPending = new HashMap<String, Double[]>();

	Session(String id) {
		mId = id;
	}

	/** The selected values of a filter, starting with the filter's default selection. */
	List<String> selection(BiData.ReportDef report, BiData.FilterDef filter) {
		Map<String, List<String>> byName = mSelections.get(report.mId);
		if (byName == null) {
			byName = new HashMap<String, List<String>>();
			mSelections.put(report.mId, byName);
		}
		List<String> values = byName.get(filter.mName);
		if (values == null) {
			values = new ArrayList<String>(filter.mDefaults);
			byName.put(filter.mName, values);
		}
		return values;
	}

	TableState table(String id) {
		TableState state = mTables.get(id);
		if (state == null) {
			state = new TableState();
			mTables.put(id, state);
		}
		return state;
	}

	/** The values the session sees: its uncommitted ones while a transaction is open. */
	Double[] values(BiData.Dataset dataset) {
		Double[] pending = mPending.get(dataset.mId);
		return pending != null ? pending : dataset.mValues;
	}

	/** The values to write to; the first write opens the transaction. */
	Double[] valuesForWrite(BiData.Dataset dataset) {
		Double[] pending = mPending.get(dataset.mId);
		if (pending == null) {
			pending = dataset.mValues.clone();
			mPending.put(dataset.mId, pending);
		}
		return pending;
	}
}
