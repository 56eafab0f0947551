/*
 * Holds a set of boolean access flags parsed from server permission codes such as "file_read" or
 * "org_quit", plus a hidden marker, a link day limit and a collection type. Several static
 * factories build an instance from a JSON object, a JSON string, a bare JSON array or free text.
 * Each factory switches on a flag for every code it recognises and ignores the rest, so flags
 * default to false. Instances travel between Android components as Parcelables and are compared by
 * their flags. isAllowed picks which of two instances answers a numeric permission query.
 */
package com.velvovik.cloud.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.velvovik.library.util.Logger;

public class FilePermission implements Parcelable {
    /**
     * Each flag starts false and is set true only by a factory that finds its code; no factory
     * clears a flag once set.
     */
    private boolean canRead;
    private boolean canWrite;
    private boolean canPreview;
    private boolean canDelete;
    private boolean canRecycle;
    private boolean canDeleteCom;
    private boolean canViewHistory;
    private boolean canDiscuss;
    private boolean canLink;
    private boolean canUpload;
    private boolean canManageGroup;
    private boolean canManageOrg;
    private boolean canManageMember;

    private boolean canDeleteOrg;
    private boolean canUpgradeOrg;
    private boolean canManageOrgMember;
    private boolean canAdminOrg;
    private boolean canQuitOrg;

    /**
     * Set only by fromJson from the "org_create" code. It has no entry in PERMISSION_KEYS, so
     * hasPermission cannot report it, and it is neither parcelled nor compared.
     */
    private boolean canCreateOrg;

    /**
     * Filled only by fromCollectionJson from "collection_type"; getType and getCollection return
     * it as well.
     */
    private String collectionType;

    /**
     * True when the source JSON has "hide" equal to 1; counted in equals and hashCode but not
     * parcelled.
     */
    private boolean hidden;
    /**
     * Read from "link_max_day" only by fromJson; a missing key gives 0.
     */
    private int linkMaxDay;

    /**
     * Position plus one is the numeric code that hasPermission accepts, e.g. "file_read" at index
     * 9 is code 10.
     */
    private static final String[] PERMISSION_KEYS = new String[]{"file_upload", "ent_group", "ent_org",
            "ent_member", "org_delete", "org_member", "org_upgrade", "org_admin", "org_quit",

            "file_read", "file_write", "file_preview", "file_delete", "file_recycle", "file_delete_com",
            "file_history", "file_discuss", "file_link",};

    /**
     * Plain accessors. Several flags, such as canRecycle or canUpload, have no getter and can be
     * reached only through hasPermission.
     */
    public boolean canRead() {
        return canRead;
    }

    public boolean canWrite() {
        return canWrite;
    }

    public boolean canPreview() {
        return canPreview;
    }

    public boolean canDelete() {
        return canDelete;
    }


    public boolean canViewHistory() {
        return canViewHistory;
    }

    public boolean canLink() {
        return canLink;
    }

    public boolean canManageOrg() {
        return canManageOrg;
    }

    public boolean canDeleteOrg() {
        return canDeleteOrg;
    }

    public boolean canQuitOrg() {
        return canQuitOrg;
    }

    public int getLinkMaxDay() {
        return linkMaxDay;
    }

    public String getCollectionType() {
        return collectionType;
    }

    /**
     * Each setter changes only its named flag, which also changes the result of equals and
     * hashCode.
     */
    public void setCanWrite(boolean canWrite) {
        this.canWrite = canWrite;
    }

    public void setCanPreview(boolean canPreview) {
        this.canPreview = canPreview;
    }

    public void setCanRead(boolean canRead) {
        this.canRead = canRead;
    }

    public void setCanLink(boolean canLink) {
        this.canLink = canLink;
    }

    public void setCanDelete(boolean canDelete) {
        this.canDelete = canDelete;
    }

    public void setLinkMaxDay(int linkMaxDay) {
        this.linkMaxDay = linkMaxDay;
    }

