/*
 * Models one entry of a library, built from one of several sources: a server reply through
 * fromJson, a folder listing through the fromJson overload that adds the listed folder and its
 * power keys, a file info reply through fromBundle, a chat attachment through fromAttachment, or a
 * parcel through CREATOR. Setters keep strings non-null, and missing names and parents are derived
 * from the full path by nameOf and parentOf. Permission is parsed from the property text on
 * demand, with the listing's folderPermission preferred by getFolderPermission. The thumbnail URL
 * is built once and then stored, and writeToParcel and createFromParcel must keep the same field
 * order.
 */
package com.velvovik.cloud.data;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.R;
import com.velvovik.cloud.account.FileTypeUtils;
import com.velvovik.cloud.database.DownloadContract;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.library.data.BaseData;
import com.velvovik.library.util.Logger;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A file or folder of a library, as the server lists it and as the local compare database
 * stores it. Several members carry two spellings (getFileName/getFilename, getFullPath/getFullpath,
 * ...) for the same value.
 */
public class FileData3 extends BaseData implements Parcelable {
    private int id;
    private int mountId;
    private String fullPath = "";
    private String parentPath = "";
    private String fileName = "";
    /**
     * 1 marks a folder: createReturnItem sets it, and getIconResId picks the folder icon for it.
     */
    private int dir;
    private String fileHash = "";
    private long fileSize;
    private String uuidHash = "";
    private String hid = "";
    private int version;
    private long lastTime;
    private int lastId;
    private String lastName = "";
    private long creatorTime;
    private int creatorId;
    private String creatorName = "";
    private int lock;
    /**
     * The raw text of the entry's permission JSON; getPermission parses it on each call.
     */
    private String property = "";
    /**
     * Built from the listing's power keys, and preferred over property in getFolderPermission.
     */
    private FilePermission folderPermission;
    /**
     * Holds a DownloadContract.TransferState ordinal, so its meaning depends on the order of that
     * enum's constants.
     */
    private int status;
    /**
     * An empty value makes getLocalPath fall back to the library path.
     */
    private String localPath = "";
    private String downloadUrl = "";
    private String imageUrl = "";
    private String thumbnailUrl = "";
    private String fileUrl = "";
    private long uploadTime;
    /**
     * Set together with uploadTime; while it is 0, getPhotoDateline uses lastTime.
     */
    private long photoDateline;
    /**
     * Starts empty rather than null, and fromJson replaces it only when the reply has a favorites
     * array.
     */
    private int[] favorites = new int[0];
    private boolean returnItem;
    private boolean checked;
    private boolean preCheck;
    private boolean typeFlag;
    private boolean pinned;
    private int pinOrder;
    /**
     * -1 means no sort index, and hasSortIndex tests for 0 or more.
     */
    private int sortIndex = -1;

    public FileData3() {
    }

    /**
     * The back-to-parent row. Only returnItem and dir are set, so it has no path or name and shows
     * the folder icon.
     */
    public static FileData3 createReturnItem() {
        FileData3 fileData = new FileData3();
        fileData.returnItem = true;
        fileData.dir = 1;
        return fileData;
    }

    public static FileData3 createHeaderItem() {
        return createReturnItem();
    }

    public static FileData3 createParentItem() {
        return createReturnItem();
    }

