/*
 * Persists per-account data as JSON files under the account cache directory and reads it back with
 * Gson. Each save method writes through BaseCache.saveObject to a fixed path, and its matching
 * load rebuilds the same path. When the file is missing, a load returns an empty placeholder, or
 * null for roles and preview settings. When Gson throws, the load keeps the placeholder or null.
 * Account info instead passes through DateUtil.crypt and is kept in AppSettings, with an older
 * userinfo file as a fallback. The directory helpers define the layout used elsewhere, such as the
 * temp and thumbnail folders that AppDialogs deletes.
 */
package com.velvovik.cloud.account;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.data.AccountInfoData;
import com.velvovik.cloud.data.DeviceListData;
import com.velvovik.cloud.data.EntRoleListData;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.cloud.data.FileListResponse;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.GroupListData;
import com.velvovik.cloud.data.ChatMessage;
import com.velvovik.cloud.data.ItemPageData;
import com.velvovik.cloud.data.LibLogoListData;
import com.velvovik.cloud.data.SettingListData;
import com.velvovik.library.AppUtils;
import com.velvovik.library.util.BaseCache;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.Logger;

import java.io.File;
import java.util.ArrayList;

public class OfflineCache extends BaseCache {

    public static void saveDeviceList(DeviceListData list) {
        String fileName = getCacheDir() + "device";
        saveObject(fileName, list);
    }

    /**
     * A missing file gives an object with an empty list. A parse failure keeps that object, but
     * with its list never set. Gson returns null for empty JSON, so an empty file still yields
     * null.
     */
    public static DeviceListData loadDeviceList() {
        DeviceListData data = new DeviceListData();
        String fileName = getCacheDir() + "device";
        if (!new File(fileName).exists()) {
            data.setList(new ArrayList<>());
            return data;
        }

        String json = FileTypeUtils.readFile(fileName, "UTF-8");
        try {
            Gson gson = new Gson();
            data = gson.fromJson(json, DeviceListData.class);
        } catch (IllegalArgumentException | JsonParseException e) {
        }

        return data;
    }

    public static void saveEntRoles(EntRoleListData list) {
        String fileName = getCacheDir() + "ent_role_data";
        saveObject(fileName, list);
    }

    /**
     * Returns null both when the file is missing and when parsing fails, so callers must check for
     * null.
     */
    public static EntRoleListData loadEntRoles() {
        EntRoleListData data = null;
        String fileName = getCacheDir() + "ent_role_data";
        if (new File(fileName).exists()) {
            String json = FileTypeUtils.readFile(fileName, "UTF-8");
            try {
                Gson gson = new Gson();
                data = gson.fromJson(json, EntRoleListData.class);
            } catch (IllegalArgumentException | JsonParseException e) {

            }

        }

        return data;
    }

    public static void savePreviewSetting(SettingListData list) {
        String fileName = getCacheDir() + "preview_server_setting";
        saveObject(fileName, list);
    }

    /**
     * Follows the same null-returning pattern as loadEntRoles.
     */
    public static SettingListData loadPreviewSetting() {
        SettingListData data = null;
        String fileName = getCacheDir() + "preview_server_setting";
        if (new File(fileName).exists()) {
            String json = FileTypeUtils.readFile(fileName, "UTF-8");
            try {
                Gson gson = new Gson();
                data = gson.fromJson(json, SettingListData.class);
            } catch (IllegalArgumentException | JsonParseException e) {

            }

        }

        return data;
    }

    /**
     * For an account cache directory /a this gives /a/cache/. The save and load paths below append
     * to it.
     */
    public static String getCacheDir() {
        return AppSettings.getAccountCacheDir() + "/cache/";
    }

    /**
     * Lies inside the cache directory; the zips, scan and audio folders are built under it.
     */
    public static String getTempDir() {
        return AppSettings.getAccountCacheDir() + "/cache/.temp/";
    }

    public static String getOpenTempDir() {
        return AppSettings.getAccountCacheDir() + "/cache/open_temp_path/";
    }

    /**
     * Gives /a/cache/.temp/zips/ for account directory /a.
     */
    public static String getZipsDir() {
        return getTempDir() + "zips/";
    }

    public static String getScanDir() {
        return getTempDir() + "scan/";
    }

    public static String getAudioDir() {
        return getTempDir() + "audio/";
    }

    /**
     * Returns the same path as getScanDir.
     */
    public static String getScanRootPath() {
        return getScanDir();
    }

    /**
     * Returns the same path as getAudioDir.
     */
    public static String getAudioRootPath() {
        return getAudioDir();
    }


    /**
     * Deletes only the legacy userinfo file; the copy stored in AppSettings is left untouched.
     */
    public static void clearUserInfo() {
        String fileName = AppSettings.getAccountCacheDir() + File.separator + "userinfo";
        DateUtil.deletePath(fileName);
    }

    /**
     * The chat database lives under the user directory, not the account cache directory.
     */
    public static void clearChatDb() {
        String fileName = AppSettings.getUserDir() + "cipher_chat.db";
        DateUtil.deletePath(fileName);
    }

