/*
 * Exposes one String, getMemberLetter, as the key for letter grouping.
 */
package com.velvovik.library.data;

/**
 * Sorted and grouped by the first letter of its name.
 */
public interface LetterSortable {
    String getMemberLetter();
}
