/*
 * Base of every command result: a result carries an optional ErrorResponse, and isError is true
 * exactly when one was given.
 */
package de.obvitix.cubeware.api.cmd;

import org.caltetec.android.ErrorResponse;

public abstract class ApiResult {
	private ErrorResponse mErrorResponse;

	public ApiResult() {
		super();
	}
	
	public ApiResult(ErrorResponse error) {
		mErrorResponse = error;
	}

	public ErrorResponse getErrorResponse() {
		return mErrorResponse;
	}

	public boolean isError() {
		return mErrorResponse != null;
	}
}