    /**
     * Serializes the account, runs the string through DateUtil.crypt with a fixed key and stores
     * it in AppSettings. The userinfo path is only logged, and no file is written.
     */
    public static void saveAccountInfo(AccountInfoData info) {
        String jsonStr = saveObjectToString(info);
        jsonStr = DateUtil.crypt(jsonStr, "d9892dfb5a0c9a3e");
        String fileName = AppSettings.getAccountCacheDir() + File.separator + "userinfo";

        Logger.e("UtilOffline", "fileName:" + fileName);

        AppSettings.setUserInfo(AppUtils.getContext(), jsonStr);
    }

    /**
     * Applies the same crypt call and key to the AppSettings string. Only when the result is empty
     * does it read the legacy userinfo file and crypt that instead. A missing file or a parse
     * failure returns null.
     */
    public static AccountInfoData loadAccountInfo() {
        AccountInfoData result = null;
        String jsonStr = AppSettings.getUserInfo(AppUtils.getContext());
        jsonStr = DateUtil.crypt(jsonStr, "d9892dfb5a0c9a3e");
        if (TextUtils.isEmpty(jsonStr)) {
            // fall back to the legacy user info file
            String fileName = AppSettings.getAccountCacheDir() + File.separator + "userinfo";
            Logger.e("UserInfo", fileName);
            if (!new File(fileName).exists()) {
                Logger.e("UserInfo", "not exist");
                return result;
            } else {
                String json = FileTypeUtils.readFile(fileName, "UTF-8");
                jsonStr = DateUtil.crypt(json, "d9892dfb5a0c9a3e");
            }
        }

        try {
            Gson gson = new Gson();
            result = gson.fromJson(jsonStr, AccountInfoData.class);
        } catch (IllegalArgumentException | JsonParseException e) {
        }

        return result;
    }

    /**
     * Keeps one file per cloud type; for example, cloudType 2 is stored at
     * cache/file/recent_modified_2.
     */
    public static void saveRecentModified(FileListResponse response, int cloudType) {
        String fileName = getCacheDir() + "file/recent_modified_" + cloudType;
        saveObject(fileName, response);
    }

    /**
     * A missing file yields a response with an empty item list, so callers can iterate it without
     * a null check.
     */
    public static FileListResponse loadRecentModified(int cloudType) {
        FileListResponse response = new FileListResponse();

        String fileName = getCacheDir() + "file/recent_modified_" + cloudType;
        if (!new File(fileName).exists()) {
            response.setItems(new ArrayList<FileData3>());
            return response;
        }

        String json = FileTypeUtils.readFile(fileName, "UTF-8");
        try {
            Gson gson = new Gson();
            response = gson.fromJson(json, FileListResponse.class);
        } catch (IllegalArgumentException | JsonParseException e) {
        }

        return response;
    }

    public static void saveLogos(LibLogoListData logos) {
        String fileName = getCacheDir() + "logos";
        saveObject(fileName, logos);
    }

    /**
     * A missing file gives an empty logo list. As with the other loads, a parse failure keeps the
     * placeholder.
     */
    public static LibLogoListData loadLogos() {
        LibLogoListData logos = new LibLogoListData();

        String fileName = getCacheDir() + "logos";
        if (!new File(fileName).exists()) {
            logos.setList(new ArrayList<>());
            return logos;
        }

        String json = FileTypeUtils.readFile(fileName, "UTF-8");
        try {
            Gson gson = new Gson();
            logos = gson.fromJson(json, LibLogoListData.class);
        } catch (IllegalArgumentException | JsonParseException e) {
        }

        return logos;
    }

    /**
     * Kept in the message subfolder of the cache directory.
     */
    public static void saveFileRemarks(ItemPageData pageData) {
        String fileName = getCacheDir() + "message/file_remark";
        saveObject(fileName, pageData);
    }

    /**
     * A missing file yields an empty message list.
     */
    public static ItemPageData loadFileRemarks() {
        ItemPageData pageData = new ItemPageData();

        String fileName = getCacheDir() + "message/file_remark";
        if (!new File(fileName).exists()) {
            pageData.setItems(new ArrayList<ChatMessage>());
            return pageData;
        }

        String json = FileTypeUtils.readFile(fileName, "UTF-8");
        try {
            Gson gson = new Gson();
            pageData = gson.fromJson(json, ItemPageData.class);
        } catch (IllegalArgumentException | JsonParseException e) {
        }

        return pageData;
    }

    /**
     * Keeps one file per member; for example, member 42 is stored at
     * contact_member_groups/member_42.
     */
    public static void saveMemberGroups(GroupListData groupListData, int memberId) {
        String fileName = getCacheDir() + "contact_member_groups/member_" + memberId;
        saveObject(fileName, groupListData);
    }

    /**
     * A missing file yields an empty group list for that member.
     */
    public static GroupListData loadMemberGroups(int memberId) {
        GroupListData listData = new GroupListData();

        String fileName = getCacheDir() + "contact_member_groups/member_" + memberId;
        if (!new File(fileName).exists()) {
            listData.setGroups(new ArrayList<GroupData>());
            return listData;
        }

        String json = FileTypeUtils.readFile(fileName, "UTF-8");
        try {
            Gson gson = new Gson();
            listData = gson.fromJson(json, GroupListData.class);
        } catch (IllegalArgumentException | JsonParseException e) {
        }

        return listData;
    }
}
