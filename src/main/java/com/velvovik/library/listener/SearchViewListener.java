/*
 * Has a single abstract method, so a lambda can implement it.
 */
package com.velvovik.library.listener;

public interface SearchViewListener {
    void onSearchCleared();
}