    /**
     * Returns null only for a null object. A missing or non-array "permissions" entry leaves every
     * flag false but still reads hide and link_max_day. Because of the continue after every hit,
     * each element matches at most one code, and a repeated code just sets the same flag again.
     * For example ["file_read","file_link","x"] sets canRead and canLink and skips "x".
     */
    public static FilePermission fromJson(JSONObject json) {
        FilePermission permission = null;
        if (json == null) {
            return permission;
        }

        permission = new FilePermission();
        JSONArray permissionJsonArray = json.optJSONArray("permissions");
        if (permissionJsonArray != null) {
            for (int i = 0; i < permissionJsonArray.length(); i++) {
                String item = permissionJsonArray.optString(i);
                if ("file_delete".equals(item)) {
                    permission.canDelete = true;
                    continue;
                }
                if ("file_delete_com".equals(item)) {
                    permission.canDeleteCom = true;
                    continue;
                }
                if ("file_history".equals(item)) {
                    permission.canViewHistory = true;
                    continue;
                }
                if ("file_discuss".equals(item)) {
                    permission.canDiscuss = true;
                    continue;
                }
                if ("file_link".equals(item)) {
                    permission.canLink = true;
                    continue;
                }
                if ("file_read".equals(item)) {
                    permission.canRead = true;
                    continue;
                }
                if ("file_write".equals(item)) {
                    permission.canWrite = true;
                    continue;
                }
                if ("file_preview".equals(item)) {
                    permission.canPreview = true;
                    continue;
                }
                if ("file_recycle".equals(item)) {
                    permission.canRecycle = true;
                    continue;
                }
                if ("file_upload".equals(item)) {
                    permission.canUpload = true;
                    continue;
                }
                if ("ent_group".equals(item)) {
                    permission.canManageGroup = true;
                    continue;
                }
                if ("ent_org".equals(item)) {
                    permission.canManageOrg = true;
                    continue;
                }
                if ("org_admin".equals(item)) {
                    permission.canAdminOrg = true;
                    continue;
                }
                if ("org_delete".equals(item)) {
                    permission.canDeleteOrg = true;
                    continue;
                }
                if ("org_quit".equals(item)) {
                    permission.canQuitOrg = true;
                    continue;
                }
                if ("org_upgrade".equals(item)) {
                    permission.canUpgradeOrg = true;
                    continue;
                }

                if ("org_member".equals(item)) {
                    permission.canManageOrgMember = true;
                    continue;
                }
                if ("ent_member".equals(item)) {
                    permission.canManageMember = true;
                    continue;
                }
                if ("org_create".equals(item)) {
                    permission.canCreateOrg = true;
                    continue;
                }

            }
        }
        // optInt yields 0 for a missing or non-numeric key, so only an explicit 1 marks the entry
        // hidden.
        permission.hidden = json.optInt("hide") == 1 ? true : false;
        permission.setLinkMaxDay(json.optInt("link_max_day"));
        return permission;
    }

    /**
     * A null or empty string returns null before any parsing. Text that fails to parse prints its
     * stack trace and also returns null, so callers must handle a null result.
     */
    public static FilePermission fromJsonString(String result) {
        FilePermission permission = null;
        JSONObject json = null;
        try {
            if (TextUtils.isEmpty(result)) {
                return permission;
            }
            json = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json != null) {
            permission = fromJson(json);
        }
        return permission;
    }

    /**
     * Uses the same matching as fromJson but reads the array under the key "permisson". It does
     * not recognise "org_create", leaves linkMaxDay at 0 and fills collectionType instead.
     */
    public static FilePermission fromCollectionJson(JSONObject json) {
        FilePermission permission = null;
        if (json == null) {
            return permission;
        }

        permission = new FilePermission();
        JSONArray permissionJsonArray = json.optJSONArray("permisson");
        if (permissionJsonArray != null) {
            for (int i = 0; i < permissionJsonArray.length(); i++) {
                String item = permissionJsonArray.optString(i);
                if ("file_delete".equals(item)) {
                    permission.canDelete = true;
                    continue;
                }
                if ("file_delete_com".equals(item)) {
                    permission.canDeleteCom = true;
                    continue;
                }
                if ("file_history".equals(item)) {
                    permission.canViewHistory = true;
                    continue;
                }
                if ("file_discuss".equals(item)) {
                    permission.canDiscuss = true;
                    continue;
                }
                if ("file_link".equals(item)) {
                    permission.canLink = true;
                    continue;
                }
                if ("file_read".equals(item)) {
                    permission.canRead = true;
                    continue;
                }
                if ("file_write".equals(item)) {
                    permission.canWrite = true;
                    continue;
                }
                if ("file_preview".equals(item)) {
                    permission.canPreview = true;
                    continue;
                }
                if ("file_recycle".equals(item)) {
                    permission.canRecycle = true;
                    continue;
                }
                if ("file_upload".equals(item)) {
                    permission.canUpload = true;
                    continue;
                }
                if ("ent_group".equals(item)) {
                    permission.canManageGroup = true;
                    continue;
                }
                if ("ent_org".equals(item)) {
                    permission.canManageOrg = true;
                    continue;
                }
                if ("org_admin".equals(item)) {
                    permission.canAdminOrg = true;
                    continue;
                }
                if ("org_delete".equals(item)) {
                    permission.canDeleteOrg = true;
                    continue;
                }
                if ("org_quit".equals(item)) {
                    permission.canQuitOrg = true;
                    continue;
                }
                if ("org_upgrade".equals(item)) {
                    permission.canUpgradeOrg = true;
                    continue;
                }

                if ("org_member".equals(item)) {
                    permission.canManageOrgMember = true;
                    continue;
                }
                if ("ent_member".equals(item)) {
                    permission.canManageMember = true;
                    continue;
                }
            }
        }
        permission.hidden = json.optInt("hide") == 1 ? true : false;
        // optString returns a non-null value when the key is absent, so collectionType is set
        // after this factory, unlike an instance from fromJson.
        permission.collectionType = json.optString("collection_type");
        return permission;
    }

