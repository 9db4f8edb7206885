/*
 * Report reply for table events that adds a lookup of a report action by guid. The lookup
 * delegates to the report from getReport(), which returns null when no action matches.
 */
package de.obvitix.cubeware.api.cmd;

import de.obvitix.cubeware.api.model.KRNLGuid;
import de.obvitix.cubeware.api.model.Report;
import de.obvitix.cubeware.api.model.ReportAction;

public class TableEventResult extends GetReportResult {

    public TableEventResult(Report report) {
        super(report);
    }
        
    public ReportAction getActionByID(KRNLGuid id) {
    	return getReport().getActionByID(id);
    }
}
