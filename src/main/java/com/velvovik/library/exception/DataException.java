/*
 * Checked exception type with Exception's no-argument, message and message-with-cause
 * constructors.
 */
package com.velvovik.library.exception;

public class DataException extends Exception {

    public DataException() {
        super();
    }

    public DataException(String message) {
        super(message);
    }

    public DataException(String message, Throwable cause) {
        super(message, cause);
    }
}