    /**
     * Unlike fromJsonString, only null is screened out up front; any parse failure is logged
     * through Logger and returns null.
     */
    public static FilePermission fromCollectionJsonString(String result) {
        FilePermission permission = null;
        JSONObject json = null;
        try {
            if (result != null) {
                json = new JSONObject(result);
            }
        } catch (JSONException e) {
            Logger.error(FilePermission.class.getSimpleName(), "json parse exception" + e.getMessage());
        }
        if (json != null) {
            permission = fromCollectionJson(json);
        }
        return permission;
    }

    /**
     * Parses text that is itself a JSON array of codes rather than an object, so hidden,
     * linkMaxDay and collectionType stay at their defaults. Null or unparsable input returns null,
     * while an empty array gives an instance with every flag false. "org_create" is not matched
     * here.
     */
    public static FilePermission fromJsonArray(String result) {
        FilePermission permission = null;
        JSONArray jsonArray = null;
        try {
            if (result != null) {
                jsonArray = new JSONArray(result);
            }
        } catch (JSONException e) {
            Logger.error(FilePermission.class.getSimpleName(), "json parse exception" + e.getMessage());
        }
        if (jsonArray != null) {
            permission = new FilePermission();

            for (int i = 0; i < jsonArray.length(); i++) {
                String item = jsonArray.optString(i);
                if ("file_delete".equals(item)) {
                    permission.canDelete = true;
                    continue;
                }
                if ("file_delete_com".equals(item)) {
                    permission.canDeleteCom = true;
                    continue;
                }
                if ("file_history".equals(item)) {
                    permission.canViewHistory = true;
                    continue;
                }
                if ("file_discuss".equals(item)) {
                    permission.canDiscuss = true;
                    continue;
                }
                if ("file_link".equals(item)) {
                    permission.canLink = true;
                    continue;
                }
                if ("file_read".equals(item)) {
                    permission.canRead = true;
                    continue;
                }
                if ("file_write".equals(item)) {
                    permission.canWrite = true;
                    continue;
                }
                if ("file_preview".equals(item)) {
                    permission.canPreview = true;
                    continue;
                }
                if ("file_recycle".equals(item)) {
                    permission.canRecycle = true;
                    continue;
                }
                if ("file_upload".equals(item)) {
                    permission.canUpload = true;
                    continue;
                }
                if ("ent_group".equals(item)) {
                    permission.canManageGroup = true;
                    continue;
                }
                if ("ent_org".equals(item)) {
                    permission.canManageOrg = true;
                    continue;
                }
                if ("org_admin".equals(item)) {
                    permission.canAdminOrg = true;
                    continue;
                }
                if ("org_delete".equals(item)) {
                    permission.canDeleteOrg = true;
                    continue;
                }
                if ("org_quit".equals(item)) {
                    permission.canQuitOrg = true;
                    continue;
                }
                if ("org_upgrade".equals(item)) {
                    permission.canUpgradeOrg = true;
                    continue;
                }

                if ("org_member".equals(item)) {
                    permission.canManageOrgMember = true;
                    continue;
                }
                if ("ent_member".equals(item)) {
                    permission.canManageMember = true;
                    continue;
                }
            }
        }
        return permission;
    }

