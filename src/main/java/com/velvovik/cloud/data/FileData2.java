/*
 * Holds one file entry, parsed from JSON or copied from a FileData3, and exposes it as a named
 * entity and as an avatar whose URL is a lazily formatted preview link. setHash stores into
 * fileName, setFileName into fileHash and setFileHash into hashCode2, and fromJson and
 * fromFileInfo both go through these setters. As a result the JSON key hash is what getName
 * returns, and filehash feeds hashCode2. Parcel writing and reading use one shared field order.
 */
package com.velvovik.cloud.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.account.FileTypeUtils;
import com.velvovik.library.data.Avatar;

import org.json.JSONObject;

public class FileData2 implements Parcelable, NamedEntity, Avatar {
    private int mountId;

    private int dir;

    private String fileName;

    private String fileHash;

    private String hashCode2;

    private String hid;

    private long fileSize = 0;

    private String fullPath;

    private String previewUrl;

    private boolean exist = true;

    private long defaultTime = 0;

    public FileData2() {

    }

    /**
     * previewUrl is restored as well, so a URL already built by getPreviewUrl survives parcelling.
     */
    public FileData2(Parcel in) {
        mountId = in.readInt();
        fileName = in.readString();
        fileHash = in.readString();
        hashCode2 = in.readString();
        hid = in.readString();
        previewUrl = in.readString();

        dir = in.readInt();
        fileSize = in.readLong();
        fullPath = in.readString();

        exist = in.readByte() != 0;
    }

    public static FileData2 fromJson(JSONObject json) {
        // Unlike the dialog parsers, a null json returns null instead of an empty object.
        FileData2 data = null;
        if (json != null) {
            data = new FileData2();
            data.setFileHash(json.optString("filehash"));
            data.setFileName(json.optString("filename"));
            data.setHash(json.optString("hash"));
            data.setHid(json.optString("hid"));
            data.setMountId(json.optInt("mount_id"));
            data.setDir(json.optInt("dir"));
            data.setFileSize(json.optLong("filesize"));
            data.setFullPath(json.optString("fullpath"));
            // A missing exist key counts as 1, so files exist by default; only the value 1 gives
            // true, so 0 or 2 both give false.
            boolean exist = json.optInt("exist", 1) == 1;
            data.setExist(exist);
        }

        return data;
    }

    public String getPreviewUrl() {
        if (TextUtils.isEmpty(previewUrl)) {
            // Formats AppSettings.nickName with fileName, hashCode2, the type label of fileHash
            // and mountId, then caches it, so later changes to those fields do not rebuild an
            // existing URL.
            previewUrl = String.format(AppSettings.nickName, fileName, hashCode2, FileTypeUtils.getTypeLabel(fileHash), mountId);
        }

        return previewUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mountId);
        dest.writeString(fileName);
        dest.writeString(fileHash);
        dest.writeString(hashCode2);
        dest.writeString(hid);
        dest.writeString(previewUrl);

        dest.writeInt(dir);
        dest.writeLong(fileSize);
        dest.writeString(fullPath);

        dest.writeByte((byte) (this.exist ? 1 : 0));
    }

    public static final Creator<FileData2> CREATOR = new Creator<FileData2>() {
        @Override
        public FileData2 createFromParcel(Parcel in) {
            return new FileData2(in);
        }

        @Override
        public FileData2[] newArray(int size) {
            return new FileData2[size];
        }
    };

    @Override
    public int getId() {
        // getId reports mountId, and getState below reports dir.
        return mountId;
    }

    public void setMountId(int mountId) {
        this.mountId = mountId;
    }

    @Override
    public String getName() {
        return fileName;
    }

    public void setHash(String fileName) {
        this.fileName = fileName;
    }

    public String getFileHash() {
        return fileHash;
    }

    public void setFileName(String fileHash) {
        this.fileHash = fileHash;
    }

    public void setFileHash(String hashCode2) {
        this.hashCode2 = hashCode2;
    }

    public void setHid(String hid) {
        this.hid = hid;
    }

    @Override
    public int getState() {
        return dir;
    }

    public void setDir(int dir) {
        this.dir = dir;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public static FileData2 fromFileInfo(FileData3 f) {
        FileData2 fileData2 = new FileData2();
        // Uses the same setters as fromJson, so each FileData3 value lands where the matching JSON
        // key would: getHash in fileName, getFileName in fileHash and getFileHash in hashCode2,
        // while exist keeps its default of true.
        fileData2.setMountId(f.getMountId());
        fileData2.setFileSize(f.getFileSize());
        fileData2.setDir(f.getDir());
        fileData2.setFileHash(f.getFileHash());
        fileData2.setHid(f.getHid());
        fileData2.setHash(f.getHash());
        fileData2.setFileName(f.getFileName());
        fileData2.setFullPath(f.getFullPath());
        return fileData2;
    }

    @Override
    public AvatarType getAvatarType() {
        return AvatarType.FILE;
    }

    @Override
    public String getAvatarUrl() {
        return getPreviewUrl();
    }

    public void setExist(boolean exist) {
        this.exist = exist;
    }
}