    /**
     * Missing keys become "" or 0. The file name falls back to the last part of the full path.
     */
    public static FileData3 fromJson(JSONObject json) {
        // Null in gives null out, and the folder-listing overload passes that on.
        if (json == null) {
            return null;
        }
        FileData3 fileData = new FileData3();
        fileData.mountId = json.optInt("mount_id");
        fileData.setFullPath(json.optString("fullpath"));
        fileData.fileName = json.optString("filename");
        if (TextUtils.isEmpty(fileData.fileName)) {
            // Example: a missing filename with fullpath docs/sub/a.txt gives a.txt.
            fileData.fileName = nameOf(fileData.fullPath);
        }
        // Example: docs/sub/a.txt gives docs/sub/, and a top-level entry gets an empty parent.
        fileData.parentPath = parentOf(fileData.fullPath);
        fileData.dir = json.optInt("dir");
        fileData.fileHash = json.optString("filehash");
        fileData.fileSize = json.optLong("filesize");
        fileData.uuidHash = json.optString("hash");
        fileData.hid = json.optString("hid");
        fileData.version = json.optInt("version");
        fileData.lastTime = json.optLong("last_dateline");
        fileData.lastId = json.optInt("last_member_id");
        fileData.lastName = json.optString("last_member_name");
        fileData.creatorTime = json.optLong("create_dateline");
        fileData.creatorId = json.optInt("create_member_id");
        fileData.creatorName = json.optString("create_member_name");
        fileData.lock = json.optInt("lock");
        // An entry the server lists is in the cloud, as the database marks listed rows.
        fileData.status = DownloadContract.TransferState.REMOTE.ordinal();
        Object property = json.opt("property");
        // A JSON null or a missing key gives an empty property. An object is kept as its JSON
        // text, so getPermission can parse it again.
        fileData.property = property == null || property == JSONObject.NULL ? "" : property.toString();
        fileData.thumbnailUrl = json.optString("thumbnail");
        fileData.imageUrl = json.optString("preview");
        fileData.fileUrl = json.optString("file_url");
        // Falls back to the urls key when uris is absent, and only the first address becomes the
        // download URL.
        JSONArray uris = json.optJSONArray("uris");
        if (uris == null) {
            uris = json.optJSONArray("urls");
        }
        if (uris != null && uris.length() > 0) {
            fileData.downloadUrl = uris.optString(0);
        }
        JSONArray favorites = json.optJSONArray("favorites");
        if (favorites != null) {
            fileData.favorites = new int[favorites.length()];
            for (int i = 0; i < favorites.length(); i++) {
                // optInt gives 0 for entries that are not numbers.
                fileData.favorites[i] = favorites.optInt(i);
            }
        }
        return fileData;
    }

    /**
     * An entry of a folder listing: path is the listed folder and powers its permission keys.
     */
    public static FileData3 fromJson(JSONObject json, String path, ArrayList<String> powers) {
        FileData3 fileData = fromJson(json);
        if (fileData == null) {
            return null;
        }
        // Replaces the parent computed from the full path with the listed folder as given, turning
        // null into an empty string.
        fileData.parentPath = path == null ? "" : path;
        if (powers != null) {
            // The power keys are turned into JSON array text, which FilePermission then parses.
            fileData.folderPermission = FilePermission.fromJsonArray(new JSONArray(powers).toString());
        }
        return fileData;
    }

    /**
     * Parses a file/info reply. Returns null when the body is missing or not a JSON object.
     */
    public static FileData3 fromBundle(Bundle bundle) {
        JSONObject json;
        try {
            // Any failure while reading or parsing the body, including a missing bundle or
            // response, lands in the catch and gives null.
            json = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {
            Logger.e("FileData3", "fromBundle:" + e.getMessage());
            return null;
        }
        int code = bundle.getInt("code");
        FileData3 fileData;
        // Only 200 parses the entry. Any other code gives an empty entry that carries the server's
        // error code and message, and the reply code is set on both.
        if (code == 200) {
            fileData = fromJson(json);
        } else {
            fileData = new FileData3();
            fileData.setErrorCode(json.optInt("error_code"));
            fileData.setErrorMsg(json.optString("error_msg"));
        }
        fileData.setCode(code);
        return fileData;
    }

    public static FileData3 fromAttribute(Bundle bundle) {
        return fromBundle(bundle);
    }

    /**
     * The library file a chat attachment points at.
     */
    public static FileData3 fromAttachment(FileAttachment attachment) {
        FileData3 fileData = new FileData3();
        fileData.mountId = attachment.getMountId();
        fileData.setFullPath(attachment.getFullPath());
        // The parent is derived from the path the same way fromJson does it.
        fileData.parentPath = parentOf(fileData.fullPath);
        fileData.setFileName(attachment.getFilename());
        fileData.setFileHash(attachment.getFileHash());
        fileData.setUuidHash(attachment.getHash());
        fileData.fileSize = attachment.getFilesize();
        fileData.dir = attachment.getDir();
        // The attachment time is divided by 1000 to get seconds, so 90000 becomes 90.
        fileData.lastTime = attachment.getTimestamp() / 1000;
        return fileData;
    }

    public static FileData3 create(FileAttachment attachment) {
        return fromAttachment(attachment);
    }

    private static String nameOf(String path) {
        // One trailing slash is dropped first, so the folder path docs/sub/ gives sub, and a path
        // without slashes comes back whole.
        String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return trimmed.substring(trimmed.lastIndexOf('/') + 1);
    }

    private static String parentOf(String path) {
        String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        int index = trimmed.lastIndexOf('/');
        // The parent keeps its trailing slash, and with no slash the parent is empty.
        return index < 0 ? "" : trimmed.substring(0, index + 1);
    }

    // The pseudo row that leads back to the parent folder

    public boolean isReturnItem() {
        return returnItem;
    }

    public boolean isHeaderItem() {
        return returnItem;
    }

    public boolean isParentItem() {
        return returnItem;
    }

    public boolean isFolder() {
        return returnItem;
    }

    // Identity and path

    public void setId(int id) {
        this.id = id;
    }

    public int getMountId() {
        return mountId;
    }

    public void setMountId(int mountId) {
        this.mountId = mountId;
    }

    /**
     * getFullPath, getFullpath and getPath all read this one field, and the path setters all go
     * through setFullPath, so null becomes an empty string.
     */
    public String getFullPath() {
        return fullPath;
    }

    public String getFullpath() {
        return fullPath;
    }

    public String getPath() {
        return fullPath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath == null ? "" : fullPath;
    }

    public void setFullpath(String fullPath) {
        setFullPath(fullPath);
    }

    public void setPath(String path) {
        setFullPath(path);
    }

    public String getParentPath() {
        return parentPath;
    }

    public String getParent() {
        return parentPath;
    }

    public void setParentPath(String parentPath) {
        this.parentPath = parentPath == null ? "" : parentPath;
    }

    public void setParent(String parent) {
        setParentPath(parent);
    }

    /**
     * The four name getters return the same field.
     */
    public String getFileName() {
        return fileName;
    }

    public String getFilename() {
        return fileName;
    }

    public String getName() {
        return fileName;
    }

    public String getDownloadName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName == null ? "" : fileName;
    }

