/*
 * The event methods forward to onSearch and onSearchClose, which do nothing by default, so an
 * implementor that overrides neither pair ignores searches.
 */
package com.velvovik.library.listener;

/**
 * Search callbacks are delivered through onSearchTextChanged and onSearchCleared. Implementors
 * written against onSearch/onSearchClose receive them through the defaults.
 */
public interface SearchListener {

    default void onSearchTextChanged(String keyword) {
        onSearch(keyword);
    }

    default void onSearchCleared() {
        onSearchClose();
    }

    default void onSearch(String keyword) {
    }

    default void onSearchClose() {
    }
}
