/*
 * Models one enterprise role: its id, name, admin flags, description, permission text,
 * default-role value and member type. create reads these from JSON and derives a FilePermission
 * from the permission text. toJsonHashMap writes a subset back out, and the Parcel methods carry a
 * smaller subset between components.
 */
package com.velvovik.cloud.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvovik.library.data.BaseData;

import java.util.HashMap;

import org.json.JSONObject;

public class EntRoleData extends BaseData implements Parcelable {

    /**
     * Public because EntRoleListData keys its role maps on the member type read from this key.
     */
    public static final String KEY_MEMBER_TYPE = "member_type";
    private static final String KEY_ID = "id";
    private static final String KEY_ROLE_ID = "role_id";
    private static final String KEY_NAME = "name";
    private static final String KEY_ROLE_NAME = "role_name";
    private static final String KEY_ADMIN = "admin";
    private static final String KEY_ORG_ADMIN = "org_admin";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_PERMISSIONS = "permissions";
    private static final String KEY_DEFAULT_ROLE = "default_role";


    private int id;
    private String name;
    private boolean admin;
    private boolean orgAdmin;
    private String description;
    private String permission;
    private int defaultRole;
    private int memberType;

    private FilePermission propertyData;

    /**
     * Expects a non-null object. "role_id" and "role_name" win over "id" and "name" when present,
     * so {"id":3,"role_id":7} gives id 7. admin and orgAdmin are true only when their value is 1.
     */
    public static EntRoleData create(JSONObject jsonObject) {
        EntRoleData entRoleData = new EntRoleData();
        entRoleData.id = jsonObject.optInt(KEY_ID);
        if (jsonObject.has(KEY_ROLE_ID)) {
            entRoleData.id = jsonObject.optInt(KEY_ROLE_ID);
        }
        entRoleData.name = jsonObject.optString(KEY_NAME);
        if (jsonObject.has(KEY_ROLE_NAME)) {
            entRoleData.name = jsonObject.optString(KEY_ROLE_NAME);
        }
        entRoleData.admin = jsonObject.optInt(KEY_ADMIN) == 1;
        entRoleData.orgAdmin = jsonObject.optInt(KEY_ORG_ADMIN) == 1;
        entRoleData.description = jsonObject.optString(KEY_DESCRIPTION);
        entRoleData.permission = jsonObject.optString(KEY_PERMISSIONS);
        entRoleData.defaultRole = jsonObject.optInt(KEY_DEFAULT_ROLE);
        entRoleData.memberType = jsonObject.optInt(KEY_MEMBER_TYPE);

        // Built once here from the stored permission text. getPropertyData returns this value, and
        // the Parcel constructor does not set it.
        entRoleData.propertyData = FilePermission.fromPermissionString(entRoleData.permission);

        return entRoleData;
    }

    public EntRoleData() {

    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isAdmin() {
        return admin;
    }

    public boolean isOrgAdmin() {
        return orgAdmin;
    }

    public String getDescription() {
        return description;
    }

    public String getPermission() {
        return permission;
    }

    public int getDefaultRole() {
        return defaultRole;
    }

    public FilePermission getPropertyData() {
        return propertyData;
    }

    /**
     * Always writes under "id" and "name", whichever key create read, and writes admin and
     * orgAdmin as booleans rather than 1 or 0; memberType is not included.
     */
    public HashMap<String, Object> toJsonHashMap() {
        HashMap<String, Object> jsonMap = new HashMap<>();
        jsonMap.put(KEY_ID, id);
        jsonMap.put(KEY_NAME, name);
        jsonMap.put(KEY_ADMIN, admin);
        jsonMap.put(KEY_ORG_ADMIN, orgAdmin);
        jsonMap.put(KEY_DESCRIPTION, description);
        jsonMap.put(KEY_PERMISSIONS, permission);
        jsonMap.put(KEY_DEFAULT_ROLE, defaultRole);

        return jsonMap;
    }

    public int getMemberType() {
        return memberType;
    }

    /**
     * Only id, name, description and permission are read, in the order writeToParcel writes them.
     * The admin flags, default role, member type and propertyData keep their Java defaults after
     * unparcelling.
     */
    public EntRoleData(Parcel in) {
        id = in.readInt();
        name = in.readString();
        description = in.readString();
        permission = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(permission);
    }

    public static final Creator<EntRoleData> CREATOR = new Creator<EntRoleData>() {
        @Override
        public EntRoleData createFromParcel(Parcel in) {
            return new EntRoleData(in);
        }

        @Override
        public EntRoleData[] newArray(int size) {
            return new EntRoleData[size];
        }
    };
}
