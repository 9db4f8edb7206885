package org.caltetec.android;

/**
 * The server answered the call with a fault. The message is the fault's description.
 */
public class XMLRPCFault extends XMLRPCException {

    private static final long serialVersionUID = 2783523719226437426L;

    private final ErrorResponse mErrorResponse;

    public XMLRPCFault(ErrorResponse errorResponse) {
        super(errorResponse.getDescription());
        this.mErrorResponse = errorResponse;
    }

    public ErrorResponse getErrorResponse() {
        return mErrorResponse;
    }
}