    public void setFilename(String fileName) {
        setFileName(fileName);
    }

    public void setName(String name) {
        setFileName(name);
    }

    /**
     * getDir, getType, getDirType, getItemType and getFileType all return dir, so each gives 1 for
     * a folder rather than a file kind.
     */
    public int getDir() {
        return dir;
    }

    public int getType() {
        return dir;
    }

    public int getDirType() {
        return dir;
    }

    public int getItemType() {
        return dir;
    }

    public int getFileType() {
        return dir;
    }

    public void setDir(int dir) {
        this.dir = dir;
    }

    public void setType(int type) {
        this.dir = type;
    }

    public String getFileHash() {
        return fileHash;
    }

    public String getFilehash() {
        return fileHash;
    }

    public String getServerPath() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash == null ? "" : fileHash;
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getFilesize() {
        return fileSize;
    }

    public long getSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * The path hash the server gives each entry; the compare database keeps it as uuidhash.
     */
    public String getUuidHash() {
        return uuidHash;
    }

    public String getUuid() {
        return uuidHash;
    }

    public String getHash() {
        return uuidHash;
    }

    public void setUuidHash(String uuidHash) {
        this.uuidHash = uuidHash == null ? "" : uuidHash;
    }

    public void setHash(String hash) {
        setUuidHash(hash);
    }

    public String getRemoteHash() {
        return fileHash;
    }

    public String getHid() {
        return hid;
    }

    public void setHid(String hid) {
        this.hid = hid;
    }

    // Who and when. Datelines are in seconds.

    public long getLastTime() {
        return lastTime;
    }

    public long getLastDateline() {
        return lastTime;
    }

    public long getDateline() {
        return lastTime;
    }

    public long getModifyTime() {
        // Converts the seconds dateline to milliseconds, so 90 gives 90000.
        return lastTime * 1000;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public int getLastId() {
        return lastId;
    }

    public void setLastId(int lastId) {
        this.lastId = lastId;
    }

    public String getLastName() {
        return lastName;
    }

    public String getLastMemberName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName == null ? "" : lastName;
    }

    public long getCreatorTime() {
        return creatorTime;
    }

    public void setCreatorTime(long creatorTime) {
        this.creatorTime = creatorTime;
    }

    public int getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(int creatorId) {
        this.creatorId = creatorId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName == null ? "" : creatorName;
    }

    public long getPhotoDateline() {
        // Falls back to the last change time while no upload time is set.
        return photoDateline > 0 ? photoDateline : lastTime;
    }

    public void setUploadTime(long uploadTime) {
        // uploadTime and photoDateline are always set together here.
        this.uploadTime = uploadTime;
        this.photoDateline = uploadTime;
    }

    // Lock and permission. lock is 0 for none, 1 locked by another member, 2 locked by me.

    public int getLock() {
        return lock;
    }

    public int getLockState() {
        return lock;
    }

