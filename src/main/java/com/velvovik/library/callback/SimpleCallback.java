/*
 * One argument-less hook, call(), which the abstract callbacks route into their named methods.
 */
package com.velvovik.library.callback;

public interface SimpleCallback {
    void call();
}
