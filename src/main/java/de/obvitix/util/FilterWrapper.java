/*
 * Holds either a filter or one of its value pairs so both can sit in one adapter list. Each
 * constructor sets one field and nulls the other, and isFilter and isFilterValuePair tell which
 * kind it is; passing null to a constructor leaves both false.
 */
package de.obvitix.util;

import de.obvitix.cubeware.api.model.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilterWrapper {

	public static List<FilterWrapper> fromPairList(
			List<Filter.FilterValuePair> source) {
		List<FilterWrapper> result = new ArrayList<FilterWrapper>(source.size());
		for (Filter.FilterValuePair p : source) {
			result.add(new FilterWrapper(p));
		}
		return result;
	}

	/**
	 * Keys are ignored; the order follows the map's values iteration.
	 */
	public static List<FilterWrapper> fromFilterMap(Map<String, Filter> source) {
		List<FilterWrapper> result = new ArrayList<FilterWrapper>(source
				.keySet().size());
		for (Filter p : source.values()) {
			result.add(new FilterWrapper(p));
		}
		return result;
	}

	private final Filter.FilterValuePair mPair;

	private final Filter mFilter;

	public FilterWrapper(Filter.FilterValuePair source) {
		mPair = source;
		mFilter = null;
	}

	public FilterWrapper(Filter source) {
		mFilter = source;
		mPair = null;
	}

	public Filter getFilter() {
		return mFilter;
	}

	public Filter.FilterValuePair getPair() {
		return mPair;
	}

	public boolean isFilter() {
		return mFilter != null;
	}

	public boolean isFilterValuePair() {
		return mPair != null;
	}

}
