/*
 * Browses navigator objects level by level: clicking a folder loads its children by id through the
 * API, and the result is pushed as a new level under that folder, while any other object type goes
 * to the listener as a leaf.
 */
package de.obvitix.util;

import android.content.Context;
import android.view.View;

import de.obvitix.cubeware.api.CubeWareApi;
import de.obvitix.cubeware.api.cmd.ApiResult;
import de.obvitix.cubeware.api.cmd.GetNavigatorObjectsCmd;
import de.obvitix.cubeware.api.cmd.GetNavigatorObjectsResult;
import de.obvitix.cubeware.api.model.NavigatorObject;
import de.obvitix.cubeware.api.model.ObjectType;

public class NavAdapter extends BaseCubewareAdapter<NavigatorObject> {

	public NavAdapter(
			Context context,
			CubeWareApi api,
			BaseCubewareAdapter.ObjectList<NavigatorObject> rootObjects,
			int layoutId,
			BaseCubewareAdapter.ViewBinder<NavigatorObject> binder,
			BaseCubewareAdapter.ListEventListener<NavigatorObject> changeListener) {
		super(context, api, rootObjects, layoutId, binder, changeListener);
	}

	@Override
	protected ObjectList<NavigatorObject> makeObjectList(ApiResult r,
			NavigatorObject parent) {
		// The cast expects the answer to the GetNavigatorObjectsCmd built by makeApiCmd.
		GetNavigatorObjectsResult result = (GetNavigatorObjectsResult) r;
		return new ObjectList<NavigatorObject>(
				result.getNavObjects(), parent);
	}

	@Override
	protected CubeWareApi.ApiCmd makeApiCmd(NavigatorObject parent) {
		return new GetNavigatorObjectsCmd(parent.getId());
	}

	public void onClick(View view) {
		// The tag is the object set in getView, so the click must come from the row view itself; a
		// view without that tag fails here.
		NavigatorObject nav = (NavigatorObject) view.getTag();
		if (nav.getObjectType().equals(ObjectType.FOLDER)) {
			mListEventListener.beforeContentChange();
			makeApiCall(nav);
		} else {
			mListEventListener.onLeafItemClicked(nav);
		}
	}
}
