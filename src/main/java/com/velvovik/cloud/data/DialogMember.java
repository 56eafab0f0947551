/*
 * Holds one member of a dialog, built from a member JSON object, from a MemberData or from a
 * Parcel, and supplies a member avatar URL. When no URL was given, getLogUrl derives one from
 * memberId and entId and keeps it, so the derived value is also written to any later parcel.
 */
package com.velvovik.cloud.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velvovik.cloud.AppSettings;
import com.velvovik.library.data.Avatar;

import org.json.JSONObject;

public class DialogMember extends AbstractMember implements Parcelable {

    private int memberId;

    private long joinDateline;

    private String logUrl;

    private int entId;

    public DialogMember() {

    }

    /**
     * Reads fields in the exact order writeToParcel writes them; name is the field inherited from
     * AbstractMember.
     */
    protected DialogMember(Parcel in) {
        memberId = in.readInt();
        joinDateline = in.readLong();
        logUrl = in.readString();
        name = in.readString();
        entId = in.readInt();
    }

    /**
     * entId comes from the enclosing dialog, not the member JSON, and logUrl is left unset so
     * getLogUrl derives it later; a null json gives a member with memberId 0.
     */
    public static DialogMember fromJson(JSONObject json, int entId) {
        DialogMember member = new DialogMember();
        if (json != null) {
            member.setMemberId(json.optInt("member_id"));
            member.setJoinDateline(json.optLong("join_dateline"));
            member.setName(json.optString("name"));
            member.setEntId(entId);
        }

        return member;
    }

    public DialogMember(MemberData memberData) {
        memberId = memberData.getMemberId();
        logUrl = memberData.getLogUrl();
        name = memberData.getName();
        entId = memberData.getEntId();
    }

    @Override
    public int getMemberId() {
        return memberId;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    public long getJoinDateline() {
        return joinDateline;
    }

    public void setJoinDateline(long joinDateline) {
        this.joinDateline = joinDateline;
    }

    public String getLogUrl() {
        if (TextUtils.isEmpty(logUrl)) {
            // Formats AppSettings.syncDir with memberId, entId and 128 and caches the result, so
            // later calls and parcels reuse it even if memberId or entId change afterwards.
            logUrl = String.format(AppSettings.syncDir, memberId, entId, 128);
        }
        return logUrl;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getEmail() {
        // Returns an empty string in every case, because a dialog member carries no email field.
        return "";
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Avatar.AvatarType getAvatarType() {
        return Avatar.AvatarType.MEMBER;
    }

    @Override
    public String getAvatarUrl() {
        return getLogUrl();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(memberId);
        dest.writeLong(joinDateline);
        dest.writeString(logUrl);
        dest.writeString(name);
        dest.writeInt(entId);
    }

    public static final Creator<DialogMember> CREATOR = new Creator<DialogMember>() {
        @Override
        public DialogMember createFromParcel(Parcel in) {
            return new DialogMember(in);
        }

        @Override
        public DialogMember[] newArray(int size) {
            return new DialogMember[size];
        }
    };

    @Override
    public int getEntId() {
        return entId;
    }

    public void setEntId(int entId) {
        this.entId = entId;
    }

}
