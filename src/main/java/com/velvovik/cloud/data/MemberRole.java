/*
 * Holds one parsed role and lets it travel between Android components as a Parcelable. create
 * builds it from a role entry, writeToParcel flattens it, and CREATOR rebuilds it reading the
 * fields in the same order.
 */
package com.velvovik.cloud.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * One role of an enterprise with its member count and the space its members use, from an entry
 * of "member_creates".
 */
public class MemberRole implements Parcelable {
    private int roleId;
    private String name = "";
    private int count;
    private long size;

    public MemberRole() {
    }

    /**
     * Returns null for a null object.
     */
    public static MemberRole create(JSONObject json, int roleId) {
        if (json == null) {
            return null;
        }
        MemberRole role = new MemberRole();
        // The role id is not read from the JSON entry; the caller supplies it.
        role.roleId = roleId;
        role.name = json.optString("name");
        role.count = json.optInt("count");
        // optLong keeps sizes beyond the int range, and a missing size becomes 0.
        role.size = json.optLong("size");
        return role;
    }

    public int getRoleId() {
        return roleId;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public long getSize() {
        return size;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields go out as int, String, int, long. createFromParcel must read them back in exactly
        // this order and with these types, or every later field is read from the wrong bytes.
        dest.writeInt(roleId);
        dest.writeString(name);
        dest.writeInt(count);
        dest.writeLong(size);
    }

    public static final Parcelable.Creator<MemberRole> CREATOR = new Parcelable.Creator<MemberRole>() {
        @Override
        public MemberRole createFromParcel(Parcel source) {
            MemberRole role = new MemberRole();
            role.roleId = source.readInt();
            role.name = source.readString();
            role.count = source.readInt();
            role.size = source.readLong();
            return role;
        }

        @Override
        public MemberRole[] newArray(int size) {
            return new MemberRole[size];
        }
    };
}
