/*
 * Adds nothing to CompleteCallback; subclasses still supply onComplete, which call() invokes.
 */
package com.velvovik.library.callback;

public abstract class ActionCallback extends CompleteCallback {
}
