/*
 * Holds an error code and its description, plus a flag that marks session errors, which is false
 * until set. toString returns only the description.
 */
package org.caltetec.android;

public class ErrorResponse {
    private final String mError;
    private final String mDescription;
    private boolean mIsSessionError = false;

    public ErrorResponse(String error, String description) {
        this.mError = error;
        this.mDescription = description;
    }

    public void setIsSessionError(boolean isSessionError) {
        this.mIsSessionError = isSessionError;
    }

    public boolean isSessionError() {
        return mIsSessionError;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getError() {
        return mError;
    }

    public String toString() {
        return mDescription;
    }
}
