/*
 * Defines the two-method callback that DordarenServerAuth reports its messages through, plus a
 * default implementation that sends info messages to standard output and error messages to
 * standard error.
 */
package com.dordaren.auth;

/**
 * A DordarenAuthLogger receives the messages of a DordarenServerAuth.
 *
 * <p>Implement it and pass it to {@link DordarenServerAuth#setLogger} to route the messages to
 * your own logging.
 * </p>
 */
public interface DordarenAuthLogger {
    /**
     * Log an informational message
     * @param msg The message to log
     */
    void info(String msg);

    /**
     * Log an error message
     * @param msg The message to log
     */
    void error(String msg);

    /**
     * The logger a DordarenServerAuth uses until another one is set
     */
    class DordarenAuthDefaultLogger implements DordarenAuthLogger {
        /**
         * Write an informational message to standard output
         * @param msg The message to log
         */
        @Override
        public void info(String msg) {
            // Each call writes at once with no filtering or prefix; a null message prints as the
            // text null.
            System.out.println(msg);
        }

        /**
         * Write an error message to standard error
         * @param msg The message to log
         */
        @Override
        public void error(String msg) {
            // println adds a line separator, so a message that already ends in a newline, such as
            // the server's error body, prints followed by a blank line.
            System.err.println(msg);
        }
    }
}
