/*
 * Adapts SimpleCallback to a confirm handler: call() only forwards to onConfirm, which subclasses
 * must implement.
 */
package com.velvovik.library.callback;

/**
 * Called when the positive button of a confirm dialog is pressed. It can be passed wherever a
 * SimpleCallback is taken.
 */
public abstract class DialogCallback implements SimpleCallback {

    public abstract void onConfirm();

    @Override
    public void call() {
        onConfirm();
    }
}
