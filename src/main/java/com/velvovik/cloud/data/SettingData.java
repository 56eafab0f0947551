/*
 * Holds one setting entry, its name and raw property text, parsed by create; create leaves value
 * at 0, since only setValue sets it.
 */
package com.velvovik.cloud.data;

import org.json.JSONObject;

public class SettingData {
    public static final String KEY_SETTING= "setting";
    public static final String KEY_PROPERTY = "property";
    private String setting;
    private int value;
    private String property;

    public void setSetting(String setting) {
        this.setting = setting;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getSetting() {
        return setting;
    }

    public int getValue() {
        return value;
    }

    public String getProperty() {
        return property;
    }

    public static SettingData create(JSONObject json) {
        if (json == null)
            return null;

        SettingData data = new SettingData();
        data.setSetting(json.optString(KEY_SETTING));
        // optString gives "" for a missing key, so getSetting never returns null for parsed
        // entries. The property text is kept raw, and SettingListData parses it only for
        // preview_format.
        data.setProperty(json.optString(KEY_PROPERTY));

        return data;
    }
}
