/*
 * Holds one file or folder attached to a dialog message. It is built from the server's file JSON
 * by fromJson or from a FileData3 by fromFileInfo, and turned back into a map by toMap using the
 * same keys fromJson reads. DialogMessageData builds each attachment through fromJson and sends it
 * through toMap. Instances can also be passed through an Android Parcel. getDisplayText builds the
 * text returned by getAvatarUrl on first use and caches it.
 */
package com.velvovik.cloud.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.account.FileTypeUtils;
import com.velvovik.library.util.Logger;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogMessageFileData implements Parcelable, NamedEntity, com.velvovik.library.data.Avatar {
    public static final Creator<DialogMessageFileData> CREATOR = new Creator<DialogMessageFileData>() {

        @Override
        public DialogMessageFileData[] newArray(int size) {
            return new DialogMessageFileData[size];
        }

        @Override
        public DialogMessageFileData createFromParcel(Parcel source) {
            return new DialogMessageFileData(source);
        }
    };
    private int mountId;
    private String hash;
    private String filename;
    private String fileHash;
    private String hid;
    private String displayText;
    private long reserved = 0;
    private int dir;
    private long fileSize;
    private String fullPath;
    private int status;
    private String extra;

    public DialogMessageFileData() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Reordering or adding a field on
     * one side without the other shifts every later value read back.
     */
    public DialogMessageFileData(Parcel source) {
        mountId = source.readInt();
        hash = source.readString();
        filename = source.readString();
        fileHash = source.readString();
        hid = source.readString();
        displayText = source.readString();
        dir = source.readInt();
        fileSize = source.readLong();
        fullPath = source.readString();
        status = source.readInt();
        extra = source.readString();
    }

    /**
     * Keeps only the first element of the array. A null or empty string and an empty array both
     * give null, and so does malformed JSON, which is the only case that logs a warning.
     */
    public static DialogMessageFileData fromJsonArray(String jsonArray) {
        if (!TextUtils.isEmpty(jsonArray)) {
            JSONArray array = null;
            try {
                array = new JSONArray(jsonArray);
                if (array.length() > 0) {
                    return fromJson(array.optJSONObject(0));
                }
            } catch (JSONException e) {
                Logger.warn("DialogMessageFileData","json parse exception:"+e.getMessage());
                return null;
            }
        }

        return null;
    }

    /**
     * Absent keys fall back to optString's empty string and to optInt/optLong's zero, so a partial
     * object still yields an entry. displayText and extra are left unset here.
     */
    public static DialogMessageFileData fromJson(JSONObject response) {
        if (response == null) {
            return null;
        }

        DialogMessageFileData fileData = new DialogMessageFileData();
        fileData.setFileHash(response.optString("filehash"));
        fileData.setFilename(response.optString("filename"));
        fileData.setHash(response.optString("hash"));
        fileData.setHid(response.optString("hid"));
        fileData.setMountId(response.optInt("mount_id"));
        fileData.setDir(response.optInt("dir"));
        fileData.setFileSize(response.optLong("filesize"));
        fileData.setFullPath(response.optString("fullpath"));
        fileData.setStatus(response.optInt("status"));

        return fileData;

    }

    /**
     * On the first call, formats AppSettings.nickName with hash, fileHash, the type FileTypeUtils
     * derives from filename and dir, and mountId, then caches the result. A value already restored
     * from a Parcel is returned as is and not rebuilt.
     */
    public String getDisplayText() {
        if (TextUtils.isEmpty(this.displayText)) {
            this.displayText = String.format(AppSettings.nickName, hash, fileHash,
                    FileTypeUtils.getFileType(filename, dir), mountId);
        }

        return displayText;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This write order is the contract the Parcel constructor reads back; keep both in step.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mountId);
        dest.writeString(hash);
        dest.writeString(filename);
        dest.writeString(fileHash);
        dest.writeString(hid);
        dest.writeString(displayText);
        dest.writeInt(dir);
        dest.writeLong(fileSize);
        dest.writeString(fullPath);
        dest.writeInt(status);
        dest.writeString(extra);
    }

    /**
     * getId and getMountId return the same mountId value.
     */
    @Override
    public int getId() {
        return mountId;
    }

    public void setMountId(int mountId) {
        this.mountId = mountId;
    }

    /**
     * getName returns hash, not filename.
     */
    @Override
    public String getName() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFileHash() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public String getHid() {
        return hid;
    }

    public void setHid(String hid) {
        this.hid = hid;
    }

    /**
     * getState returns dir, the same value as getDir and getType.
     */
    @Override
    public int getState() {
        return dir;
    }

    public void setDir(int dir) {
        this.dir = dir;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * When dir is 1 the path ends with exactly one slash: "docs/a" becomes "docs/a/" and "docs/a/"
     * stays unchanged. For any other dir, fullPath is returned as stored.
     */
    public String getFullPath() {
        return dir == 1 ? fullPath + (fullPath.endsWith("/") ? "" : "/") : fullPath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public int getMountId() {
        return mountId;
    }

    public int getDir() {
        return dir;
    }

    public int getType() {
        return dir;
    }

    public String getHash() {
        return hash;
    }

    /**
     * Copies eight fields from the FileData3. status stays 0 and displayText stays unset until
     * getDisplayText builds it.
     */
    public static DialogMessageFileData fromFileInfo(FileData3 f) {
        DialogMessageFileData fileData = new DialogMessageFileData();
        fileData.setMountId(f.getMountId());
        fileData.setFileSize(f.getFileSize());
        fileData.setDir(f.getDir());
        fileData.setFileHash(f.getFileHash());
        fileData.setHid(f.getHid());
        fileData.setHash(f.getHash());
        fileData.setFilename(f.getFileName());
        fileData.setFullPath(f.getFullPath());
        return fileData;
    }

    /**
     * Keys match the ones fromJson reads, so a map sent and parsed back restores these eight
     * fields. status, displayText and extra are not included.
     */
    public HashMap<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("mount_id", mountId);
        map.put("hash", hash);
        map.put("filename", filename);
        map.put("filehash", fileHash);
        map.put("hid", hid);
        map.put("filesize", fileSize);
        map.put("dir", dir);
        map.put("fullpath", fullPath);

        return map;
    }

    @Override
    public AvatarType getAvatarType() {
        return AvatarType.FILE;
    }

    /**
     * Returns the formatted display text from getDisplayText rather than a fetched URL.
     */
    @Override
    public String getAvatarUrl() {
        return getDisplayText();
    }
}
