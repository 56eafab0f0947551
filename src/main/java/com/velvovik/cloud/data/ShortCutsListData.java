/*
 * Turns a shortcut list into display items. fromBundle only captures the raw "list" array as a
 * string. fromString parses such a string and splits entries into system shortcuts (type 1) and
 * custom shortcuts backed by a mount. It also builds items, a mixed list of Integer system values
 * and MountInfo2 records in source order. A custom entry whose mount cannot be filled from
 * MountDataBaseManager is left out of items and customShortCuts but stays in shortCuts.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.library.data.BaseData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShortCutsListData extends BaseData {

    private ArrayList<ShortCutsData> shortCuts;
    private ArrayList<ShortCutsData> customShortCuts;
    private ArrayList<ShortCutsData> systemShortCuts;
    private String rawJson;
    /**
     * Mixed element types: Integer for system shortcuts and MountInfo2 for custom ones, so readers
     * must check the type of each element.
     */
    private ArrayList<Object> items;

    public ArrayList<Object> getItems() {
        return items;
    }

    public void setItems(ArrayList<Object> items) {
        this.items = items;
    }

    public ArrayList<ShortCutsData> getShortCuts() {
        return shortCuts;
    }

    public void setShortCuts(ArrayList<ShortCutsData> shortCuts) {
        this.shortCuts = shortCuts;
    }

    public static ShortCutsListData fromString(String jsonStr) {
        ShortCutsListData shortCutsListData = null;
        shortCutsListData = new ShortCutsListData();

        JSONArray array = null;

        try {
            array = new JSONArray(jsonStr);
        } catch (Exception e) {

        }

        if (array != null) {

            ArrayList<Object> items = new ArrayList<Object>();
            ArrayList<ShortCutsData> shortCuts = new ArrayList<ShortCutsData>();
            ArrayList<ShortCutsData> customShortCuts = new ArrayList<ShortCutsData>();
            ArrayList<ShortCutsData> systemShortCuts = new ArrayList<ShortCutsData>();

            for (int i = 0; i < array.length(); i++) {
                ShortCutsData shortCutData = ShortCutsData.create(array.optJSONObject(i));
                // An entry for which ShortCutsData.create returns null is skipped entirely.
                if (shortCutData == null) continue;

                // Added before any filtering, so shortCuts also holds system values above 6 and
                // custom entries whose mount is not found.
                shortCuts.add(shortCutData);

                if (shortCutData.getType() == 1) {

                    int system = shortCutData.getValue();

                    // System values above 6 are skipped, e.g. 7 is in shortCuts but not in items
                    // or systemShortCuts.
                    if (system > 6) continue;

                    items.add(system);

                    systemShortCuts.add(shortCutData);

                } else {
                    int mountId = shortCutData.getValue();

                    MountInfo2 mountInfo = new MountInfo2();
                    // fillMount fills mountInfo in place and reports success; on false the entry
                    // is skipped.
                    boolean fillMountResult =  MountDataBaseManager.getInstance().fillMount(mountId, mountInfo);
                    if (fillMountResult) {
                        items.add(mountInfo);
                    } else {
                        continue;
                    }
                    customShortCuts.add(shortCutData);
                }

            }

            shortCutsListData.setShortCuts(shortCuts);
            shortCutsListData.setSystemShortCuts(systemShortCuts);
            shortCutsListData.setCustomShortCuts(customShortCuts);
            shortCutsListData.setItems(items);
        } else {
            // Returns null when the string is not a JSON array; the instance created above is
            // discarded.
            return null;
        }

        return shortCutsListData;
    }

    public static ShortCutsListData fromBundle(Bundle bundle) {
        JSONObject json = null;
        ShortCutsListData shortCutsListData = null;

        JSONArray array = null;

        try {
            json = new JSONObject(bundle.getString("response"));
            array = json.optJSONArray("list");
        } catch (Exception e) {

        }

        if (json != null) {
            shortCutsListData = new ShortCutsListData();
            int code = bundle.getInt("code");
            shortCutsListData.setCode(code);

            if (code == 200) {
                // Only the raw array text is kept, for fromString to parse; other codes record
                // nothing beyond the code.
                shortCutsListData.setRawJson(array.toString());
            }

        }

        return shortCutsListData;
    }

    public ArrayList<ShortCutsData> getCustomShortCuts() {
        return customShortCuts;
    }

    public void setCustomShortCuts(ArrayList<ShortCutsData> customShortCuts) {
        this.customShortCuts = customShortCuts;
    }

    public ArrayList<ShortCutsData> getSystemShortCuts() {
        return systemShortCuts;
    }

    public void setSystemShortCuts(ArrayList<ShortCutsData> systemShortCuts) {
        this.systemShortCuts = systemShortCuts;
    }

    public String getRawJson() {
        return rawJson;
    }

    public void setRawJson(String rawJson) {
        this.rawJson = rawJson;
    }
}
