/*
 * Adds nothing to SelectableItem; it only names checkable entries.
 */
package com.velvovik.library.data;

public interface CheckableItem extends SelectableItem {
}
