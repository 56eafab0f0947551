/*
 * Adapts SimpleCallback: call() is routed to onComplete, which subclasses implement with the
 * finishing work.
 */
package com.velvovik.library.callback;

/**
 * Called once when an action has finished. It can be passed wherever a SimpleCallback is taken.
 */
public abstract class CompleteCallback implements SimpleCallback {

    public abstract void onComplete();

    @Override
    public void call() {
        onComplete();
    }
}
