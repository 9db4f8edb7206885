/*
 * Result carrying a report PDF as the Base64 string the server sent.
 */
package de.obvitix.cubeware.api.cmd;

public class GetReportPDFResult extends ApiResult {
	private String mBase64;
	
	public GetReportPDFResult(String base64) {
		super();
		mBase64 = base64;
	}

	public String getBase64() {
		return mBase64;
	}
}
