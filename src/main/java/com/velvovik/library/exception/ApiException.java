/*
 * Checked exception that carries either a message or an int error code; the message constructor
 * leaves the code at 0.
 */
package com.velvovik.library.exception;

public class ApiException extends Exception {
    private int errorCode;

    public ApiException(String message) {
        super(message);
    }

    public ApiException(int errorCode) {
        super("error code: " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return getMessage();
    }

    /**
     * The message together with the error code, when there is one.
     */
    public String getErrorDescription() {
        // 0 means no code was given; e.g. code 404 yields "error code: 404 (404)".
        if (errorCode != 0) {
            return getMessage() + " (" + errorCode + ")";
        }
        return getMessage();
    }
}
