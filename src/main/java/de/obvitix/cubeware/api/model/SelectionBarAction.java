/*
 * Filter that also has its own bounds rectangle on a selection bar. It is built through Filter's
 * shorter constructor, so its caption is null and user input is off. The bounds are copied into a
 * rectangle the entry owns.
 */
package de.obvitix.cubeware.api.model;

import android.graphics.Rect;

import java.util.List;

/**
 * Ein Auswahlelement einer Selectionbar, ein Filter mit eigener Begrenzung.
 */

public class SelectionBarAction extends Filter {

    private final Rect mBounds = new Rect();

    public SelectionBarAction(final String name, final boolean isMultiSelect, final String identifier,
                              final List<FilterValuePair> valuePairs,
                              final List<FilterValuePair> selectedValuePairs, final Rect bounds, ObjectType type) {
        // The maximum level is fixed at 0 for selection bar entries.
        super(name, isMultiSelect, 0, identifier, valuePairs, selectedValuePairs, type);
        mBounds.set(bounds);
    }

    public Rect getBounds() {
        return mBounds;
    }

}
