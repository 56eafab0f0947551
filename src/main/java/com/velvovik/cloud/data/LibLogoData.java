/*
 * Holds one library logo choice with its image URL, description and value. It also presents itself
 * as an Avatar of type LIBRARY, whose avatar URL is the logo URL.
 */
package com.velvovik.cloud.data;

import com.velvovik.library.data.Avatar;
import com.velvovik.library.data.BaseData;

import org.json.JSONObject;

public class LibLogoData extends BaseData implements Avatar{

    private final static String KEY_URL = "url";
    private final static String KEY_DESC = "description";
    private final static String KEY_VALUE = "value";

    private String value;
    private String description;
    private String url;

    public LibLogoData() {

    }

    /**
     * The parameters come in the order url, description, value, which differs from the field
     * order.
     */
    public LibLogoData(String url, String description, String value) {
        this.url = url;
        this.value = value;
        this.description = description;
    }


    /**
     * A null object gives null; missing keys become empty strings through optString.
     */
    public static LibLogoData create(JSONObject joData) {
        LibLogoData data = null;

        if (joData != null) {
            data = new LibLogoData();
            data.setUrl(joData.optString(KEY_URL));
            data.setDescription(joData.optString(KEY_DESC));
            data.setValue(joData.optString(KEY_VALUE));
        }

        return data;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public Avatar.AvatarType getAvatarType() {
        return Avatar.AvatarType.LIBRARY;
    }

    @Override
    public String getAvatarUrl() {
        return getUrl();
    }
}
