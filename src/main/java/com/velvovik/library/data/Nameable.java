/*
 * Joins Avatar and SelectableItem and adds the display name.
 */
package com.velvovik.library.data;

/**
 * A named member: it can be selected and is shown with its avatar.
 */
public interface Nameable extends Avatar, SelectableItem {
    String getName();
}
