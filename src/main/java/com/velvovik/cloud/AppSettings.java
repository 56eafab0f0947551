package com.velvovik.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import com.velvovik.cloud.account.OfflineCache;
import com.velvovik.library.AppUtils;
import com.velvovik.library.callback.ResultCallback;
import com.velvovik.library.util.Logger;

import java.io.File;
import java.net.InetAddress;

/**
 * App settings: the server values, the local folders and the stored preferences.
 * The server values come from the custom server set on the start screen (setIpHost/setDeploy)
 * and otherwise from the config resource; loadServerSettings fills them in.
 */
public class AppSettings {
    private static final String LOG_TAG = "AppSettings";
    private static final String PREFS_NAME = "app_settings";

    private static final String KEY_IP_HOST = "ip_host";
    private static final String KEY_DEPLOY = "deploy";
    private static final String KEY_AUTH_TOKEN = "auth_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_LOGIN_DATELINE = "login_dateline";
    private static final String KEY_ACCOUNT_ID = "account_id";
    private static final String KEY_ENT_ID = "ent_id";
    private static final String KEY_USER_INFO = "user_info";
    private static final String KEY_DIALOG_DATELINE = "dialog_dateline";
    private static final String KEY_READ_DIALOG_DATELINE = "read_dialog_dateline";
    private static final String KEY_DIALOG_SETTING_DATELINE = "dialog_setting_dateline";
    private static final String KEY_LOGIN_LANGUAGE = "login_language";
    private static final String KEY_PASSWORD_LOCK_WORDS = "password_lock_words";
    private static final String KEY_PASSWORD_LOCK_STATUS = "password_lock_status";
    private static final String KEY_LOCK_PATTERN = "lock_pattern";
    private static final String KEY_WAKE_UP_REFRESH = "wake_up_refresh";
    private static final String KEY_ACCESS_PUSH_MESSAGE = "access_push_message";
    private static final String KEY_RINGTONE = "ringtone";
    private static final String KEY_CHECK_VERSION = "check_version";
    private static final String KEY_DISPLAYS_THUMBNAILS = "displays_thumbnails";
    private static final String KEY_MULTILINE_FILENAME = "multiline_filename";
    private static final String KEY_ORIGINAL_UPLOAD = "original_upload";
    private static final String KEY_FULLSCREEN_PREVIEW = "fullscreen_preview";
    private static final String KEY_FIRST_VIEW_CONTACT = "first_view_contact";
    private static final String KEY_SORT_MODE = "sort_mode";
    private static final String KEY_NOT_REMIND_DATE = "not_remind_date";
    private static final String KEY_SYNC = "sync";
    private static final String KEY_FILE_PATH = "file_path";
    private static final String KEY_FULL_PATH = "full_path";
    private static final String KEY_MOUNT_ID = "mount_id";
    private static final String KEY_MODIFY_TIME = "modify_time";
    private static final String KEY_OUTSIDE_OPENED = "outside_opened";

    // Server values. The names are kept as the callers use them:
    // spaceQuota is the API host, appKey the API path and clientId the web path on it,
    // clientSecret the update host, logDir the signed URL format, syncDir the avatar URL format,
    // nickName the thumbnail URL format, sessionCookie the notice URL format, companyName the
    // image name format, statusText the register page, deviceId the sign secret, pushToken the
    // client id and currentPath the update name.
    public static String spaceQuota = "";
    public static String appKey = "";
    public static String clientId = "";
    public static String clientSecret = "";
    public static String currentPath = "";
    public static String deviceId = "";
    public static String pushToken = "";
    public static String logDir = "";
    public static String syncDir = "";
    public static String nickName = "";
    public static String sessionCookie = "";
    public static String companyName = "%s.%s";
    public static String statusText = "";
    public static String defaultHost = "";
    public static String entLoginUrl = "";
    public static String sinaLoginUrl = "";
    public static String qqLoginUrl = "";
    public static String mdLoginUrl = "";
    public static String shjdLoginUrl = "";
    public static String xdfLoginUrl = "";
    public static String secondVerifyUrl = "";
    public static String loginDomain = "";
    public static byte[] keyBytes = new byte[0];
    public static boolean releaseMode = false;

    // Set by SourceConfigManager from the source config.
    public static String sourceId = "";
    public static String lastUrl = "";
    public static String lastFile = "";

