/*
 * Component holding a report's action buttons. The constructor copies the action references into
 * its own list, and getActions returns that same list, so changes made through it affect the bar.
 */
package de.obvitix.cubeware.api.model;

import java.util.ArrayList;
import java.util.List;

public class ActionBar extends Component {

    private final List<ReportAction> mActions = new ArrayList<ReportAction>();
	
    public ActionBar(String name, int fontSize, boolean isItalic, boolean isBold, List<ReportAction> actions) {
        super(name, fontSize, isItalic, isBold);
        mActions.addAll(actions);
    }

    public List<ReportAction> getActions() {
        return mActions;
    }

}
