/*
 * Builds the checkboxes of a selection bar: one ReportCheckBox for each value pair of each action,
 * using the bar's font settings and pressed if the pair is already selected. All checkboxes of all
 * actions go into one list, which each checkbox reaches through getContainer to count and release
 * the others.
 */
package de.obvitix.cubeware;

import android.graphics.Rect;

import de.obvitix.cubeware.api.model.Filter;
import de.obvitix.cubeware.api.model.SelectionBar;
import de.obvitix.cubeware.api.model.SelectionBarAction;

import java.util.ArrayList;
import java.util.List;

public class ReportSelectionBar {
	private final List<ReportCheckBox> mButtonList = new ArrayList<ReportCheckBox>();

	public ReportSelectionBar(final SelectionBar selectionBar) {
		for (final SelectionBarAction action : selectionBar.getActions()) {
			for (int i = 0; i < action.getValuePairs().size(); i++) {
				final Filter.FilterValuePair pair = action.getValuePairs().get(i);
				Rect boundsToUse;
				if (i == 0) {
					// The first value uses the action's own bounds unchanged.
					boundsToUse = action.getBounds();
				} else {
					// further values are laid out side by side to the right of the first
					final int left = action.getBounds().left + action.getBounds().width() * i;
					final int right = left + action.getBounds().width();
					final int top = action.getBounds().top;
					final int bottom = action.getBounds().bottom;
					boundsToUse = new Rect(left, top, right, bottom);
				}
				final ReportCheckBox button = new ReportCheckBox(boundsToUse, pair,
						selectionBar.getFontSize(), selectionBar.isBold(),
						selectionBar.isItalic(), this);
				// The initial pressed state mirrors the model's selection.
				if (pair.isSelected()) {
					button.setPressed(true);
				}
				mButtonList.add(button);
			}
		}
	}

	/**
	 * Returns the live list, which the checkboxes walk in their hitTest.
	 */
	public List<ReportCheckBox> getButtons() {
		return mButtonList;
	}

}