    /**
     * Narrow variant that reads only the read, write and preview codes and ignores every other
     * code in the array, including delete and link. Null or unparsable text returns null.
     */
    public static FilePermission fromPreviewArray(String result) {
        FilePermission permission = null;
        JSONArray jsonArray = null;
        try {
            if (result != null) {
                jsonArray = new JSONArray(result);
            }
        } catch (JSONException e) {
            Logger.error(FilePermission.class.getSimpleName(), "json parse exception" + e.getMessage());
        }
        if (jsonArray != null) {
            permission = new FilePermission();

            for (int i = 0; i < jsonArray.length(); i++) {
                String item = jsonArray.optString(i);
                if ("file_read".equals(item)) {
                    permission.canRead = true;
                    continue;
                }
                if ("file_write".equals(item)) {
                    permission.canWrite = true;
                    continue;
                }
                if ("file_preview".equals(item)) {
                    permission.canPreview = true;
                    continue;
                }

            }
        }
        return permission;
    }

    /**
     * Matches codes by substring search over free text, so separators and order do not matter,
     * e.g. "file_read|org_quit" sets canRead and canQuitOrg. The argument must not be null,
     * because replace and contains on null throw NullPointerException. Unlike the JSON factories
     * it always returns an instance.
     */
    public static FilePermission fromPermissionString(String permissionString) {

        FilePermission permission = new FilePermission();
        // "file_delete" is a prefix of "file_delete_com", so the longer code is removed before
        // searching. "file_delete_com" alone then sets only canDeleteCom, while
        // "file_delete,file_delete_com" sets both flags.
        if (permissionString.replace("file_delete_com", "").contains("file_delete")) {
            permission.canDelete = true;
        }

        if (permissionString.contains("file_delete_com")) {
            permission.canDeleteCom = true;
        }

        if (permissionString.contains("file_history")) {
            permission.canViewHistory = true;
        }

        if (permissionString.contains("file_discuss")) {
            permission.canDiscuss = true;
        }

        if (permissionString.contains("file_link")) {
            permission.canLink = true;
        }

        if (permissionString.contains("file_read")) {
            permission.canRead = true;
        }

        if (permissionString.contains("file_write")) {
            permission.canWrite = true;
        }

        if (permissionString.contains("file_preview")) {
            permission.canPreview = true;
        }

        if (permissionString.contains("file_recycle")) {
            permission.canRecycle = true;
        }

        if (permissionString.contains("file_upload")) {
            permission.canUpload = true;
        }

        if (permissionString.contains("ent_group")) {
            permission.canManageGroup = true;
        }

        if (permissionString.contains("ent_org")) {
            permission.canManageOrg = true;
        }

        if (permissionString.contains("org_admin")) {
            permission.canAdminOrg = true;
        }
        if (permissionString.contains("org_delete")) {
            permission.canDeleteOrg = true;
        }
        if (permissionString.contains("org_quit")) {
            permission.canQuitOrg = true;
        }

        if (permissionString.contains("org_upgrade")) {
            permission.canUpgradeOrg = true;
        }

        if (permissionString.contains("org_member")) {
            permission.canManageOrgMember = true;
        }

        if (permissionString.contains("ent_member")) {
            permission.canManageMember = true;
        }

        return permission;
    }


