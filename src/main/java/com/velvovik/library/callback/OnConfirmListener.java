/*
 * Adds nothing to DialogCallback; subclasses implement onConfirm, which call() invokes.
 */
package com.velvovik.library.callback;

public abstract class OnConfirmListener extends DialogCallback {
}
