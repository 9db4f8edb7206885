/*
 * Component that groups the FilterBarAction entries of a filter bar, each pairing a label area
 * with a filter area. Only the references to the actions are copied; the action objects themselves
 * are shared.
 */
package de.obvitix.cubeware.api.model;

import java.util.ArrayList;
import java.util.List;

public class Filterbar extends Component {

    private final List<FilterBarAction> mFilterActions = new ArrayList<FilterBarAction>();

    /**
     * The list is copied, and the getter returns the live copy.
     */
    public Filterbar(String name, int fontSize, boolean isItalic, boolean isBold, List<FilterBarAction> filterActions) {
        super(name, fontSize, isItalic, isBold);
        mFilterActions.addAll(filterActions);
    }

    public List<FilterBarAction> getFilterActions() {
        return mFilterActions;
    }

}
