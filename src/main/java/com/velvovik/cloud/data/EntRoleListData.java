/*
 * Parses the enterprise role-list reply from a Bundle and builds lookup tables keyed by the member
 * type of each role.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;
import android.util.SparseArray;

import com.velvovik.library.data.BaseData;

import java.util.ArrayList;

import org.json.JSONObject;

public class EntRoleListData extends BaseData {

    private ArrayList<EntRoleData> list;

    /**
     * Returns null when "response" is not JSON. On code 200 the "list" value is passed as text to
     * EnterpriseData.parseRoles. Otherwise the error code and message are stored and the list
     * stays null.
     */
    public static EntRoleListData create(Bundle bundle) {
        EntRoleListData entRoleListData = null;

        String response = bundle.getString("response");

        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject(response);
        } catch (Exception e) {

        }

        if (jsonObject != null) {
            entRoleListData = new EntRoleListData();
            int code = bundle.getInt("code");

            entRoleListData.setCode(code);

            if (code == 200) {
                entRoleListData.setList(EnterpriseData.parseRoles(jsonObject.optString("list")));
            } else {
                entRoleListData.setErrorCode(jsonObject.optInt("error_code"));
                entRoleListData.setErrorMsg(jsonObject.optString("error_msg"));
            }
        }

        return entRoleListData;
    }

    public ArrayList<EntRoleData> getList() {
        return list;
    }

    public void setList(ArrayList<EntRoleData> list) {
        this.list = list;
    }

    /**
     * Roles that share a member type overwrite each other in the map, so the last one in list
     * order wins; a null list gives an empty map.
     */
    public SparseArray<String> generateRoleMapName() {
        SparseArray<String> roles = new SparseArray<>();
        if (list != null) {
            for (EntRoleData role : list) {
                roles.put(role.getMemberType(), role.getName());
            }
        }
        return roles;
    }

    /**
     * Keyed the same way as generateRoleMapName, with the same last-wins rule for duplicate member
     * types.
     */
    public SparseArray<EntRoleData> generateRoleMap() {
        SparseArray<EntRoleData> roles = new SparseArray<>();
        if (list != null) {
            for (EntRoleData role : list) {
                roles.put(role.getMemberType(), role);
            }
        }
        return roles;
    }
}
