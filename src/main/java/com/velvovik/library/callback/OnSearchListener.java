/*
 * Gets the search text as it changes, and clearSearch when it is cleared.
 */
package com.velvovik.library.callback;

public interface OnSearchListener {
    void onSearchChanged(String text);

    void clearSearch();
}
