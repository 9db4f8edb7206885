/*
 * Named filter-bar entry with one rectangle for its label and one for its filter. The constructor
 * copies the given coordinates into rectangles it owns, so later changes to the arguments do not
 * reach it. The getters, however, return those owned rectangles themselves.
 */
package de.obvitix.cubeware.api.model;

import android.graphics.Rect;

public class FilterBarAction extends ReportItem {
    final Rect mLabelBounds = new Rect();
    final Rect mFilterBounds = new Rect();

    public FilterBarAction(final String name, final Rect labelBounds, final Rect filterBounds) {
        super(name);
        mLabelBounds.set(labelBounds);
        mFilterBounds.set(filterBounds);
    }

    public Rect getFilterBounds() {
        return mFilterBounds;
    }

    public Rect getLabelBounds() {
        return mLabelBounds;
    }
}
