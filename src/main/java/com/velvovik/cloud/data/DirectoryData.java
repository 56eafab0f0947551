/*
 * Parses a directory-lookup response carried in a Bundle (an int "code" and a "response" JSON
 * string) into a permission code, a FilePermission, a directory path and context values supplied
 * by the caller. Both constructors set the code first. On 200 they read the permission data from
 * the JSON; on any other code they copy error_code and error_msg instead. If the JSON does not
 * parse, only the code is set. Several getters return the same fields under other names, and
 * getDirPath adds a trailing slash for folders.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;
import android.text.TextUtils;

import com.velvovik.library.data.BaseData;

import org.json.JSONObject;

/**
 * 查看目录数据
 */
public class DirectoryData extends BaseData {

    private String dirPath;
    private String permissionCode;  //功能权限码
    private FilePermission permissions;

    private int sourceType;
    private int folderFlag;
    private int role;
    private Object extra;

    public DirectoryData(Bundle bundle) {
        JSONObject json = null;
        int code = bundle.getInt("code");
        setCode(code);

        // A parse failure is swallowed, so json stays null and only the code is recorded.
        try {
            json = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {

        }

        if (json != null) {
            if (code == 200) {
                // The key is read exactly as spelled, "permisson"; optString yields "" when it is
                // absent.
                permissionCode = json.optString("permisson");
                permissions = FilePermission.fromCollectionJson(json);

            } else {
                setErrorCode(json.optInt("error_code"));
                setErrorMsg(json.optString("error_msg"));
            }
        }
    }

    /**
     * Extended form: it stores sourceType, folderFlag, role and extra whatever the response holds,
     * and resolves dirPath only on a 200 response.
     */
    public DirectoryData(Bundle bundle, int sourceType, String dirPath, int folderFlag, int role, Object extra) {
        JSONObject json = null;
        int code = bundle.getInt("code");
        setCode(code);

        try {
            json = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {

        }

        if (json != null) {
            if (code == 200) {
                permissionCode = json.optString("permisson");
                permissions = FilePermission.fromCollectionJson(json);

                // A null dirPath argument falls back to the server's "fullpath"; an empty string
                // argument is kept as given.
                if (dirPath == null) {
                    this.dirPath = json.optString("fullpath");
                } else {
                    this.dirPath = dirPath;
                }

            } else {
                setErrorCode(json.optInt("error_code"));
                setErrorMsg(json.optString("error_msg"));
            }
        }

        this.sourceType = sourceType;
        this.folderFlag = folderFlag;
        this.role = role;
        this.extra = extra;
    }

    public String getDirPath() {
        // For folders (folderFlag 1) a trailing slash is added, e.g. "docs/a" becomes "docs/a/";
        // null, empty or already-slashed paths are returned unchanged.
        if(folderFlag == 1 && !TextUtils.isEmpty(dirPath) && !dirPath.endsWith("/")){
            return dirPath+"/";
        }

        return dirPath;
    }

    public int getSourceType() {
        return sourceType;
    }

    public int getFolderFlag() {
        return folderFlag;
    }

    public int getRole() {
        return role;
    }

    public FilePermission getPermissions() {
        return permissions;
    }

    public FilePermission getPermission() {
        return permissions;
    }

    public String getFullpath() {
        return getDirPath();
    }

    /**
     * getMountId, getDir and getType return sourceType, folderFlag and role under other names.
     */
    public int getMountId() {
        return sourceType;
    }

    public int getDir() {
        return folderFlag;
    }

    public int getType() {
        return role;
    }
}
