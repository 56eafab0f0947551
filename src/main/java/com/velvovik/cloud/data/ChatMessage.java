package com.velvovik.cloud.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velvovik.cloud.AppSettings;
import com.velvovik.library.data.Avatar;
import com.velvovik.library.data.AvatarProvider;
import com.velvovik.library.data.BaseData;
import com.velvovik.library.util.MessageFormatter;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ChatMessage extends BaseData implements android.os.Parcelable, AvatarProvider {

    private int memberId;
    private String message;
    private long datelineMs;
    private String memberName;
    private ArrayList<String> mentionUsers = new ArrayList<String>();
    private int corpId;
    private String avatarUrl = "";

    public ChatMessage() {
    }

    public ArrayList<String> getMentionUsers(){
        return mentionUsers;
    }

    public static ChatMessage fromJson(JSONObject obj) {

        ChatMessage chatMemberData = null;

        if (obj != null) {
            chatMemberData = new ChatMessage();
            chatMemberData.setMemberId(obj.optInt("member_id"));
            chatMemberData.setMessage(obj.optString("message"));
            chatMemberData.setDatelineMs(obj.optLong("datelinems"));
            chatMemberData.setMemberName(obj.optString("member_name"));
        }
        return chatMemberData;
    }

    public String getMessage(){
        if (TextUtils.isEmpty(message)){
            return "";
        }else {
            message = DialogMessageData.normalizeMentions(message);
            return MessageFormatter.format(message);
        }
    }

    public void setMessage(String message) {
        this.message = message;
        if( ! TextUtils.isEmpty(message) ){

            ArrayList<String> mentiondUserList = new ArrayList<String>();
            Matcher matcher = Pattern.compile("\\[@ id=(.*?)\\](.*?)\\[/@\\]").matcher(message);
            while (matcher.find()) {
                mentiondUserList.add(matcher.group(2));
            }
            if (mentiondUserList.size() == 0) {
                // Older format: "@name" terminated by the 0x01 control character
                matcher = Pattern.compile("(@(\\w|\\s|[\\u4e00-\\u9fa5])+)\\u0001").matcher(message);
                while (matcher.find()) {
                    mentiondUserList.add(matcher.group(1));
                }
                matcher = Pattern.compile("(@(\\w|\\s|[\\u4e00-\\u9fa5])+):\\u0001").matcher(message);
                while (matcher.find()) {
                    mentiondUserList.add(matcher.group(1));
                }
                this.message = message.replaceAll("\u0001", " ");
            }
            mentionUsers = mentiondUserList;
        }
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public int getMemberId() {
        return memberId;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    public long getDatelineMs() {
        return datelineMs;
    }

    public void setDatelineMs( long datelineMs ) {
        this.datelineMs = datelineMs;
    }

    public void setCorpId(int corpId) {
        this.corpId = corpId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.memberId);
        dest.writeString(this.message);
        dest.writeLong(this.datelineMs);
        dest.writeString(this.memberName);
        dest.writeInt(this.corpId);
    }

    public ChatMessage(Parcel in){
        this.memberId = in.readInt();
        this.message = in.readString();
        this.datelineMs = in.readLong();
        this.memberName = in.readString();
        this.corpId = in.readInt();
    }

    public static final Creator<ChatMessage> CREATOR = new Creator<ChatMessage>() {
        public ChatMessage createFromParcel(Parcel source) {
            return new ChatMessage(source);
        }
        public ChatMessage[] newArray(int size) {
            return new ChatMessage[size];
        }
    };

    public String buildAvatarUrl(){
        if (TextUtils.isEmpty(this.avatarUrl)){
            this.avatarUrl = String.format(AppSettings.syncDir, this.memberId, this.corpId, 128);
        }
        return this.avatarUrl;
    }

    @Override
    public Avatar.AvatarType getAvatarType() {
        return Avatar.AvatarType.MEMBER;
    }

    @Override
    public String getAvatarUrl() {
        return buildAvatarUrl();
    }
}
