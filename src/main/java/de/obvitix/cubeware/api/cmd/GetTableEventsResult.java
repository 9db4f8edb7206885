/*
 * Holds table events in a list that starts empty; no constructor fills it, so entries arrive only
 * through the live list that getTableEvents returns.
 */
package de.obvitix.cubeware.api.cmd;

import de.obvitix.cubeware.api.model.TableEvent;

import java.util.ArrayList;
import java.util.List;

public class GetTableEventsResult extends ApiResult {
	private final List<TableEvent> mTableEvents = new ArrayList<TableEvent>();

	@Override
	public String toString() {
		return super.toString() + "(GetTableEventsResult) " + mTableEvents;
	}

	public List<TableEvent> getTableEvents() {
		return mTableEvents;
	}
}
