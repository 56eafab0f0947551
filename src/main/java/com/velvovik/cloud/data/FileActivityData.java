/*
 * Holds one file activity record from a JSON response and supplies the member avatar for list
 * display. parseFromJson fills every field except entId, which the list parser sets afterwards.
 * The file name and the folder flag are derived from the stored path and hash during parsing.
 * buildAvatarUrl formats the URL from memberId and entId on first use and caches it, so both ids
 * must be set before the avatar is first requested.
 */
package com.velvovik.cloud.data;

import android.text.TextUtils;

import com.velvovik.cloud.AppSettings;
import com.velvovik.library.data.Avatar;
import com.velvovik.library.data.ListItem;
import com.velvovik.library.util.Util;

import org.json.JSONObject;

public class FileActivityData implements Avatar,
        ListItem {
    private long dateline;
    private String actName;
    private String memberName;
    private String fullPath;
    private String fileName;
    private String fileHash;
    private String hid;
    private long fileSize;
    private int version;
    private int memberId;
    private int entId;
    /**
     * 1 when the entry has no file hash, otherwise 0.
     */
    private int folder;
    private int mountId;
    /**
     * Empty until buildAvatarUrl first runs; the empty string marks the URL as not yet built.
     */
    private String avatarUrl = "";
    private String hash;

    public void setEntId(int entId) {
        this.entId = entId;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getFileHash() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getActName() {
        return actName;
    }

    public void setActName(String actName) {
        this.actName = actName;
    }

    public long getDateline() {

        return dateline;
    }

    public void setDateline(long dateline) {
        this.dateline = dateline;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    /**
     * Returns null for a null object. Missing keys fall back to zero from optLong and optInt and
     * to the empty string from optString, so a sparse entry still yields an object.
     */
    public static FileActivityData parseFromJson(JSONObject json) {

        if (json == null) {
            return null;
        }

        FileActivityData fileData = new FileActivityData();

        fileData.setDateline(json.optLong("dateline"));
        fileData.setActName(json.optString("act_name"));
        fileData.setMemberName(json.optString("member_name"));
        fileData.setFullPath(json.optString("fullpath"));
        // Must run after setFullPath, because the name is taken from the path already stored on
        // the object.
        fileData.setFileName(Util.getNameFromPath(fileData.fullPath));
        fileData.setFileHash(json.optString("filehash"));
        fileData.setFileSize(json.optLong("filesize"));
        // An entry without a file hash is a folder
        fileData.setFolder(TextUtils.isEmpty(fileData.fileHash) ? 1 : 0);
        fileData.setMountId(json.optInt("mount_id"));
        fileData.setHid(json.optString("hid"));
        fileData.setMemberId(json.optInt("member_id"));
        fileData.setVersion(json.optInt("version"));
        fileData.setHash(json.optString("hash"));

        return fileData;
    }

    public String getFullPath() {
        return fullPath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Returns the int flag rather than a boolean: 1 means folder, 0 means file.
     */
    public int isFolder() {
        return folder;
    }

    public void setFolder(int folder) {
        this.folder = folder;
    }

    public int getMountId() {
        return mountId;
    }

    public void setMountId(int mountId) {
        this.mountId = mountId;
    }

    public String getHid() {
        return hid;
    }

    public void setHid(String hid) {
        this.hid = hid;
    }

    public String buildAvatarUrl() {
        if (TextUtils.isEmpty(avatarUrl)) {
            // The arguments are memberId, entId and 128, in that order; for example memberId 7 and
            // entId 3 pass 7, 3, 128. Later changes to either id do not refresh a URL that is
            // already built.
            avatarUrl = String.format(AppSettings.syncDir, memberId, entId, 128);
        }

        return avatarUrl;
    }

    @Override
    public Avatar.AvatarType getAvatarType() {
        return Avatar.AvatarType.MEMBER;
    }

    @Override
    public String getAvatarUrl() {
        return buildAvatarUrl();
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }
}
