/*
 * Stand-in for the BI server, used for running and testing the app on this machine (see BiServer).
 * This file computes what a report shows from its data set and the session's filter selection.
 */
package biserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A report's records as the session sees them: its uncommitted values and only the records that
 * pass the filter selection.
 */
final class ReportView {
	final Session mSession;
	final BiData.ReportDef mReport;
	final Double[] mValues;
	/** Indices of the records that pass the filters, in data order. */
	final List<Integer> mRecords = new ArrayList<Integer>();

	ReportView(Session session, BiData.ReportDef report) {
		mSession = session;
		mReport = report;
		mValues = session.values(report.mDataset);
		List<Map<String, String>> records = report.mDataset.mRecords;
		for (int i = 0; i < records.size(); i++) {
			boolean passes = true;
			for (BiData.FilterDef f : report.mFilters) {
				if (!f.mUserInput && !matches(f.mLevels, selection(f), records.get(i)))
					passes = false;
			}
			if (passes)
				mRecords.add(i);
		}
		// a minimum drops the members whose total stays below it
		for (BiData.FilterDef f : report.mFilters) {
			if (f.mUserInput && f.mMinimumOf != null && !selection(f).isEmpty()) {
				final double min = Double.parseDouble(selection(f).get(0));
				final String dim = f.mMinimumOf;
				final Map<String, Double> totals = new HashMap<String, Double>();
				for (int i : mRecords) {
					Double v = mValues[i];
					totals.merge(records.get(i).get(dim), v == null ? 0 : v, Double::sum);
				}
				mRecords.removeIf(i -> totals.get(records.get(i).get(dim)) < min);
			}
		}
	}

	Map<String, String> record(int index) {
		return mReport.mDataset.mRecords.get(index);
	}

	List<String> selection(BiData.FilterDef filter) {
		return mSession.selection(mReport, filter);
	}

	/** True when nothing is selected or a selected value is the record's path at its depth. */
	static boolean matches(List<String> levels, List<String> selection, Map<String, String> record) {
		if (selection.isEmpty())
			return true;
		for (String value : selection) {
			int depth = depth(value);
			if (depth < levels.size() && path(levels, record, depth).equals(value))
				return true;
		}
		return false;
	}