    public int getLockCount() {
        return lock;
    }

    public void setLock(int lock) {
        this.lock = lock;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property == null ? "" : property;
    }

    public void setPermissionJson(String permissionJson) {
        setProperty(permissionJson);
    }

    /**
     * The entry's own permission from its property; null when it carries none, and callers then
     * use the listed folder's or the library's permission.
     */
    public FilePermission getPermission() {
        // Parsed fresh on every call. An empty property, or text that is not a JSON object, gives
        // null, the second after logging.
        if (!TextUtils.isEmpty(property)) {
            try {
                JSONObject json = new JSONObject(property);
                // A property holding the permisson key is read as a collection entry through
                // fromCollectionJson; any other object goes to fromJson.
                return json.has("permisson") ? FilePermission.fromCollectionJson(json) : FilePermission.fromJson(json);
            } catch (JSONException e) {
                Logger.e("FileData3", "permission:" + e.getMessage());
            }
        }
        return null;
    }

    public FilePermission getFilePermission() {
        return getPermission();
    }

    /**
     * The permission in the listed folder; an entry read back from the file database carries it in
     * its property instead.
     */
    public FilePermission getFolderPermission() {
        return folderPermission != null ? folderPermission : getPermission();
    }

    public MountInfo2 getMountInfo() {
        // Looks the library up by mountId in MountDataBaseManager on every call; nothing is cached
        // here.
        return MountDataBaseManager.getInstance().getMount(mountId);
    }

    public int[] getFavorites() {
        return favorites;
    }

    // Transfer and display

    public int getStatus() {
        return status;
    }

    public int getState() {
        return status;
    }

    public int getTransferState() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setState(int state) {
        this.status = state;
    }

    public void setTransferState(int transferState) {
        this.status = transferState;
    }

    /**
     * The file's path in its library, unless a path on the device was set (an upload's source).
     */
    public String getLocalPath() {
        // Example: with no local path and full path docs/a.txt, this gives docs/a.txt; after
        // setLocalPath("/sdcard/a.txt") it gives that device path instead.
        return TextUtils.isEmpty(localPath) ? fullPath : localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath == null ? "" : localPath;
    }

    public void setPreCheck(boolean preCheck) {
        this.preCheck = preCheck;
    }

