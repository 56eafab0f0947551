/*
 * Reads a property JSON string into two integer lists without throwing on malformed JSON. create
 * parses the text once, toList turns each array into integers, and the getters hand out the lists
 * themselves rather than copies.
 */
package com.velvovik.cloud.data;

import com.velvovik.library.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The property JSON of an enterprise or a system message: the role ids the member may give to
 * new members and the enterprises whose departments the member may manage.
 */
public class PropertyInfo {
    private ArrayList<Integer> roleIds = new ArrayList<>();
    private ArrayList<Integer> manageGroupEntIds = new ArrayList<>();

    /**
     * Text that is not a JSON object gives empty lists.
     */
    public static PropertyInfo create(String property) {
        // Both lists start empty, so a parse failure or a missing key leaves an empty list rather
        // than null.
        PropertyInfo info = new PropertyInfo();
        try {
            JSONObject json = new JSONObject(property);
            info.roleIds = toList(json.optJSONArray("role_ids"));
            info.manageGroupEntIds = toList(json.optJSONArray("manage_groups"));
        } catch (JSONException e) {
            Logger.e("PropertyInfo", "json parse exception:" + e.getMessage());
        }
        return info;
    }

    private static ArrayList<Integer> toList(JSONArray array) {
        ArrayList<Integer> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // optInt turns an entry that is not a number into 0, so a bad id shows up as 0
                // instead of being skipped. For example, [3, "x"] gives [3, 0].
                list.add(array.optInt(i));
            }
        }
        return list;
    }

    public ArrayList<Integer> getRoleIds() {
        return roleIds;
    }

    public ArrayList<Integer> getManageGroupEntIds() {
        return manageGroupEntIds;
    }
}
