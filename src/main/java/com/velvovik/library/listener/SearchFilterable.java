/*
 * Both event methods forward to search and clearSearch, which do nothing by default, so an
 * implementor that overrides neither pair ignores searches.
 */
package com.velvovik.library.listener;

/**
 * Search callbacks are delivered through onSearchTextChanged and onSearchClosed. Implementors
 * written against search/clearSearch receive them through the defaults.
 */
public interface SearchFilterable {

    default void onSearchTextChanged(String keyword) {
        search(keyword);
    }

    default void onSearchClosed() {
        clearSearch();
    }

    default void search(String keyword) {
    }

    default void clearSearch() {
    }
}