    /**
     * Returns 0 because no special objects such as file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the eighteen access flags as one byte each, in a fixed order that createFromParcel
     * reads back in exactly the same sequence. Adding, removing or reordering a write without the
     * matching read shifts every later flag. hidden, linkMaxDay, collectionType and canCreateOrg
     * are not written, so a parcelled copy comes back with them as false, 0 and null.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (canRead ? 1 : 0));
        dest.writeByte((byte) (canWrite ? 1 : 0));
        dest.writeByte((byte) (canPreview ? 1 : 0));
        dest.writeByte((byte) (canDelete ? 1 : 0));
        dest.writeByte((byte) (canRecycle ? 1 : 0));
        dest.writeByte((byte) (canDeleteCom ? 1 : 0));
        dest.writeByte((byte) (canViewHistory ? 1 : 0));
        dest.writeByte((byte) (canDiscuss ? 1 : 0));
        dest.writeByte((byte) (canLink ? 1 : 0));
        dest.writeByte((byte) (canUpload ? 1 : 0));
        dest.writeByte((byte) (canManageGroup ? 1 : 0));
        dest.writeByte((byte) (canManageOrg ? 1 : 0));
        dest.writeByte((byte) (canManageMember ? 1 : 0));
        dest.writeByte((byte) (canDeleteOrg ? 1 : 0));
        dest.writeByte((byte) (canUpgradeOrg ? 1 : 0));
        dest.writeByte((byte) (canManageOrgMember ? 1 : 0));
        dest.writeByte((byte) (canAdminOrg ? 1 : 0));
        dest.writeByte((byte) (canQuitOrg ? 1 : 0));
    }

    /**
     * Rebuilds an instance by reading bytes in the order writeToParcel wrote them; any non-zero
     * byte counts as true.
     */
    public static final Parcelable.Creator<FilePermission> CREATOR = new Creator<FilePermission>() {
        public FilePermission createFromParcel(Parcel source) {
            FilePermission filePermission = new FilePermission();
            filePermission.canRead = source.readByte() != 0;
            filePermission.canWrite = source.readByte() != 0;
            filePermission.canPreview = source.readByte() != 0;
            filePermission.canDelete = source.readByte() != 0;
            filePermission.canRecycle = source.readByte() != 0;
            filePermission.canDeleteCom = source.readByte() != 0;
            filePermission.canViewHistory = source.readByte() != 0;
            filePermission.canDiscuss = source.readByte() != 0;
            filePermission.canLink = source.readByte() != 0;
            filePermission.canUpload = source.readByte() != 0;
            filePermission.canManageGroup = source.readByte() != 0;
            filePermission.canManageOrg = source.readByte() != 0;
            filePermission.canManageMember = source.readByte() != 0;
            filePermission.canDeleteOrg = source.readByte() != 0;
            filePermission.canUpgradeOrg = source.readByte() != 0;
            filePermission.canManageOrgMember = source.readByte() != 0;
            filePermission.canAdminOrg = source.readByte() != 0;
            filePermission.canQuitOrg = source.readByte() != 0;
            return filePermission;
        }

        public FilePermission[] newArray(int size) {
            return new FilePermission[size];
        }
    };

    /**
     * Two instances are equal when the eighteen parcelled flags and hidden match. linkMaxDay,
     * collectionType and canCreateOrg are ignored, so instances from fromJson and
     * fromCollectionJson with the same codes and hide value compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof already rejects null, and instances of subclasses also pass this check.
        if (o == null || !(o instanceof FilePermission)) {
            return false;
        }
        FilePermission p = (FilePermission) o;
        return this.canManageGroup == p.canManageGroup
                && this.canManageMember == p.canManageMember
                && this.canManageOrg == p.canManageOrg
                && this.canDelete == p.canDelete
                && this.canDeleteCom == p.canDeleteCom
                && this.canDiscuss == p.canDiscuss
                && this.canViewHistory == p.canViewHistory
                && this.canLink == p.canLink
                && this.canPreview == p.canPreview
                && this.canRead == p.canRead
                && this.canRecycle == p.canRecycle
                && this.canUpload == p.canUpload
                && this.canWrite == p.canWrite
                && this.hidden == p.hidden
                && this.canAdminOrg == p.canAdminOrg
                && this.canDeleteOrg == p.canDeleteOrg
                && this.canManageOrgMember == p.canManageOrgMember
                && this.canQuitOrg == p.canQuitOrg
                && this.canUpgradeOrg == p.canUpgradeOrg;
    }

    /**
     * Uses exactly the fields that equals compares, so equal instances share a hash. Each step
     * adds one flag and multiplies by 31, letting int overflow wrap; hidden is added last without
     * a multiply. With only canQuitOrg and hidden true the result is 31 * 1 + 1 = 32, and with
     * every flag false it is 0.
     */
    @Override
    public int hashCode() {
        int result = 0;
        result = 31 * (result + (canRead ? 1 : 0));
        result = 31 * (result + (canWrite ? 1 : 0));
        result = 31 * (result + (canPreview ? 1 : 0));
        result = 31 * (result + (canDelete ? 1 : 0));
        result = 31 * (result + (canRecycle ? 1 : 0));
        result = 31 * (result + (canDeleteCom ? 1 : 0));
        result = 31 * (result + (canViewHistory ? 1 : 0));
        result = 31 * (result + (canDiscuss ? 1 : 0));
        result = 31 * (result + (canLink ? 1 : 0));
        result = 31 * (result + (canUpload ? 1 : 0));
        result = 31 * (result + (canManageGroup ? 1 : 0));
        result = 31 * (result + (canManageOrg ? 1 : 0));
        result = 31 * (result + (canManageMember ? 1 : 0));
        result = 31 * (result + (canDeleteOrg ? 1 : 0));
        result = 31 * (result + (canUpgradeOrg ? 1 : 0));
        result = 31 * (result + (canManageOrgMember ? 1 : 0));
        result = 31 * (result + (canAdminOrg ? 1 : 0));
        result = 31 * (result + (canQuitOrg ? 1 : 0));

        result = result + (hidden ? 1 : 0);
        return result;
    }


