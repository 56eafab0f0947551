/*
 * Holds one mount record, built either from a JSON object inside a list or from a whole response
 * Bundle. fromJson fills every field, including name. fromBundle fills the same fields except
 * name, and only on code 200; otherwise it copies error_code and error_msg. Missing keys become 0
 * or "" through optInt, optLong and optString. fromBundle returns null when "response" is not a
 * JSON object.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.BaseData;

import org.json.JSONObject;

public class MountInfo extends BaseData {

    private int count;
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setOrgId(int orgId) {
        this.orgId = orgId;
    }

    public void setMountId(int mountId) {
        this.mountId = mountId;
    }

    private int mountId;// 库ID
    private int orgId;// 组织ID
    private int entId;
    private int groupId;
    private int roleId;
    private String name;//库名称
    private long addtime;//挂载时间
    private String path;


    public int getEntId() {
        return entId;
    }

    public void setEntId(int entId) {
        this.entId = entId;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getRoleId() {
        return roleId;
    }

    public void setRoleId(int roleId) {
        this.roleId = roleId;
    }

    public void setAddtime(long addtime) {
        this.addtime = addtime;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public static MountInfo fromJson(JSONObject json) {
        // Null input yields null instead of an empty record.
        if(json == null)return null;

        MountInfo mountInfo = null;

        mountInfo = new MountInfo();
        mountInfo.setOrgId(json.optInt("org_id"));
        mountInfo.setMountId(json.optInt("mount_id"));
        mountInfo.setEntId(json.optInt("ent_id"));
        mountInfo.setGroupId(json.optInt("group_id"));
        mountInfo.setRoleId(json.optInt("role_id"));
        mountInfo.setAddtime(json.optLong("addtime"));
        mountInfo.setPath(json.optString("path"));
        // Name is read only here; a MountInfo built by fromBundle keeps a null name.
        mountInfo.setName(json.optString("name"));
        mountInfo.setCount(json.optInt("count"));

        return mountInfo;
    }

    public static MountInfo fromBundle(Bundle bundle) {
        JSONObject json = null;
        MountInfo mountInfo = null;

        // A parse failure leaves json null, so the method returns null.
        try {
            json = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {

        }

        if (json != null) {

            mountInfo = new MountInfo();

            int code = bundle.getInt("code");
            mountInfo.setCode(code);

            // On a non-200 code only the code and error fields are set; every mount field keeps
            // its default.
            if (code == 200) {
                mountInfo.setOrgId(json.optInt("org_id"));
                mountInfo.setMountId(json.optInt("mount_id"));
                mountInfo.setEntId(json.optInt("ent_id"));
                mountInfo.setGroupId(json.optInt("group_id"));
                mountInfo.setRoleId(json.optInt("role_id"));
                mountInfo.setAddtime(json.optLong("addtime"));
                mountInfo.setPath(json.optString("path"));
                mountInfo.setCount(json.optInt("count"));
            } else {
                mountInfo.setErrorCode(json.optInt("error_code"));
                mountInfo.setErrorMsg(json.optString("error_msg"));
            }


        }

        return mountInfo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
