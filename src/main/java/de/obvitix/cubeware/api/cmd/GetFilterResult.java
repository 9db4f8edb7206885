/*
 * Successful filter lookup wrapping one Filter; it is built without an ErrorResponse.
 */
package de.obvitix.cubeware.api.cmd;

import de.obvitix.cubeware.api.model.Filter;

public class GetFilterResult extends ApiResult {
	private final Filter mFilter;

	public GetFilterResult(Filter filter) {
		super();
		mFilter = filter;
	}

	public Filter getFilter() {
		return mFilter;
	}
}
