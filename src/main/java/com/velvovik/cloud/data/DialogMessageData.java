package com.velvovik.cloud.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.library.data.BaseData;
import com.velvovik.library.util.Logger;
import com.velvovik.library.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogMessageData extends BaseData implements Parcelable {

    private static final String TAG = DialogMessageData.class.getSimpleName();
    public static final Creator<DialogMessageData> CREATOR = new Creator<DialogMessageData>() {

        @Override
        public DialogMessageData[] newArray(int size) {
            return new DialogMessageData[size];
        }

        @Override
        public DialogMessageData createFromParcel(Parcel source) {
            return new DialogMessageData(source);
        }
    };
    private int senderId;
    private String messageId;
    private String dialogId;
    private String act;
    private long dateline;
    private String content;
    private ArrayList<DialogMessageFileData> files;
    private String property;
    private int flags;
    private String fileJson;
    private OperationLogData metadata;
    private String metadataJson;
    private ArrayList<Integer> favoriteIds;
    private boolean favorited;
    private String favoriteJson;
    private String permissionJson;
    private boolean hasImage;
    private FilePermission permission;
    private long revision;
    private ArrayList<String> memberNames = new ArrayList<>();
    private boolean remindMe;
    private String imageUrl;

    private int level;

    public int getSenderId() {
        return senderId;
    }

    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }

    public long getDateline() {
        return dateline;
    }

    public void setDateline(long dateline) {
        this.dateline = dateline;
    }

    public String getContent() {
        String result = "";
        if (TextUtils.isEmpty(content)) {
            return result;
        }

        this.content = normalizeMentions(content);
        if(!TextUtils.isEmpty(dialogId)){
            this.content = this.content.replaceAll("\\[gk\\]([a-zA-Z0-9_\\u4e00-\\u9fa5\\s])+\\[\\/gk\\]",
                    GKApplication.getInstance().getString(R.string.yk_dialog_admin_manager_cost_center));
        }
        return StringUtil.formatForDisplay(content);
    }

    public void setContent(String content) {
        this.content = content;
        if (!TextUtils.isEmpty(content)) {
            this.remindMe = checkRemindMe(content);
            this.hasImage = parseImage(content);
            parseMemberNames(content);
        }
    }

    public String getFileJson() {
        return fileJson;
    }

    public void setFileJson(String fileJson) {
        this.fileJson = fileJson;
        if (!TextUtils.isEmpty(fileJson)) {
            try {
                ArrayList<DialogMessageFileData> result = new ArrayList<>();
                JSONArray array = new JSONArray(fileJson);
                for (int i = 0; i < array.length(); i++) {
                    DialogMessageFileData data = DialogMessageFileData.fromJson(array.optJSONObject(i));
                    if (data != null) {
                        result.add(data);
                    }
                    this.files = result;
                }
            } catch (JSONException e) {
            }
        }
    }

    public ArrayList<DialogMessageFileData> getFiles() {
        return files;
    }

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getAct() {
        return act;
    }

    public void setAct(String act) {
        this.act = act;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public DialogMessageData() {
    }

    public DialogMessageData(Parcel source) {
        senderId = source.readInt();
        messageId = source.readString();
        dialogId = source.readString();
        act = source.readString();
        dateline = source.readLong();
        content = source.readString();
        files = source.readArrayList(DialogMessageFileData.class.getClassLoader());
        flags = source.readInt();
        metadata = (OperationLogData) source.readValue(OperationLogData.class.getClassLoader());
        fileJson = source.readString();
        favoriteIds = source.readArrayList(Integer.class.getClassLoader());
        permissionJson = source.readString();
        remindMe = source.readByte() != 0;
        metadataJson = source.readString();
        property = source.readString();
        hasImage = source.readByte() != 0;
        imageUrl = source.readString();
        memberNames = source.createStringArrayList();
        favorited = source.readByte() != 0;
        revision = source.readLong();

        level = source.readInt();
    }

    public ArrayList<String> getMemberNames() {
        return memberNames;
    }

    public boolean getRemindMe() {
        return remindMe;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(senderId);
        dest.writeString(messageId);
        dest.writeString(dialogId);
        dest.writeString(act);
        dest.writeLong(dateline);
        dest.writeString(content);
        dest.writeList(files);
        dest.writeInt(this.flags);
        dest.writeValue(metadata);
        dest.writeString(fileJson);
        dest.writeList(favoriteIds);
        dest.writeString(permissionJson);
        dest.writeByte((byte) (remindMe ? 1 : 0));
        dest.writeString(metadataJson);
        dest.writeString(property);
        dest.writeByte((byte) (hasImage ? 1 : 0));
        dest.writeString(imageUrl);
        dest.writeStringList(memberNames);
        dest.writeByte((byte) (favorited ? 1 : 0));
        dest.writeLong(revision);

        dest.writeInt(level);
    }

    public static DialogMessageData fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        DialogMessageData messageData = new DialogMessageData();
        messageData.setSenderId(json.optInt("sender"));
        messageData.setContent(json.optString("content"));
        messageData.setMessageId(json.optString("id"));
        messageData.setDialogId(json.optString("dialog_id"));
        messageData.setDateline(json.optLong("dateline"));
        messageData.setAct(json.optString("act"));
        messageData.setProperty(json.optString("property"));
        messageData.setPermissionJson(json.optString("permission"));
        messageData.setFileJson(json.optString("file"));
        messageData.setMetadataJson(json.optString("metadata"));
        messageData.setFavoriteJson(json.optString("favorite"));

        return messageData;
    }

    public HashMap<String, Object> toParams(DialogData dialog) {

        HashMap<String, Object> params = new HashMap<>();
        params.put("act", act);
        params.put("content", StringUtil.formatForSend(content));
        params.put("file", getFileMaps());
        params.put("property", property);
        params.put("metadata", getMetadataMap());
        params.put("permission", getPermissionList());
        if (dialog.isPluginEnabled()) {
            ArrayList<DialogMember> dialogMembers = dialog.getMemberList();
            int[] members = new int[dialogMembers.size()];
            for (int i = 0; i < members.length; i++) {
                members[i] = dialogMembers.get(i).getMemberId();
            }

            params.put("dialog_member", members);
            params.put("dialog_ent_id", dialog.getEntId());
            params.put("dialog_creator", dialog.getCreator());
            params.put("dialog_type", dialog.getType());
        } else {
            params.put("dialog_id", dialogId);
        }

        return params;
    }

    public ArrayList<Object> getFileMaps() {
        ArrayList<Object> arrays = new ArrayList<Object>();
        if (files != null) {
            for (DialogMessageFileData data : files) {
                arrays.add(data.toMap());
            }
        }
        return arrays;
    }

    public ArrayList<Object> getPermissionList() {
        ArrayList<Object> list = new ArrayList<Object>();

        if (getPermission() != null) {
            if (permission.canPreview()) {
                list.add("file_preview");
            }
            if (permission.canRead()) {
                list.add("file_read");
            }
            if (permission.canWrite()) {
                list.add("file_write");
            }
        }

        return list;
    }

    public HashMap<String, Object> getMetadataMap() {
        HashMap<String, Object> map = new HashMap<>();
        if (metadata != null) {
            map.put("title", metadata.getTitle());
            map.put("time", metadata.getTime());
            map.put("scope", metadata.getScope());
            map.put("state", metadata.getStateLabel());
            map.put("sender_name", metadata.getSenderName());
            map.put("img_height", metadata.getImgHeight());
            map.put("img_width", metadata.getImgWidth());
            map.put("filehash", metadata.getFileHash());
        }


        return map;
    }

    public void setMetadata(OperationLogData metadata) {
        this.metadata = metadata;
    }

    public OperationLogData getMetadata() {
        if (!TextUtils.isEmpty(metadataJson)) {
            metadata = OperationLogData.parseJson(metadataJson);
        }

        return this.metadata;
    }

    public String getMetadataJson() {
        return metadataJson;
    }

    public void setMetadataJson(String metadataJson) {
        this.metadataJson = metadataJson;

        if (!TextUtils.isEmpty(metadataJson)) {
            this.metadata = OperationLogData.parseJson(metadataJson);
        }
    }

    public int getFlags() {
        return this.flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public boolean getFavorited() {
        return this.favorited;
    }

    public void setFavorited(boolean favorited) {
        this.favorited = favorited;
    }

    public String getPermissionJson() {
        return this.permissionJson;
    }

    public void setPermissionJson(String permissionJson) {
        this.permissionJson = permissionJson;
    }

    public FilePermission getPermission() {
        if (permission == null && !TextUtils.isEmpty(permissionJson)) {
            permission = FilePermission.fromPreviewArray(permissionJson);
        }
        return permission;
    }

    public boolean getHasImage() {
        return this.hasImage;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public long getRevision() {
        return this.revision;
    }

    public void setRevision(long revision) {
        this.revision = revision;
    }

    public void setFavoriteJson(String favoritesJson) {
        this.favoriteJson = favoritesJson;
        if (!TextUtils.isEmpty(favoritesJson)) {
            try {
                ArrayList<Integer> result = new ArrayList<>();
                JSONArray array = new JSONArray(favoritesJson);
                for (int i = 0; i < array.length(); i++) {
                    result.add(array.getInt(i));
                }

                this.favoriteIds = result;
            } catch (JSONException e) {
                Logger.warn(DialogMessageData.class.getSimpleName(), "json parse exception:json string:" + favoritesJson);
            }
        }
    }

    /**
     * 将@成员 转换为[@ id=]
     *
     * @param message 发送的消息
     * @param members 群成员
     * @return 包含[@ id=]的消息
     */
    public static String encodeMentions(String message, ArrayList<MemberData> members, HashMap<String, Integer> cardMap) {
        if (!message.isEmpty()) {
            if (members != null && members.size() > 0) {
                ArrayList<String> nicknames = new ArrayList<>();
                Pattern atPattern = Pattern.compile("@((\\w|\\s|[\\u4e00-\\u9fa5])+)\\u0001");
                Matcher atMatcher = atPattern.matcher(message);
                while (atMatcher.find()) {
                    if (!nicknames.contains(atMatcher.group(1))) {
                        nicknames.add(atMatcher.group(1));
                    }
                }
                for (String nickname : nicknames) {
                    for (MemberData data : members) {
                        if (nickname.equals(data.getName()) || nickname.equals(data.getMemberLetter())) {
                            String atMember = "[@ id=" + data.getMemberId() + "]@" + nickname + "[/@] ";
                            message = message.replace("@" + nickname + "\u0001", atMember);
                            break;
                        }
                    }
                }
            }
            if (cardMap != null && cardMap.size() > 0) {
                Pattern atPattern = Pattern.compile("@((\\w|\\s|[\\u4e00-\\u9fa5])+):\\u0001");
                Matcher atMatcher = atPattern.matcher(message);
                String nickname = "";
                while (atMatcher.find()) {
                    nickname = atMatcher.group(1);

                    Iterator iterator = cardMap.keySet().iterator();
                    while (iterator.hasNext()) {
                        String name = (String) iterator.next();
                        if (nickname.equals(name)) {
                            String atMember = "[@ id=" + String.valueOf(cardMap.get(name)) + "]@" + nickname + "[/@]";
                            message = message.replace("@" + nickname + ":\u0001", atMember + ":\u0001");
                            break;
                        }
                    }
                }
            }
        }
        return message.replaceAll("\u0001", " ");
    }

    public static String normalizeMentions(String message) {
        message = message.replaceAll("\u0001", "");
        Pattern regex = Pattern.compile("\\[@ id=\\w+\\](@(\\w|\\s|[\\u4e00-\\u9fa5])+)\\[\\/@\\]");
        Matcher regexMatcher = regex.matcher(message);
        if (regexMatcher.find()) {
            message = regexMatcher.replaceAll("$1\u0001");
        }

        return message;
    }

    /**
     * 解析消息中被@的成员名
     */
    private void parseMemberNames(String content) {
        ArrayList<String> memberNames = new ArrayList<>();
        Pattern pattern = Pattern.compile("\\[@ id=(.*?)\\](.*?)\\[/@\\]");
        Matcher matcher = pattern.matcher(content);
        while (matcher.find()) {
            if (!memberNames.contains(matcher.group(2))) {
                memberNames.add(matcher.group(2));
            }
        }

        if (memberNames.size() == 0) {
            pattern = Pattern.compile("(@(\\w|\\s|[\\u4e00-\\u9fa5]){0,20})\\u0001");
            matcher = pattern.matcher(content);
            while (matcher.find()) {
                if (!memberNames.contains(matcher.group(1))) {
                    memberNames.add(matcher.group(1));
                }
            }
        }

        this.memberNames = memberNames;
    }

    /**
     * 检查消息中是否有”@认证用户“
     */
    private boolean checkRemindMe(String content) {

        boolean result = false;
        Pattern pattern = Pattern.compile("\\[@ id=(.*?)\\](.*?)\\[/@\\]");
        Matcher matcher = pattern.matcher(content);
        ArrayList<Integer> memberIds = new ArrayList<>();
        while (matcher.find()) {
            try {
                if (!matcher.group(1).equals("all")) {
                    if (!memberIds.contains(Integer.parseInt(matcher.group(1)))) {
                        memberIds.add(Integer.parseInt(matcher.group(1)));
                    }
                } else {
                    result = true;
                    break;
                }
            } catch (Exception e) {
                Logger.error(TAG, "isRemindMessage" + e.getMessage());
            }
        }

        for (int i = 0; i < memberIds.size(); i++) {
            if (memberIds.get(i) == CloudApi.getInstance().getMemberId()) {
                result = true;
                break;
            }
        }

        return result;
    }

    private boolean parseImage(String content) {

        Pattern pattern = Pattern.compile("\\[img\\](.*?)\\[/img\\]");
        Matcher matcher = pattern.matcher(content);
        boolean result = false;

        if (matcher.find()) {
            result = true;
            imageUrl = matcher.group(1);
        }

        return result;
    }

    public FilePermission getFileState() {
        return getPermission();
    }

    public ArrayList<FileAttachment> getAttachments() {
        return FileAttachment.fromMessage(this);
    }

    /**
     * The members who collected the message; empty when nobody did.
     */
    public ArrayList<Integer> getCollectMemberIds() {
        return favoriteIds != null ? favoriteIds : new ArrayList<Integer>();
    }

    public String getFileId() {
        return messageId;
    }

    public long getVersion() {
        return revision;
    }

    /**
     * 0 for a message a member sent, 1 for a notice or an event of the dialog.
     */
    public int getType() {
        return TextUtils.isEmpty(act) || "message".equals(act) ? 0 : 1;
    }
}
