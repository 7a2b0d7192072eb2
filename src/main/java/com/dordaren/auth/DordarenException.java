package com.dordaren.auth;

/**
 * A DordarenException is thrown when a DordarenServerAuth cannot be created or used.
 */
@SuppressWarnings("serial")
public class DordarenException extends Exception {
    /**
     * Create a new DordarenException with an accompanying message and root cause
     * @param msg A complete message describing the exception
     * @param cause The root cause (exception) of this exception
     */
    public DordarenException(String msg, Throwable cause) {
        // The cause is kept so callers can reach the underlying library exception behind the
        // message.
        super(msg, cause);
    }

    /**
     * Create a new DordarenException with an accompanying message
     * @param msg A complete message describing the exception
     */
    public DordarenException(String msg) {
        super(msg);
    }
}
