/*
 * Successful result with the navigator objects of a folder; the list reference is kept as passed,
 * so it is shared with the caller.
 */
package de.obvitix.cubeware.api.cmd;

import de.obvitix.cubeware.api.model.NavigatorObject;

import java.util.List;

public class GetNavigatorObjectsResult extends ApiResult {
	private final List<NavigatorObject> mNavObjects;

	public GetNavigatorObjectsResult(final List<NavigatorObject> navObjects) {
		super();

		mNavObjects = navObjects;
	}

	public List<NavigatorObject> getNavObjects() {
		return mNavObjects;
	}
}
