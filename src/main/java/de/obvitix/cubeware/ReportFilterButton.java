/*
 * A report button that stands for a filter: its label is the filter caption, with font size 0,
 * plain style and no target id, URL or close value. It keeps the filter's name and object for
 * later lookups.
 */
package de.obvitix.cubeware;

import android.graphics.Rect;

import de.obvitix.cubeware.api.model.Filter;

public class ReportFilterButton extends ReportButton {
    private final String mFilterName;
    private final Filter mFilter;

    public ReportFilterButton(final Rect bounds, final String filterName,
                              final String filterCaption, final Filter filter) {
        super(bounds, filterCaption, 0, false, false, null, null, null);
        mFilterName = filterName;
        mFilter = filter;
    }

    public boolean isUserInput() {
        // Passes on the filter's own choice of whether it wants a user input popup.
        return mFilter.showUserInputPopup();
    }

    public Filter getFilter() {
        return mFilter;
    }

    public String getFilterName() {
        return mFilterName;
    }
}
