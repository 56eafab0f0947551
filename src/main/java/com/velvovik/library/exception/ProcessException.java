/*
 * Checked exception type whose constructors only pass the message and cause on to Exception.
 */
package com.velvovik.library.exception;

public class ProcessException extends Exception {

    public ProcessException() {
        super();
    }

    public ProcessException(String message) {
        super(message);
    }

    public ProcessException(String message, Throwable cause) {
        super(message, cause);
    }
}
