package com.velvovik.library.data;

/**
 * Marks the entries of a list adapter.
 */
public interface ListItem {
}
