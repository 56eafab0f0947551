/*
 * Holds one storage point entry: its id, its storage point string and its name.
 */
package com.velvovik.cloud.data;

import com.velvovik.library.data.BaseData;

import org.json.JSONObject;

public class StoragePointData extends BaseData {
    private int id;
    private String storagePoint;
    private String name;

    /**
     * Null input gives null. Missing keys fall back to 0 for the id and to the empty string for
     * the text fields.
     */
    public static StoragePointData parseFromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        StoragePointData data = new StoragePointData();
        data.setId(json.optInt("id"));
        data.setStoragePoint(json.optString("storage_point"));
        data.setName(json.optString("name"));

        return data;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getStoragePoint() {
        return storagePoint;
    }

    public void setStoragePoint(String storagePoint) {
        this.storagePoint = storagePoint;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