    /**
     * Queries r when autoSync is positive and r exists; otherwise it falls back to cr, which must
     * then be non-null. For example, isAllowed(0, r, cr, 11) returns cr.canWrite even when r is
     * given, while isAllowed(1, r, cr, 11) returns r.canWrite.
     */
    public static boolean isAllowed(int autoSync, FilePermission r, FilePermission cr, int permission) {
        if (autoSync > 0 && r != null) {
            return r.hasPermission(permission);
        }
        return cr.hasPermission(permission);
    }

    // Codes follow the order of PERMISSION_KEYS, starting at 1.
    private boolean hasPermission(int permission) {
        // Codes outside 1 to 18, such as 0 or 19, fall through to false. For example, 13 returns
        // canDelete, which matches PERMISSION_KEYS[12], "file_delete".
        switch (permission) {
            case 1:
                return this.canUpload;
            case 2:
                return this.canManageGroup;
            case 3:
                return this.canManageOrg;
            case 4:
                return this.canManageMember;
            case 5:
                return this.canDeleteOrg;
            case 6:
                return this.canManageOrgMember;
            case 7:
                return this.canUpgradeOrg;
            case 8:
                return this.canAdminOrg;
            case 9:
                return this.canQuitOrg;
            case 10:
                return this.canRead;
            case 11:
                return this.canWrite;
            case 12:
                return this.canPreview;
            case 13:
                return this.canDelete;
            case 14:
                return this.canRecycle;
            case 15:
                return this.canDeleteCom;
            case 16:
                return this.canViewHistory;
            case 17:
                return this.canDiscuss;
            case 18:
                return this.canLink;
        }
        return false;
    }

    /**
     * The download, edit and share-link checks are aliases for canRead, canWrite and canLink, with
     * no extra rules.
     */
    public boolean canDownload() {
        return canRead;
    }

    public boolean canEdit() {
        return canWrite;
    }

    public boolean canShareLink() {
        return canLink;
    }

    /**
     * isEditable, isReadOnly and isReadonly all derive from canWrite alone; the two read-only
     * forms always return the same value.
     */
    public boolean isEditable() {
        return canWrite;
    }

    public boolean isReadOnly() {
        return !canWrite;
    }

    public boolean isReadonly() {
        return !canWrite;
    }

    /**
     * Both accessors return collectionType, which stays null unless fromCollectionJson filled it.
     */
    public String getType() {
        return collectionType;
    }

    public String getCollection() {
        return collectionType;
    }

    /**
     * A file that may be opened from the library it is in.
     */
    public boolean isAvailable() {
        // Either read or preview is enough; write alone does not make a file available.
        return canRead || canPreview;
    }

    /**
     * A file with no library rights attached, such as one sent straight into a chat.
     */
    public boolean isLocal() {
        // Only read, preview and write are checked, so delete, link or org flags do not stop a
        // file from counting as local.
        return !canRead && !canPreview && !canWrite;
    }

    /**
     * These setters write the same fields as setCanDelete, setCanRead, setCanWrite, setCanLink and
     * setCanPreview; setDownload targets canRead and setEdit targets canWrite.
     */
    public void setDelete(boolean canDelete) {
        this.canDelete = canDelete;
    }

    public void setDownload(boolean canDownload) {
        this.canRead = canDownload;
    }

    public void setEdit(boolean canEdit) {
        this.canWrite = canEdit;
    }

    public void setLink(boolean canLink) {
        this.canLink = canLink;
    }

    public void setPreview(boolean canPreview) {
        this.canPreview = canPreview;
    }
}