	/** The dotted value of a record down to the given depth, e.g. "2024.Q1" for depth 1. */
	static String path(List<String> levels, Map<String, String> record, int depth) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i <= depth; i++) {
			if (i > 0)
				sb.append('.');
			sb.append(record.get(levels.get(i)));
		}
		return sb.toString();
	}

	static int depth(String value) {
		return value.length() - value.replace(".", "").length();
	}

	/** The display text of a dotted value, innermost first: "2024.Q1" gives "Q1 2024". */
	static String describe(String value) {
		String[] parts = value.split("\\.");
		StringBuilder sb = new StringBuilder();
		for (int i = parts.length - 1; i >= 0; i--) {
			if (sb.length() > 0)
				sb.append(' ');
			sb.append(parts[i]);
		}
		return sb.toString();
	}

	/**
	 * The values of a filter one level below parent (the top level for null or ""), taken from all
	 * records of the data set in data order.
	 */
	List<String> values(BiData.FilterDef filter, String parent) {
		List<String> result = new ArrayList<String>();
		int depth = parent == null || parent.isEmpty() ? 0 : depth(parent) + 1;
		if (filter.mUserInput || depth >= filter.mLevels.size())
			return result;
		LinkedHashSet<String> values = new LinkedHashSet<String>();
		for (Map<String, String> record : mReport.mDataset.mRecords) {
			if (depth == 0 || path(filter.mLevels, record, depth - 1).equals(parent))
				values.add(path(filter.mLevels, record, depth));
		}
		result.addAll(values);
		return result;
	}

	/** The selection as text: "All" when nothing is selected. */
	String selectionText(BiData.FilterDef filter) {
		List<String> selection = selection(filter);
		if (selection.isEmpty())
			return "All";
		StringBuilder sb = new StringBuilder();
		for (String value : selection) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(describe(value));
		}
		return sb.toString();
	}

	/** Sum of the records' values; null when none of them has one. */
	Double sum(Collection<Integer> records) {
		Double sum = null;
		for (int i : records) {
			if (mValues[i] != null)
				sum = (sum == null ? 0 : sum) + mValues[i];
		}
		return sum;
	}

	/** Totals of the filtered records grouped by the given dimensions, labelled like describe. */
	LinkedHashMap<String, Double> groups(List<String> by) {
		LinkedHashMap<String, List<Integer>> members = new LinkedHashMap<String, List<Integer>>();
		for (int i : mRecords)
			members.computeIfAbsent(describe(path(by, record(i), by.size() - 1)), k -> new ArrayList<Integer>()).add(i);
		LinkedHashMap<String, Double> result = new LinkedHashMap<String, Double>();
		for (Map.Entry<String, List<Integer>> e : members.entrySet()) {
			Double v = sum(e.getValue());
			result.put(e.getKey(), v == null ? 0 : v);
		}
		return result;
	}

	TableModel table(BiData.ComponentDef def) {
		return new TableModel(this, def, mSession.table(def.mId));
	}

	/** A value as the tables and the PDFs show it: whole numbers plain, others with one decimal. */
	static String format(Double value) {
		if (value == null)
			return "";
		if (value == Math.rint(value))
			return String.format(Locale.US, "%.0f", value);
		return String.format(Locale.US, "%.1f", value);
	}

	static String capitalize(String text) {
		return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
	}

	/**
	 * The records and headers of a table: both axes list slots, a slot being a member of the
	 * axis' outer dimension and, when that member is expanded, one of its inner members.
	 */
	static final class TableModel {
		static final String TOTAL = "Total";

		final ReportView mView;
		final BiData.ComponentDef mDef;
		final Session.TableState mState;
		final List<String> mRowDims;
		final List<String> mColDims;
		/** {outer member, inner member or null for the member's total} */
		final List<String[]> mRowSlots;
		final List<String[]> mColSlots;
		/** Outer dimensions whose axis shows only the member drilled into. */
		final Set<String> mDrilledDims = new HashSet<String>();

		TableModel(ReportView view, BiData.ComponentDef def, Session.TableState state) {
			mView = view;
			mDef = def;
			mState = state;
			mRowDims = state.mTransposed ? def.mCols : def.mRows;
			mColDims = state.mTransposed ? def.mRows : def.mCols;
			mRowSlots = slots(mRowDims);
			mColSlots = slots(mColDims);
		}

		private List<String[]> slots(List<String> dims) {
			LinkedHashMap<String, LinkedHashSet<String>> members = new LinkedHashMap<String, LinkedHashSet<String>>();
			for (int i : mView.mRecords) {
				Map<String, String> record = mView.record(i);
				LinkedHashSet<String> inner = members.computeIfAbsent(record.get(dims.get(0)),
						k -> new LinkedHashSet<String>());
				if (dims.size() > 1)
					inner.add(record.get(dims.get(1)));
			}
			String drilled = mState.mDrilled.get(dims.get(0));
			if (!members.containsKey(drilled))
				drilled = null;
			else
				mDrilledDims.add(dims.get(0));
			List<String[]> slots = new ArrayList<String[]>();
			for (Map.Entry<String, LinkedHashSet<String>> e : members.entrySet()) {
				String outer = e.getKey();
				if (drilled != null && !drilled.equals(outer))
					continue;
				if (dims.size() > 1 && (drilled != null || isExpanded(dims.get(0), outer))) {
					for (String inner : e.getValue())
						slots.add(new String[] { outer, inner });
				} else {
					slots.add(new String[] { outer, null });
				}
			}
			return slots;
		}

		boolean isExpanded(String dim, String member) {
			return mDef.mExpand.contains(dim) != mState.mToggled.contains(dim + "=" + member);
		}

		/** Rows and columns drawn; an axis without members keeps one empty line. */
		int rowCount() {
			return Math.max(1, mRowSlots.size());
		}

		int colCount() {
			return Math.max(1, mColSlots.size());
		}

		/** The records of a data cell, or null when there is no such cell. */
		List<Integer> cellRecords(int row, int col) {
			if (row < 0 || col < 0 || row >= mRowSlots.size() || col >= mColSlots.size())
				return null;
			String[] r = mRowSlots.get(row);
			String[] c = mColSlots.get(col);
			List<Integer> result = new ArrayList<Integer>();
			for (int i : mView.mRecords) {
				Map<String, String> record = mView.record(i);
				if (inSlot(r, mRowDims, record) && inSlot(c, mColDims, record))
					result.add(i);
			}
			return result;
		}

		private static boolean inSlot(String[] slot, List<String> dims, Map<String, String> record) {
			return slot[0].equals(record.get(dims.get(0)))
					&& (slot[1] == null || slot[1].equals(record.get(dims.get(1))));
		}

		/** The text of a header cell; depth 0 is the outer dimension. */
		static String headerLabel(List<String[]> slots, List<String> dims, int index, int depth) {
			if (index < 0 || index >= slots.size() || depth < 0 || depth >= dims.size())
				return "";
			String[] slot = slots.get(index);
			if (depth == 0)
				return slot[0];
			return slot[1] != null ? slot[1] : TOTAL;
		}

		/** All header texts of a slot, e.g. "North / Bikes". */
		static String slotLabel(List<String[]> slots, List<String> dims, int index) {
			StringBuilder sb = new StringBuilder();
			for (int depth = 0; depth < dims.size(); depth++) {
				if (depth > 0)
					sb.append(" / ");
				sb.append(headerLabel(slots, dims, index, depth));
			}
			return sb.toString();
		}

		String rowLabel(int row) {
			return slotLabel(mRowSlots, mRowDims, row);
		}

		String colLabel(int col) {
			return slotLabel(mColSlots, mColDims, col);
		}

		/** Widths of the row header columns, then of the data columns, in pixels. */
		int[] columnWidths(int headerWidth, int dataWidth) {
			int[] widths = new int[mRowDims.size() + colCount()];
			for (int i = 0; i < widths.length; i++)
				widths[i] = i < mRowDims.size() ? headerWidth : dataWidth;
			return widths;
		}

		/** Heights of the column header rows, then of the data rows, in pixels. */
		int[] rowHeights(int height) {
			int[] heights = new int[mColDims.size() + rowCount()];
			for (int i = 0; i < heights.length; i++)
				heights[i] = height;
			return heights;
		}
	}
}
