/*
 * Checked exception type that adds nothing to Exception beyond its three constructors.
 */
package com.velvovik.library.exception;

public class FileException extends Exception {

    public FileException() {
        super();
    }

    public FileException(String message) {
        super(message);
    }

    public FileException(String message, Throwable cause) {
        super(message, cause);
    }
}