    public boolean isTypeFlag() {
        return typeFlag;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getImageUrl() {
        // With no preview URL the thumbnail URL is used, which may build and store it.
        return TextUtils.isEmpty(imageUrl) ? getThumbnailUrl() : imageUrl;
    }

    public String getPreviewUrl() {
        return getImageUrl();
    }

    /**
     * The server's thumbnail URL, or one built from the thumbnail URL format.
     */
    public String getThumbnailUrl() {
        // Built only when no URL is stored and the format setting is non-empty. The result is kept
        // in thumbnailUrl, so later calls reuse it even if the hashes or the name change.
        if (TextUtils.isEmpty(thumbnailUrl) && !TextUtils.isEmpty(AppSettings.nickName)) {
            thumbnailUrl = String.format(AppSettings.nickName, uuidHash, fileHash,
                    FileTypeUtils.getFileType(fileName, dir), mountId);
        }
        return thumbnailUrl;
    }

    public String getThumbnail() {
        return getThumbnailUrl();
    }

    public String getThumbnailKey() {
        return getThumbnailUrl();
    }

    public int getIconResId(Context context) {
        // Folders get the folder icon, and files get one that FileTypeUtils chooses from the name.
        return dir == 1 ? R.drawable.yk_ic_dir : FileTypeUtils.getIconResId(context, fileName);
    }

    public int getIconRes(Context context) {
        return getIconResId(context);
    }

    // List state

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /** The same mark as checked: the list's edit mode sets it under this name and the adapter reads it as checked. */
    public boolean isSelected() {
        return checked;
    }

    public void setSelected(boolean selected) {
        this.checked = selected;
    }

    public boolean isPinned() {
        return pinned;
    }

    public int getPinOrder() {
        return pinOrder;
    }

    public boolean hasSortIndex() {
        return sortIndex >= 0;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public String getSortKey() {
        // Lower-cased with the default locale, so the order can differ between device languages.
        return fileName.toLowerCase(Locale.getDefault());
    }

    public String getSortName() {
        return getSortKey();
    }

    /**
     * Names starting with a digit sort first, then letters, then everything else.
     */
    public int getSortPriority() {
        // Example: 7days.doc gives 0, Report gives 1, _tmp gives 2, and an empty name gives 2.
        // Character.isLetter also counts letters outside the Latin alphabet.
        if (fileName.length() == 0) {
            return 2;
        }
        char first = fileName.charAt(0);
        if (Character.isDigit(first)) {
            return 0;
        }
        return Character.isLetter(first) ? 1 : 2;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * createFromParcel reads the fields back in this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The inherited code and error fields go first. Changing this order, or adding a field,
        // needs the same change in createFromParcel.
        dest.writeInt(code);
        dest.writeInt(error_code);
        dest.writeString(error_msg);
        dest.writeInt(id);
        dest.writeInt(mountId);
        dest.writeString(fullPath);
        dest.writeString(parentPath);
        dest.writeString(fileName);
        dest.writeInt(dir);
        dest.writeString(fileHash);
        dest.writeLong(fileSize);
        dest.writeString(uuidHash);
        dest.writeString(hid);
        dest.writeInt(version);
        dest.writeLong(lastTime);
        dest.writeInt(lastId);
        dest.writeString(lastName);
        dest.writeLong(creatorTime);
        dest.writeInt(creatorId);
        dest.writeString(creatorName);
        dest.writeInt(lock);
        dest.writeString(property);
        // Written with writeParcelable, which also handles null, so an entry without a folder
        // permission survives the trip.
        dest.writeParcelable(folderPermission, flags);
        dest.writeInt(status);
        dest.writeString(localPath);
        dest.writeString(downloadUrl);
        dest.writeString(imageUrl);
        dest.writeString(thumbnailUrl);
        dest.writeString(fileUrl);
        dest.writeLong(uploadTime);
        dest.writeLong(photoDateline);
        dest.writeIntArray(favorites);
        // Booleans travel as single bytes, 1 for true.
        dest.writeByte((byte) (returnItem ? 1 : 0));
        dest.writeByte((byte) (checked ? 1 : 0));
        dest.writeByte((byte) (preCheck ? 1 : 0));
        dest.writeByte((byte) (typeFlag ? 1 : 0));
        dest.writeByte((byte) (pinned ? 1 : 0));
        dest.writeInt(pinOrder);
        dest.writeInt(sortIndex);
    }

    public static final Parcelable.Creator<FileData3> CREATOR = new Parcelable.Creator<FileData3>() {
        @Override
        public FileData3 createFromParcel(Parcel source) {
            FileData3 fileData = new FileData3();
            // Reads must follow writeToParcel's order exactly, or one mismatch shifts every later
            // field.
            fileData.code = source.readInt();
            fileData.error_code = source.readInt();
            fileData.error_msg = source.readString();
            fileData.id = source.readInt();
            fileData.mountId = source.readInt();
            fileData.fullPath = source.readString();
            fileData.parentPath = source.readString();
            fileData.fileName = source.readString();
            fileData.dir = source.readInt();
            fileData.fileHash = source.readString();
            fileData.fileSize = source.readLong();
            fileData.uuidHash = source.readString();
            fileData.hid = source.readString();
            fileData.version = source.readInt();
            fileData.lastTime = source.readLong();
            fileData.lastId = source.readInt();
            fileData.lastName = source.readString();
            fileData.creatorTime = source.readLong();
            fileData.creatorId = source.readInt();
            fileData.creatorName = source.readString();
            fileData.lock = source.readInt();
            fileData.property = source.readString();
            // FilePermission's class loader is passed so the parcel can rebuild that object.
            fileData.folderPermission = source.readParcelable(FilePermission.class.getClassLoader());
            fileData.status = source.readInt();
            fileData.localPath = source.readString();
            fileData.downloadUrl = source.readString();
            fileData.imageUrl = source.readString();
            fileData.thumbnailUrl = source.readString();
            fileData.fileUrl = source.readString();
            fileData.uploadTime = source.readLong();
            fileData.photoDateline = source.readLong();
            // Rebuilds the array written by writeIntArray, including its length.
            fileData.favorites = source.createIntArray();
            fileData.returnItem = source.readByte() != 0;
            fileData.checked = source.readByte() != 0;
            fileData.preCheck = source.readByte() != 0;
            fileData.typeFlag = source.readByte() != 0;
            fileData.pinned = source.readByte() != 0;
            fileData.pinOrder = source.readInt();
            fileData.sortIndex = source.readInt();
            return fileData;
        }

        @Override
        public FileData3[] newArray(int size) {
            // The array's slots start out null.
            return new FileData3[size];
        }
    };
}
