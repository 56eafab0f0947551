/*
 * Common view of an item's id, display name and state.
 */
package com.velvovik.cloud.data;

public interface NamedEntity {

    public int getId();

    public String getName();

    public int getState();
}
