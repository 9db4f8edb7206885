/*
 * Successful report result wrapping one Report, built through the no-error constructor.
 */
package de.obvitix.cubeware.api.cmd;

import de.obvitix.cubeware.api.model.Report;

public class GetReportResult extends ApiResult {
	private final Report mReport;

	public GetReportResult(Report report) {
		super();
		mReport = report;
	}

	public Report getReport() {
		return mReport;
	}
	
}
