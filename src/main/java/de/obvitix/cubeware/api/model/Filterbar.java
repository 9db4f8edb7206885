package de.obvitix.cubeware.api.model;

import java.util.ArrayList;
import java.util.List;

public class Filterbar extends Component {

    private final List<FilterBarAction> mFilterActions = new ArrayList<FilterBarAction>();

    /**
     * Despite the parameter name, the list holds filter bar actions. It is copied, and the getter
     * returns the live copy.
     */
    public Filterbar(String name, int fontSize, boolean isItalic, boolean isBold, List<FilterBarAction> filters) {
        super(name, fontSize, isItalic, isBold);
        mFilterActions.addAll(filters);
    }

    public List<FilterBarAction> getFilterActions() {
        return mFilterActions;
    }

}
