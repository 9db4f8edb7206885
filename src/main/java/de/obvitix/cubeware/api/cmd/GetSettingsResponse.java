/*
 * Settings result with the global and personal startup values as strings; the constructor accepts
 * either one unchecked, including null.
 */
package de.obvitix.cubeware.api.cmd;

public class GetSettingsResponse extends ApiResult {
	private final String mStartupGlobal;
	private final String mStartupPersonal;

	public GetSettingsResponse(final String startGlob, final String startPers) {
		super();

		mStartupGlobal = startGlob;
		mStartupPersonal = startPers;

	}

	public String getStartupGlobal() {
		return mStartupGlobal;
	}

	public String getStartupPersonal() {
		return mStartupPersonal;
	}

}
