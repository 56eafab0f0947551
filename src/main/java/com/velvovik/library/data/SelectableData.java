package com.velvovik.library.data;

/**
 * Marks items that can be picked in a selection list.
 */
public interface SelectableData {
}
