/*
 * Unchecked error carrying an int code; both the exception message and getErrorMessage read "error
 * code: " followed by that code.
 */
package com.velvovik.library.error;

public class BaseError extends RuntimeException {
    protected int code;

    public BaseError(int code) {
        super("error code: " + code);
        this.code = code;
    }

    public int getErrorCode() {
        return code;
    }

    public String getErrorMessage() {
        return "error code: " + code;
    }
}
