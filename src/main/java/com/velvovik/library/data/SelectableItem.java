/*
 * Adds nothing to SelectableData; Nameable and CheckableItem build on it.
 */
package com.velvovik.library.data;

public interface SelectableItem extends SelectableData {
}
