/*
 * Holds one chat dialog, built from a server JSON object by fromJson or from a response Bundle by
 * fromBundle, and passed between Android components as a Parcelable. Several setters parse as they
 * store: setPluginJson builds a DialogSetting and copies its not-disturb flag into pluginEnabled,
 * setFileJson parses a file array into fileList and fileType, and setLastMessageJson turns a
 * message object into display text through ChatDataBaseManager. writeToParcel and the Parcel
 * constructor list fields in the same order, and checked, unreadCount and fileInfo are not carried
 * across a parcel.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velvovik.cloud.manager.ChatDataBaseManager;
import com.velvovik.library.data.Avatar;
import com.velvovik.library.data.BaseData;
import com.velvovik.library.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogData extends BaseData implements Parcelable, Avatar {

    private String dialogId;

    private long dateline;

    private String lastMessage;

    private String pluginJson;

    private String dialogName;

    private long createDateline;

    private String type;

    private String creator;

    private int memberCount;

    private String avatarPath;

    private ArrayList<DialogMember> memberList;

    private int sortIndex;

    private boolean checked;

    private int entId;

    private DialogSetting fileInfo;
    private String fileJson;
    private int fileType;
    private ArrayList<DialogMessageFileData> fileList;

    private boolean pluginEnabled;
    private String lastMessageJson;

    private int unreadCount;

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public long getDateline() {
        return dateline;
    }

    public void setDateline(long dateline) {
        this.dateline = dateline;
    }

    public long getCreateDateline() {
        return createDateline;
    }

    public void setCreateDateline(long createDateline) {
        this.createDateline = createDateline;
    }

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public int getFileType() {
        return fileType;
    }

    public String getDialogName() {
        return dialogName;
    }

    public void setDialogName(String dialogName) {
        this.dialogName = dialogName;
    }

    public String getType() {
        // A null type is replaced with an empty string on first read, so callers can compare the
        // result without a null check.
        if (type == null) {
            type = "";
        }
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setPluginJson(String pluginJson) {
        this.pluginJson = pluginJson;

        // Null or empty JSON leaves fileInfo and pluginEnabled at their previous values rather
        // than clearing them.
        if(!TextUtils.isEmpty(pluginJson)) {
            DialogSetting fileInfo = new DialogSetting();
            fileInfo.setSetting(pluginJson);
            this.fileInfo = fileInfo;

            // pluginEnabled mirrors DialogSetting.getNotDisturb, so it is true exactly when the
            // parsed setting reports not-disturb.
            pluginEnabled = this.fileInfo.getNotDisturb();
        }
    }

    public String getLastMessage() {
        if(!TextUtils.isEmpty(lastMessage)) {
            return lastMessage;
        }else{
            return "";
        }
    }

    public void setLastMessage(String lastMessage) {
        // Caps the stored text at 80 characters, so a 100-character message keeps only indices 0
        // to 79; setLastMessageJson writes the field directly and skips this cap.
        if(lastMessage != null && lastMessage.length() > 80){
            this.lastMessage = lastMessage.substring(0, 80);
        }else {
            this.lastMessage = lastMessage;
        }

    }

    public ArrayList<DialogMember> getMemberList() {
        return memberList;
    }

    public void setMemberList(ArrayList<DialogMember> memberList) {
        this.memberList = memberList;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public String getAvatarPath() {
        if (avatarPath == null) {
            avatarPath = "";
        }

        return avatarPath;
    }

    public static DialogData fromJson(JSONObject object) {
        DialogData data = new DialogData();
        // A null object yields a DialogData with every field at its default, memberList included,
        // which stays null.
        if (object != null) {
            data.setDialogId(object.optString("id"));
            data.setDialogName(object.optString("name"));
            data.setType(object.optString("type"));
            data.setCreator(object.optString("creator"));
            data.setDateline(object.optLong("dateline"));
            data.setCreateDateline(object.optLong("create_dateline"));
            // entId is set before the members are parsed because each DialogMember copies
            // data.getEntId(), which its avatar URL is later built from.
            data.setEntId(object.optInt("ent_id"));
            // optString gives an empty string for a missing key, which the file and last-message
            // setters treat as nothing to parse.
            data.setFileJson(object.optString("file"));
            data.setUnreadCount(object.optInt("unread_count"));
            data.setLastMessageJson(object.optString("last_message"));

            ArrayList<DialogMember> members = new ArrayList<>();

            JSONArray jarr = object.optJSONArray("member");
            if (jarr != null) {
                for (int i = 0; i < jarr.length(); i++) {
                    // A non-object array entry gives a null JSONObject, which
                    // DialogMember.fromJson turns into a member with default fields instead of
                    // skipping it.
                    DialogMember member = DialogMember.fromJson(jarr.optJSONObject(i), data.getEntId());

                    members.add(member);
                }
            }

            data.setMemberList(members);
        }

        return data;
    }

    public static DialogData fromBundle(Bundle bundle, String dialogId) {
        // bundle must be non-null, because getInt runs before the try block and a null bundle
        // would throw there.
        int code = bundle.getInt("code");
        JSONObject json = null;
        try {
            json = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {
            // response is missing or not valid JSON
        }

        DialogData data;
        if (json != null) {
            data = DialogData.fromJson(json);
        } else {
            data = new DialogData();
        }
        // The passed dialogId overrides any id from the JSON, so the result is keyed to the
        // requested dialog even when the response failed to parse.
        data.setDialogId(dialogId);
        data.setCode(code);

        return data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order here is the read order in the Parcel constructor; a new field has to go at
        // the same position in both.
        dest.writeString(dialogId);
        dest.writeLong(dateline);
        dest.writeString(lastMessage);
        dest.writeString(pluginJson);
        dest.writeString(dialogName);
        dest.writeLong(createDateline);
        dest.writeString(type);
        dest.writeString(creator);
        dest.writeInt(memberCount);
        dest.writeString(avatarPath);
        dest.writeInt(sortIndex);
        dest.writeInt(entId);
        dest.writeString(fileJson);
        dest.writeList(memberList);
        dest.writeList(fileList);
        dest.writeInt(fileType);
        dest.writeByte((byte) (pluginEnabled ? 1 : 0));
        dest.writeString(lastMessageJson);
    }

    /**
     * Fields are assigned directly, so setPluginJson does not run and fileInfo stays null after
     * unparcelling while pluginEnabled is restored from its byte.
     */
    protected DialogData(Parcel in) {
        dialogId = in.readString();
        dateline = in.readLong();
        lastMessage = in.readString();
        pluginJson = in.readString();
        dialogName = in.readString();
        createDateline = in.readLong();
        type = in.readString();
        creator = in.readString();
        memberCount = in.readInt();
        avatarPath = in.readString();
        sortIndex = in.readInt();
        entId = in.readInt();
        fileJson = in.readString();
        memberList = in.readArrayList(DialogMember.class.getClassLoader());
        fileList = in.readArrayList(DialogMessageFileData.class.getClassLoader());
        fileType = in.readInt();
        pluginEnabled = in.readByte() != 0;
        lastMessageJson = in.readString();
    }

    public DialogData() {
    }

    public static final Creator<DialogData> CREATOR = new Creator<DialogData>() {
        @Override
        public DialogData createFromParcel(Parcel in) {
            return new DialogData(in);
        }

        @Override
        public DialogData[] newArray(int size) {
            return new DialogData[size];
        }
    };

    @Override
    public AvatarType getAvatarType() {
        return AvatarType.DIALOG;
    }

    @Override
    public String getAvatarUrl() {
        // Within this class avatarPath is only assigned by the Parcel constructor, so otherwise
        // this returns the empty string from getAvatarPath.
        return getAvatarPath();
    }

    public int getEntId() {
        return entId;
    }

    public void setEntId(int entId) {
        this.entId = entId;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }


    public String getFileJson() {
        return fileJson;
    }

    public void setFileJson(String fileJson) {
        this.fileJson = fileJson;

        // Null or empty input leaves fileList and fileType unchanged; otherwise fileList is
        // replaced by a new list even if parsing then fails.
        if(!TextUtils.isEmpty(fileJson)){
            fileList = new ArrayList<>();

            // only the last parsed file is kept
            DialogMessageFileData fileData = null;
            try {
                JSONArray jArr = new JSONArray(fileJson);

                for(int i = 0; i < jArr.length();i++){
                    fileData = DialogMessageFileData.fromJson(jArr.optJSONObject(i));
                }

            } catch (JSONException e) {
                // If the string is not a JSON array, no entry is parsed, fileData stays null and
                // fileList stays empty.
                Logger.log("DialogData", "json parse:" + e.getMessage());
            }

            if(fileData != null){
                // fileType takes the id of the kept file; for an array of three files only the
                // third one sets it.
                fileType = fileData.getId();
                fileList.add(fileData);
            }
        }
    }

    public void setLastMessageJson(String json){
        lastMessageJson = json;

        // Empty input leaves lastMessage untouched, while unparseable input sets it to an empty
        // string.
        if(!TextUtils.isEmpty(json)){
            JSONObject jobj = null;
            try {
                jobj = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String lastMessage = "";
            if(jobj != null) {
                DialogMessageData dmData = DialogMessageData.fromJson(jobj);
                // The display text comes from the ChatDataBaseManager singleton, so fromJson
                // depends on getInstance succeeding whenever a last_message is present.
                lastMessage = ChatDataBaseManager.getInstance().buildLastMessageText(dmData);
            }

            this.lastMessage = lastMessage;
        }
    }

    public DialogSetting getFileInfo() {
        return fileInfo;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public boolean isPluginEnabled() {
        return pluginEnabled;
    }

    /**
     * getId, getName and getOwnerId expose dialogId, dialogName and creator under generic names.
     */
    public String getId() {
        return getDialogId();
    }

    public String getName() {
        return getDialogName();
    }

    public String getOwnerId() {
        return getCreator();
    }
}
