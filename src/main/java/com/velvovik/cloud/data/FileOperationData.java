/*
 * Holds the result of a file operation request: status, error fields, hash, version, size, path
 * and a list of upload server URLs. fromBundle reads a full reply from a Bundle ("response" JSON
 * plus a "code" status) and takes the directory id and full path from the caller. fromJson reads
 * one bare JSON object, including its own "fullpath" and "filehash", and never sets code, so code
 * stays 0. Both reduce the "uploads" array to plain URLs, and getFirstUpload exposes the first of
 * them.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileOperationData {
    private int code;
    private int errorCode;
    private String errorMsg;
    private String hash;
    private String fileHash;
    private int state;
    private int version;
    private String fullPath;
    private long fileSize;
    private int dirId;
    /**
     * Stays null until an "uploads" array is parsed; getFirstUpload handles that case.
     */
    private ArrayList<String> uploads;

    /**
     * Returns null only when the response string fails to parse. On a non-200 status only the
     * error code and message are filled.
     */
    public static FileOperationData fromBundle(Bundle bundle, int dirId, String fullPath) {
        JSONObject obj = null;
        try {
            obj = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {

        }

        FileOperationData operationData = null;
        if (obj != null) {
            operationData = new FileOperationData();

            int code = bundle.getInt("code");
            operationData.setCode(code);

            // On 200, the state, hash, version and size come from the reply, while dirId and
            // fullPath come from the arguments. fileHash is not read on this path.
            if (code == 200) {
                operationData.setState(obj.optInt("state"));
                operationData.setHash(obj.optString("hash"));
                operationData.setVersion(obj.optInt("version"));
                operationData.setFileSize(obj.optLong("filesize"));
                operationData.setDirId(dirId);
                operationData.setFullPath(fullPath);

                // Each entry goes through ServerInfo.fromJson and only its URL is kept. Entries
                // that yield null are dropped, so 3 entries with one unusable give 2 URLs.
                JSONArray uploadArr = obj.optJSONArray("uploads");
                if( uploadArr != null ) {
                    ArrayList<String> uploadArray = new ArrayList<String>();
                    for( int i = 0; i < uploadArr.length(); i++ ){
                        ServerInfo info = ServerInfo.fromJson(uploadArr.optJSONObject(i));
                        if( info != null ) {
                            uploadArray.add(info.getUrl());
                        }
                    }
                    operationData.setUploads(uploadArray);
                }

            } else {
                operationData.setErrorCode(obj.optInt("error_code"));
                operationData.setErrorMsg(obj.optString("error_msg"));
            }
        }
        return operationData;
    }

    /**
     * Returns null for a null object. Unlike fromBundle it reads no status and no dirId, leaving
     * code and dirId at 0.
     */
    public static FileOperationData fromJson( JSONObject obj ){
        FileOperationData operationData = null;
        if (obj != null) {
            operationData = new FileOperationData();
            operationData.setState(obj.optInt("state"));
            operationData.setHash(obj.optString("hash"));
            operationData.setFileHash(obj.optString("filehash"));
            operationData.setVersion(obj.optInt("version"));
            operationData.setFullPath(obj.optString("fullpath"));
            operationData.setFileSize(obj.optLong("filesize"));

            JSONArray uploadArr = obj.optJSONArray("uploads");
            if( uploadArr != null ) {
                ArrayList<String> uploadArray = new ArrayList<String>();
                for( int i = 0; i < uploadArr.length(); i++ ){
                    ServerInfo info = ServerInfo.fromJson(uploadArr.optJSONObject(i));
                    if( info != null ) {
                        uploadArray.add(info.getUrl());
                    }
                }
                operationData.setUploads(uploadArray);
            }
        }
        return operationData;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg( String errorMsg ) {
        this.errorMsg = errorMsg;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Only code, the error fields and version appear in this text.
     */
    @Override
    public String toString() {
        return "FileOperationData [code=" + code + ", error_code=" + errorCode
                + ", error_msg=" + errorMsg + ", version=" + version + "]";
    }

    public void setDirId(int dirId) {
        this.dirId = dirId;
    }

    public String getFullPath() {
        return fullPath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * Returns "" when uploads is null or empty, so callers always get a string rather than null.
     */
    public String getFirstUpload() {
        if( uploads != null && uploads.size() > 0 ){
            return uploads.get(0);
        } else {
            return "";
        }
    }

    public void setUploads(ArrayList<String> uploads) {
        this.uploads = uploads;
    }
}