    // Local folders.
    public static final String ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static String externalRoot = ROOT_DIR;
    public static String externalStorageDir = ROOT_DIR;
    public static String rootDir = ROOT_DIR + "/CloudDrive/";
    public static String downloadDir = rootDir + "download";
    public static String APK_DOWNLOAD_DIR = downloadDir;

    static {
        Context context = AppUtils.getContext();
        if (context != null) {
            loadServerSettings(context);
        }
    }

    /**
     * Fills in the server values from the custom server when one is set, otherwise from the
     * config resource.
     */
    public static synchronized void loadServerSettings(Context context) {
        String folder = context.getString(R.string.config_app_folder);
        // The storage is asked again here, as it may be another volume than when the class loaded.
        rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + folder + "/";
        downloadDir = rootDir + "download";
        APK_DOWNLOAD_DIR = downloadDir;

        String base;
        String ipHost = getIpHost(context);
        if (!TextUtils.isEmpty(ipHost)) {
            base = ipHost.contains("://") ? ipHost : (isDeploy(context) ? "https://" : "http://") + ipHost;
        } else {
            base = (context.getResources().getBoolean(R.bool.config_server_https) ? "https://" : "http://")
                    + context.getString(R.string.config_server_host);
        }
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        String hostPort = base.substring(base.indexOf("://") + 3);
        String host = Uri.parse(base).getHost();

        spaceQuota = base;
        appKey = context.getString(R.string.config_api_path);
        clientId = context.getString(R.string.config_web_path);
        clientSecret = base + appKey;
        currentPath = context.getString(R.string.config_update_name);
        deviceId = context.getString(R.string.config_sign_secret);
        pushToken = context.getString(R.string.config_client_id);
        logDir = "%s" + hostPort + appKey + context.getString(R.string.config_signed_url_path);
        syncDir = base + appKey + context.getString(R.string.config_avatar_path);
        nickName = base + appKey + context.getString(R.string.config_thumbnail_path);
        sessionCookie = base + clientId + context.getString(R.string.config_notice_path);
        companyName = context.getString(R.string.config_image_name_format);
        statusText = base + clientId + context.getString(R.string.config_register_path);
        defaultHost = host == null ? hostPort : host;
        entLoginUrl = base + clientId + context.getString(R.string.config_ent_login_path);
        sinaLoginUrl = base + clientId + context.getString(R.string.config_sina_login_path);
        qqLoginUrl = base + clientId + context.getString(R.string.config_qq_login_path);
        mdLoginUrl = base + clientId + context.getString(R.string.config_md_login_path);
        shjdLoginUrl = base + clientId + context.getString(R.string.config_shjd_login_path);
        xdfLoginUrl = base + clientId + context.getString(R.string.config_xdf_login_path);
        secondVerifyUrl = base + clientId + context.getString(R.string.config_second_verify_path);
        loginDomain = context.getString(R.string.config_login_domain);
        keyBytes = context.getString(R.string.config_password_key).getBytes();
        releaseMode = base.startsWith("https://");
        Logger.d(LOG_TAG, "server: " + spaceQuota);
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static void putString(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).apply();
    }

    private static void putInt(Context context, String key, int value) {
        getPrefs(context).edit().putInt(key, value).apply();
    }

    private static void putLong(Context context, String key, long value) {
        getPrefs(context).edit().putLong(key, value).apply();
    }

