/*
 * Lets the user browse filters and their value pairs: clicking a filter shows its value pairs
 * straight from the model, clicking a value pair either reports it as a leaf or loads its children
 * through the API. mLastFilter remembers the filter opened last so refresh can rebuild its pairs;
 * clicking a value pair clears it. Leaf detection compares the depth of the level stack with the
 * filter's maximum level.
 */
package de.obvitix.util;

import android.content.Context;
import android.view.View;

import de.obvitix.cubeware.api.CubeWareApi;
import de.obvitix.cubeware.api.cmd.ApiResult;
import de.obvitix.cubeware.api.cmd.GetFilterCmd;
import de.obvitix.cubeware.api.cmd.GetFilterResult;
import de.obvitix.cubeware.api.model.Filter;

import java.util.List;

public class FilterAdapter extends
		BaseCubewareAdapter<FilterWrapper> {

	private Filter mLastFilter;

	public FilterAdapter(
			Context context,
			CubeWareApi api,
			BaseCubewareAdapter.ObjectList<FilterWrapper> rootObjects,
			int layoutId,
			BaseCubewareAdapter.ViewBinder<FilterWrapper> binder,
			ListEventListener<FilterWrapper> changeListener) {
		super(context, api, rootObjects, layoutId, binder, changeListener);
	}

	public void onClick(View v) {

		// the wrapper is tagged on the parent view; fall back to the clicked
		// view itself
		FilterWrapper wrapper = (FilterWrapper) ((View) v.getParent()).getTag();
		if (wrapper == null) {
			wrapper = (FilterWrapper) v.getTag();
		}

		// The pairs are already in the model, so no API call is made; the parent is a freshly
		// created wrapper, so drillDown's identity check never matches it and the pairs are pushed
		// as a new level.
		if (wrapper.isFilter()) {
			Filter filter = wrapper.getFilter();
			mLastFilter = filter;
			List<FilterWrapper> list = FilterWrapper.fromPairList(filter
					.getValuePairs());

			BaseCubewareAdapter.ObjectList<FilterWrapper> valuePairs = new BaseCubewareAdapter.ObjectList<FilterWrapper>(
					list, new FilterWrapper(filter));
			mListEventListener.beforeContentChange();
			drillDown(valuePairs);

		} else if (wrapper.isFilterValuePair()) {
			mLastFilter = null;

			boolean isLeafItem = isLeafItem(wrapper);

			if (isLeafItem) {
				mListEventListener.onLeafItemClicked(wrapper);
			} else {
				mListEventListener.beforeContentChange();
				makeApiCall(wrapper);
			}
		}
	}

	public boolean isLeafItem(FilterWrapper wrapper) {
		boolean isLeafItem = false;

		if (wrapper.isFilterValuePair()) {
			Filter.FilterValuePair pair = wrapper.getPair();

			int maxLevelOfValuePair = pair.getParent().getMaxLevel();
			// Example: with maxLevel 2 and 4 levels on the stack, 3 > 2 makes it a leaf; with 3
			// levels, 2 > 2 is false and its children are loaded instead.
			int currentLevel = mObjectStack.size();

			// the first level is the root level
			// every next level indicates that we went one level deeper in the
			// tree
			// a leaf item has got no children anymore so prepare view as leaf
			// item
			if (currentLevel - 1 > maxLevelOfValuePair) {
				isLeafItem = true;
			} else {
				isLeafItem = false;
			}
		}

		return isLeafItem;
	}

	/**
	 * Works only right after a filter was opened by a click; before any click, or after a value
	 * pair was clicked, it throws IllegalAccessError. The pairs are rebuilt from the cached
	 * filter, not fetched again.
	 */
	public void refresh() {
		if (mLastFilter == null) {
			throw new IllegalAccessError("filters cannot be refreshed");
		}
		List<FilterWrapper> list = FilterWrapper.fromPairList(mLastFilter
				.getValuePairs());

		BaseCubewareAdapter.ObjectList<FilterWrapper> valuePairs = new BaseCubewareAdapter.ObjectList<FilterWrapper>(
				list, new FilterWrapper(mLastFilter));
		mListEventListener.beforeContentChange();
		drillDown(valuePairs);
	}

	/**
	 * The cast expects the answer to the GetFilterCmd built by makeApiCmd; the new level is filed
	 * under the clicked value-pair wrapper.
	 */
	@Override
	protected ObjectList<FilterWrapper> makeObjectList(ApiResult r,
			FilterWrapper parent) {
		GetFilterResult filterResult = (GetFilterResult) r;

		Filter filter = filterResult.getFilter();

		List<FilterWrapper> list = FilterWrapper.fromPairList(filter
				.getValuePairs());

		return new BaseCubewareAdapter.ObjectList<FilterWrapper>(
				list, parent);
	}

	@Override
	public boolean goBack() {
		return super.goBack();
	}

	/**
	 * Only value-pair wrappers are accepted; the request names the pair's filter by identifier and
	 * name together with the pair's value.
	 */
	protected CubeWareApi.ApiCmd makeApiCmd(FilterWrapper parent) {
		if (parent.isFilter()) {
			throw new IllegalAccessError(
					"need valuepair to load filtervalues");
		}

		Filter.FilterValuePair pair = parent.getPair();
		String filterId = pair.getParent().getIdentifier();
		String name = pair.getParent().getName();
		String value = pair.getValue();

		return new GetFilterCmd(filterId, name, value);
	}
}
