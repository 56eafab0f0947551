/*
 * Parses the enterprise list reply. BaseData's readBundle gives the body, and only a 200 code
 * fills ents.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.BaseData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The enterprises the member belongs to (/1/account/ent).
 */
public class EntInfoData extends BaseData {
    private ArrayList<EnterpriseData> ents = new ArrayList<>();

    /**
     * Returns null when the body is missing or not a JSON object.
     */
    public static EntInfoData fromBundle(Bundle bundle) {
        EntInfoData data = new EntInfoData();
        JSONObject json = data.readBundle(bundle);
        if (json == null) {
            return null;
        }
        // Any other code still returns the data object, with an empty list, so callers check
        // getCode.
        if (data.getCode() == 200) {
            JSONArray list = json.optJSONArray("list");
            if (list != null) {
                for (int i = 0; i < list.length(); i++) {
                    // Entries for which EnterpriseData.fromJson gives null are skipped, so the
                    // list can be shorter than the reply's.
                    EnterpriseData ent = EnterpriseData.fromJson(list.optJSONObject(i));
                    if (ent != null) {
                        data.ents.add(ent);
                    }
                }
            }
        }
        return data;
    }

    public ArrayList<EnterpriseData> getEnts() {
        return ents;
    }
}