    private static void putBoolean(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).apply();
    }

    // Custom server

    public static String getIpHost(Context context) {
        return getPrefs(context).getString(KEY_IP_HOST, "");
    }

    public static void setIpHost(Context context, String ipHost) {
        getPrefs(context).edit().putString(KEY_IP_HOST, ipHost).commit();
    }

    public static boolean isDeploy(Context context) {
        return getPrefs(context).getBoolean(KEY_DEPLOY, false);
    }

    public static void setDeploy(Context context, boolean deploy) {
        getPrefs(context).edit().putBoolean(KEY_DEPLOY, deploy).commit();
    }

    /**
     * True for a URL on a private network address (an inner storage server), which the phone may
     * not reach from outside that network.
     */
    public static boolean isInnerServerUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        if (!host.matches("[0-9.]+") && !host.contains(":")) {
            return !host.contains(".");
        }
        try {
            InetAddress address = InetAddress.getByName(host);
            return address.isSiteLocalAddress() || address.isLinkLocalAddress();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isUntrustedUrl(String url) {
        return isInnerServerUrl(url);
    }

    // Account

    public static String getAuthToken(Context context) {
        return getPrefs(context).getString(KEY_AUTH_TOKEN, "");
    }

    public static void setAuthToken(Context context, String token) {
        putString(context, KEY_AUTH_TOKEN, token);
    }

    public static String getRefreshToken(Context context) {
        return getPrefs(context).getString(KEY_REFRESH_TOKEN, "");
    }

    public static void setRefreshToken(Context context, String token) {
        putString(context, KEY_REFRESH_TOKEN, token);
    }

    public static boolean hasAccount(Context context) {
        return !TextUtils.isEmpty(getAuthToken(context));
    }

    public static int getAccountId(Context context) {
        return getPrefs(context).getInt(KEY_ACCOUNT_ID, 0);
    }

    public static void setAccountId(Context context, int accountId) {
        putInt(context, KEY_ACCOUNT_ID, accountId);
    }

    public static int getEntId(Context context) {
        return getPrefs(context).getInt(KEY_ENT_ID, 0);
    }

    public static void setEntId(Context context, int entId) {
        putInt(context, KEY_ENT_ID, entId);
    }

    public static void setEntId(Context context, Integer entId) {
        putInt(context, KEY_ENT_ID, entId == null ? 0 : entId);
    }

    public static String getUserInfo(Context context) {
        return getPrefs(context).getString(KEY_USER_INFO, "");
    }

    public static void setUserInfo(Context context, String userInfo) {
        putString(context, KEY_USER_INFO, userInfo);
    }

    public static long getLoginDateline(Context context) {
        return getPrefs(context).getLong(KEY_LOGIN_DATELINE, 0);
    }

    public static void setLoginDateline(Context context, long dateline) {
        putLong(context, KEY_LOGIN_DATELINE, dateline);
    }

    public static long getDialogDateline(Context context) {
        return getPrefs(context).getLong(KEY_DIALOG_DATELINE, 0);
    }

    public static void setDialogDateline(Context context, long dateline) {
        putLong(context, KEY_DIALOG_DATELINE, dateline);
    }

    public static long getReadDialogDateline(Context context) {
        return getPrefs(context).getLong(KEY_READ_DIALOG_DATELINE, 0);
    }

    public static void setReadDialogDateline(Context context, long dateline) {
        putLong(context, KEY_READ_DIALOG_DATELINE, dateline);
    }

    public static long getDialogSettingDateline(Context context) {
        return getPrefs(context).getLong(KEY_DIALOG_SETTING_DATELINE, 0);
    }

    public static void setDialogSettingDateline(Context context, long dateline) {
        putLong(context, KEY_DIALOG_SETTING_DATELINE, dateline);
    }

    public static String getLoginLanguage(Context context) {
        return getPrefs(context).getString(KEY_LOGIN_LANGUAGE, null);
    }

    public static void setLoginLanguage(Context context, String language) {
        putString(context, KEY_LOGIN_LANGUAGE, language);
    }

    /**
     * Clears what belongs to the signed-in account. On a change of organisation the chosen
     * enterprise is cleared too.
     */
    public static void resetAccountData(Context context, boolean isChangeOrg) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.remove(KEY_AUTH_TOKEN);
        editor.remove(KEY_REFRESH_TOKEN);
        editor.remove(KEY_LOGIN_DATELINE);
        editor.remove(KEY_ACCOUNT_ID);
        editor.remove(KEY_USER_INFO);
        editor.remove(KEY_DIALOG_DATELINE);
        editor.remove(KEY_READ_DIALOG_DATELINE);
        editor.remove(KEY_DIALOG_SETTING_DATELINE);
        editor.remove(KEY_PASSWORD_LOCK_WORDS);
        editor.remove(KEY_PASSWORD_LOCK_STATUS);
        editor.remove(KEY_OUTSIDE_OPENED);
        if (isChangeOrg) {
            editor.remove(KEY_ENT_ID);
        }
        editor.commit();
    }

    // Lock

    public static String getPasswordLockWords(Context context) {
        return getPrefs(context).getString(KEY_PASSWORD_LOCK_WORDS, "");
    }

    public static void setPasswordLockWords(Context context, String words) {
        putString(context, KEY_PASSWORD_LOCK_WORDS, words);
    }

    public static boolean hasPasswordLockWords(Context context) {
        return !TextUtils.isEmpty(getPasswordLockWords(context));
    }

    public static boolean isPasswordLockStatus(Context context) {
        return getPrefs(context).getBoolean(KEY_PASSWORD_LOCK_STATUS, false);
    }

    public static void setPasswordLockStatus(Context context, boolean locked) {
        putBoolean(context, KEY_PASSWORD_LOCK_STATUS, locked);
    }

    public static void setAppLocked(Context context, boolean locked) {
        setPasswordLockStatus(context, locked);
    }

    public static void setScreenLock(Context context, boolean locked) {
        setPasswordLockStatus(context, locked);
    }

    public static boolean isLockPattern(Context context) {
        return getPrefs(context).getBoolean(KEY_LOCK_PATTERN, false);
    }

    public static void setLockPattern(Context context, boolean lockPattern) {
        putBoolean(context, KEY_LOCK_PATTERN, lockPattern);
    }

    // Preferences

    public static boolean isWakeUpRefresh(Context context) {
        return getPrefs(context).getBoolean(KEY_WAKE_UP_REFRESH, false);
    }

    public static void setWakeUpRefresh(Context context, boolean refresh) {
        putBoolean(context, KEY_WAKE_UP_REFRESH, refresh);
    }

    public static void setListRefreshWhenWakeUp(Context context, boolean refresh) {
        setWakeUpRefresh(context, refresh);
    }

    public static boolean isAccessPushMessage(Context context) {
        return getPrefs(context).getBoolean(KEY_ACCESS_PUSH_MESSAGE, true);
    }

    public static void setAccessPushMessage(Context context, boolean access) {
        putBoolean(context, KEY_ACCESS_PUSH_MESSAGE, access);
    }

    public static boolean isRingtone(Context context) {
        return getPrefs(context).getBoolean(KEY_RINGTONE, true);
    }

    public static void setRingtone(Context context, boolean ringtone) {
        putBoolean(context, KEY_RINGTONE, ringtone);
    }

    public static boolean isCheckVersion(Context context) {
        return getPrefs(context).getBoolean(KEY_CHECK_VERSION, true);
    }

    public static void setCheckVersion(Context context, boolean check) {
        putBoolean(context, KEY_CHECK_VERSION, check);
    }

    public static boolean isDisplaysThumbnails(Context context) {
        return getPrefs(context).getBoolean(KEY_DISPLAYS_THUMBNAILS, true);
    }

    public static void setDisplaysThumbnails(Context context, boolean display) {
        putBoolean(context, KEY_DISPLAYS_THUMBNAILS, display);
    }

    public static boolean isPreviewEnabled(Context context) {
        return isDisplaysThumbnails(context);
    }

    public static boolean isMultilineFilename(Context context) {
        return getPrefs(context).getBoolean(KEY_MULTILINE_FILENAME, false);
    }

    public static void setMultilineFilename(Context context, boolean multiline) {
        putBoolean(context, KEY_MULTILINE_FILENAME, multiline);
    }

    public static boolean isShowFullName(Context context) {
        return isMultilineFilename(context);
    }

    public static boolean isOriginalUpload(Context context) {
        return getPrefs(context).getBoolean(KEY_ORIGINAL_UPLOAD, false);
    }

    public static void setOriginalUpload(Context context, boolean original) {
        putBoolean(context, KEY_ORIGINAL_UPLOAD, original);
    }

    public static boolean isIncludeOriginal(Context context) {
        return isOriginalUpload(context);
    }

    public static boolean isFullscreenPreview(Context context) {
        return getPrefs(context).getBoolean(KEY_FULLSCREEN_PREVIEW, false);
    }

    public static void setFullscreenPreview(Context context, boolean fullscreen) {
        putBoolean(context, KEY_FULLSCREEN_PREVIEW, fullscreen);
    }

    public static boolean isFirstViewContact(Context context) {
        return getPrefs(context).getBoolean(KEY_FIRST_VIEW_CONTACT, true);
    }

    public static void setFirstViewContact(Context context, boolean first) {
        putBoolean(context, KEY_FIRST_VIEW_CONTACT, first);
    }

    public static int getSortMode(Context context) {
        return getPrefs(context).getInt(KEY_SORT_MODE, 0);
    }

    public static void saveSortMode(Context context, int sortMode) {
        putInt(context, KEY_SORT_MODE, sortMode);
    }

    public static int getNotRemindDate(Context context) {
        return getPrefs(context).getInt(KEY_NOT_REMIND_DATE, 0);
    }

    public static void setNotRemindDate(Context context, int date) {
        putInt(context, KEY_NOT_REMIND_DATE, date);
    }

    public static boolean isSynced(Context context) {
        return getPrefs(context).getBoolean(KEY_SYNC, false);
    }

    public static boolean getSyncFlag(Context context, String flag) {
        return getPrefs(context).getBoolean(flag, false);
    }

    // File opened in another app

    public static String getFilePath(Context context) {
        return getPrefs(context).getString(KEY_FILE_PATH, "");
    }

    public static void setFilePath(Context context, String path) {
        putString(context, KEY_FILE_PATH, path);
    }

    public static String getFullPath(Context context) {
        return getPrefs(context).getString(KEY_FULL_PATH, "");
    }

    public static void setFullPath(Context context, String fullPath) {
        putString(context, KEY_FULL_PATH, fullPath);
    }

    public static int getMountId(Context context) {
        return getPrefs(context).getInt(KEY_MOUNT_ID, 0);
    }

    public static void setMountId(Context context, int mountId) {
        putInt(context, KEY_MOUNT_ID, mountId);
    }

    public static long getModifyTime(Context context) {
        return getPrefs(context).getLong(KEY_MODIFY_TIME, 0);
    }

    public static void setModifyTime(Context context, long time) {
        putLong(context, KEY_MODIFY_TIME, time);
    }

    public static boolean isOutsideOpened(Context context) {
        return getPrefs(context).getBoolean(KEY_OUTSIDE_OPENED, false);
    }

    public static void setOutsideOpened(Context context, boolean opened) {
        getPrefs(context).edit().putBoolean(KEY_OUTSIDE_OPENED, opened).commit();
    }

    // Folders

    public static String getAppDir() {
        return rootDir.substring(0, rootDir.length() - 1);
    }

    public static String getUserDirById(int id) {
        String dir = rootDir + "user/" + id + "/";
        new File(dir).mkdirs();
        return dir;
    }

    public static String getUserDir() {
        return getUserDirById(getAccountId(AppUtils.getContext()));
    }

    public static String getAccountCacheDir() {
        String dir = rootDir + "cache/" + getAccountId(AppUtils.getContext());
        new File(dir).mkdirs();
        return dir;
    }

    public static String getFileRootDir() {
        return getAccountCacheDir() + "/files/";
    }

    private static String inDir(String dir, String name) {
        new File(dir).mkdirs();
        return dir + name;
    }

    public static String getFileCacheDirFor(String fileHash) {
        return inDir(getFileRootDir(), fileHash);
    }

    public static String getCachePath(String fileHash) {
        return getFileCacheDirFor(fileHash);
    }

    public static String getPdfCacheDir(String fileHash) {
        return inDir(getFileRootDir() + "pdf/", fileHash);
    }

    /**
     * The plain copy of a cached document that the reader opens; the cache copy stays encrypted.
     */
    public static String getPdfPath(String fileHash) {
        return inDir(OfflineCache.getOpenTempDir() + "pdf/", fileHash);
    }

    public static String getCachedFilePath(String fileHash, String fileName) {
        return inDir(OfflineCache.getOpenTempDir() + fileHash + "/", fileName);
    }

    public static String getTempCacheDir(String name) {
        return inDir(OfflineCache.getTempDir(), name);
    }

    public static String getImageCachePath(String fileHash) {
        return inDir(OfflineCache.getCacheDir() + ".image/", fileHash);
    }

    public static String getThumbnailPath(String fileHash) {
        return inDir(OfflineCache.getCacheDir() + ".thumbnail/", fileHash);
    }

    /**
     * Adds up the account's cache folders off the UI thread and hands the byte count, as a Long,
     * to the callback on the UI thread.
     */
    public static void calculateCacheSize(final ResultCallback callback) {
        new AsyncTask<Void, Void, Long>() {
            @Override
            protected Long doInBackground(Void... params) {
                return getCacheSize();
            }

            @Override
            protected void onPostExecute(Long size) {
                callback.onResult(size);
            }
        }.execute();
    }

    private static long getCacheSize() {
        return sizeOf(new File(getFileRootDir())) + sizeOf(new File(OfflineCache.getCacheDir() + ".thumbnail/"))
                + sizeOf(new File(OfflineCache.getTempDir()));
    }

    private static long sizeOf(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }
}
