package org.caltetec.android;

/**
 * A call that failed on its way: the request could not be sent, or the response could not be
 * read. The message is shown to the user.
 */
public class XMLRPCException extends Exception {

    private static final long serialVersionUID = -4541916452464581371L;

    public XMLRPCException(String message) {
        super(message);
    }

    /**
     * The message is the cause's class and message, for example
     * "java.net.ConnectException: Connection refused".
     */
    public XMLRPCException(Exception cause) {
        super(cause);
    }
}
