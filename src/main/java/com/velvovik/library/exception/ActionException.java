/*
 * Checked exception type that only passes its message and cause on to the matching Exception
 * constructors.
 */
package com.velvovik.library.exception;

public class ActionException extends Exception {

    public ActionException() {
        super();
    }

    public ActionException(String message) {
        super(message);
    }

    public ActionException(String message, Throwable cause) {
        super(message, cause);
    }
}
