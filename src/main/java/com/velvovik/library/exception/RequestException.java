/*
 * Checked exception type that offers Exception's three constructors and adds no state of its own.
 */
package com.velvovik.library.exception;

public class RequestException extends Exception {

    public RequestException() {
        super();
    }

    public RequestException(String message) {
        super(message);
    }

    public RequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
