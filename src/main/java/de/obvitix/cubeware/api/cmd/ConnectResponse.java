/*
 * Result holding the navigator objects of a connection; the list reference is kept as passed, so
 * changes made by the caller show here.
 */
package de.obvitix.cubeware.api.cmd;

import de.obvitix.cubeware.api.model.NavigatorObject;

import java.util.List;

public class ConnectResponse extends ApiResult {
	private final List<NavigatorObject> mNavObjects;

	public ConnectResponse(List<NavigatorObject> navObjects) {
		super();
		mNavObjects = navObjects;
	}

	public List<NavigatorObject> getNavObjects() {
		return mNavObjects;
	}
}
