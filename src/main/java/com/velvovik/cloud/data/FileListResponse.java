/*
 * Turns a server reply carried in a Bundle (a JSON string under "response" and a status under
 * "code") into a list of FileData3 items, or into an error code and message. Both factories parse
 * the reply the same way. fromBundleWithPath also records the requested path and parent id, and
 * hands the path and the "permisson" strings to each item. Callers read the result through
 * getCode, getItems, getPath and getParentId. The code, error_code and error_msg values live in
 * fields inherited from BaseData.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.BaseData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileListResponse extends BaseData {
    private int count;
    private ArrayList<FileData3> items;

    private String path = "";
    private int parentId;

    /**
     * Returns null when the response string can't be parsed, because the caught exception leaves
     * obj null. Otherwise it returns an object whose code is always set.
     */
    public static FileListResponse fromBundleWithPath(Bundle bundle, String path, int parentId) {
        JSONObject obj = null;
        try {
            obj = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {

        }

        FileListResponse fileInfoReponse = null;

        if (obj != null) {
            fileInfoReponse = new FileListResponse();

            int code = bundle.getInt("code");
            fileInfoReponse.setCode(code);

            // Only status 200 fills count, path and items. Any other status fills just the error
            // fields and leaves items null.
            if (code == 200) {
                fileInfoReponse.setCount(obj.optInt("count"));
                fileInfoReponse.setPath(path);
                fileInfoReponse.setParentId(parentId);

                JSONArray list = obj.optJSONArray("list");
                // The same powers list is passed to every item. A missing "permisson" array gives
                // an empty list, not null.
                ArrayList<String> powers = new ArrayList<String>();
                JSONArray powersArr = obj.optJSONArray("permisson");
                if (powersArr != null) {
                    for (int i=0; i<powersArr.length(); i++) {
                        powers.add(powersArr.optString(i));
                    }
                }

                // Entries for which FileData3.fromJson returns null are skipped. For example, with
                // 3 entries where one yields null, items holds 2 while count still carries the
                // server's own "count" value.
                if (list != null) {
                    ArrayList<FileData3> items = new ArrayList<FileData3>();
                    for (int i = 0; i < list.length(); i++) {
                        FileData3 fileInfoData = FileData3.fromJson(list.optJSONObject(i),path, powers);
                        if (fileInfoData != null) {
                            items.add(fileInfoData);
                        }
                    }
                    fileInfoReponse.setItems(items);
                } else {
                    // A missing "list" still yields an empty list, so getItems is non-null on
                    // every 200 reply.
                    fileInfoReponse.setItems(new ArrayList<FileData3>());
                }
            } else {
                fileInfoReponse.setErrorCode(obj.optInt("error_code"));
                fileInfoReponse.setErrorMsg(obj.optString("error_msg"));
            }
        }

        return fileInfoReponse;
    }

    /**
     * Parses the same way as fromBundleWithPath but without path, parent id or permissions, so
     * path stays "" and parentId stays 0.
     */
    public static FileListResponse fromBundle(Bundle bundle) {
        JSONObject obj = null;
        try {
            obj = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {

        }

        FileListResponse fileInfoReponse = null;

        if (obj != null) {
            fileInfoReponse = new FileListResponse();

            int code = bundle.getInt("code");
            fileInfoReponse.setCode(code);

            if (code == 200) {
                fileInfoReponse.setCount(obj.optInt("count"));

                JSONArray list = obj.optJSONArray("list");

                if (list != null) {
                    ArrayList<FileData3> items = new ArrayList<FileData3>();
                    for (int i = 0; i < list.length(); i++) {
                        FileData3 fileInfoData = FileData3.fromJson(list.optJSONObject(i));
                        if (fileInfoData != null) {
                            items.add(fileInfoData);
                        }
                    }
                    fileInfoReponse.setItems(items);
                } else {
                    fileInfoReponse.setItems(new ArrayList<FileData3>());
                }
            } else {
                fileInfoReponse.setErrorCode(obj.optInt("error_code"));
                fileInfoReponse.setErrorMsg(obj.optString("error_msg"));
            }
        }

        return fileInfoReponse;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public void setCode(int code) {
        this.code = code;
    }

    @Override
    public int getErrorCode() {
        return error_code;
    }

    @Override
    public void setErrorCode(int error_code) {
        this.error_code = error_code;
    }

    @Override
    public String getErrorMsg() {
        return error_msg;
    }

    @Override
    public void setErrorMsg(String error_msg) {
        this.error_msg = error_msg;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public ArrayList<FileData3> getItems() {
        return items;
    }

    public void setItems(ArrayList<FileData3> items) {
        this.items = items;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }
}
