/*
 * Checked exception type with the plain, message and message-with-cause constructors of Exception.
 */
package com.velvovik.library.exception;

public class LimitException extends Exception {

    public LimitException() {
        super();
    }

    public LimitException(String message) {
        super(message);
    }

    public LimitException(String message, Throwable cause) {
        super(message, cause);
    }
}
