/*
 * Describes an available app update: version, download URL, file name, hash, notes, size and a
 * force flag. fromJson fills it from a JSON string. Parcelable support lets an instance travel
 * between Android components, writing and reading the fields in one shared order.
 */
package com.velvovik.cloud.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvovik.library.data.BaseData;

import org.json.JSONObject;

public class UpdateInfo extends BaseData implements Parcelable{
    private String version;
    private String url;
    private String filename;
    private String filehash;
    private String memo;
    private long fileSize;
    private boolean forceUpdate;

    /**
     * Rebuilds instances through the protected Parcel constructor.
     */
    public static final Creator<UpdateInfo> CREATOR = new Creator<UpdateInfo>() {
        @Override
        public UpdateInfo createFromParcel(Parcel source) {
            return new UpdateInfo(source);
        }

        @Override
        public UpdateInfo[] newArray(int size) {
            return new UpdateInfo[size];
        }
    };

    public UpdateInfo() {}

    /**
     * Reads in the exact order writeToParcel writes. Adding or reordering a field in one place
     * without the other shifts every later read.
     */
    protected UpdateInfo(Parcel in) {
        version = in.readString();
        url = in.readString();
        filename = in.readString();
        filehash = in.readString();
        memo = in.readString();
        fileSize = in.readLong();
        // The boolean travels as one byte, and any nonzero value reads as true.
        forceUpdate = in.readByte() != 0;
    }

    public long getFilesize() {
        return fileSize;
    }

    public void setFilesize(long filesize) {
        this.fileSize = filesize;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setFilehash(String filehash) {
        this.filehash = filehash;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    /**
     * Returns null when the text is not a JSON object. Missing keys become empty strings, or 0 for
     * the file size. forceUpdate is not read here, so it stays false until setForceUpdate is
     * called.
     */
    public static UpdateInfo fromJson(String jsonStr) {
        JSONObject jsonObject = null;
        UpdateInfo info = null;
        try {
            jsonObject = new JSONObject(jsonStr);
        } catch (Exception e) {}

        if (jsonObject != null) {
            info = new UpdateInfo();
            info.setUrl(jsonObject.optString("url"));
            info.setVersion(jsonObject.optString("version"));
            info.setUrl(jsonObject.optString("url"));
            info.setFilename(jsonObject.optString("filename"));
            info.setMemo(jsonObject.optString("memo"));
            info.setFilehash(jsonObject.optString("filehash"));
            info.setFilesize(jsonObject.optLong("filesize"));
        }

        return info;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(version);
        dest.writeString(url);
        dest.writeString(filename);
        dest.writeString(filehash);
        dest.writeString(memo);
        dest.writeLong(fileSize);
        // Writes 1 for true and 0 for false, which matches the nonzero check in the Parcel
        // constructor.
        dest.writeByte((byte) (forceUpdate ? 1 : 0));
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }
}
