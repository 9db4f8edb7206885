/*
 * Component that holds a selection bar's entries. The constructor copies the entry references into
 * a list the bar owns, and getActions returns that same list.
 */
package de.obvitix.cubeware.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Eine Selectionbar eines Berichts mit ihren Auswahlelementen.
 */

public class SelectionBar extends Component {

    private final List<SelectionBarAction> mActions = new ArrayList<SelectionBarAction>();

    public SelectionBar(String name, int fontSize, boolean isItalic, boolean isBold, List<SelectionBarAction> actions) {
        super(name, fontSize, isItalic, isBold);
        mActions.addAll(actions);
    }

    public List<SelectionBarAction> getActions() {
        return mActions;
    }
}
