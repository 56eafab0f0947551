/*
 * Wraps the cloud service's HTTP API in one process-wide object. Each public method fills a
 * HashMap of parameters, puts a "sign" computed over the map as it stands at that point, and hands
 * the map to the inner RequestBuilder. Blocking methods call execute2() and parse the returned
 * Bundle on the calling thread. Async ones go through executeAsync() or executeTask(): with a
 * callback and no network they report flag 1 at once, otherwise they deliver the parsed object
 * with flag -1 and a numeric caller id. Requests marked needSign pass through requestWithRetry(),
 * which on a 401 refreshes the token, re-signs the same map and sends once more. The session lives
 * in the singleton's accessToken, secret and timeoutMillis fields plus a cached AccountInfoData;
 * resetApi() drops them and saveTokens() persists them.
 */
package com.velvovik.cloud.account;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.cloud.data.AccountInfoData;
import com.velvovik.cloud.data.DeviceListData;
import com.velvovik.cloud.data.DeviceListData2;
import com.velvovik.cloud.data.DialogData;
import com.velvovik.cloud.data.DialogListData;
import com.velvovik.cloud.data.DialogMessageList;
import com.velvovik.cloud.data.DialogSettingListResponse;
import com.velvovik.cloud.data.DirectoryData;
import com.velvovik.cloud.data.EntInfoData;
import com.velvovik.cloud.data.EntListResponse;
import com.velvovik.cloud.data.EntRoleListData;
import com.velvovik.cloud.data.EnterpriseData;
import com.velvovik.cloud.data.FileActivityListData;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.cloud.data.FileListResponse;
import com.velvovik.cloud.data.FileOperationData;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.GroupListData;
import com.velvovik.cloud.data.IndexedResponse;
import com.velvovik.cloud.data.ItemPageData;
import com.velvovik.cloud.data.LibLogoListData;
import com.velvovik.cloud.data.ListResponse;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.data.MemberListData;
import com.velvovik.cloud.data.MemberListData2;
import com.velvovik.cloud.data.MountInfo;
import com.velvovik.cloud.data.MountInfo2;
import com.velvovik.cloud.data.MountInfoList;
import com.velvovik.cloud.data.MountListData;
import com.velvovik.cloud.data.OauthData;
import com.velvovik.cloud.data.PermissionListData;
import com.velvovik.cloud.data.ServerListData;
import com.velvovik.cloud.data.ServerSetting;
import com.velvovik.cloud.data.SettingListData;
import com.velvovik.cloud.data.ShareLinkData;
import com.velvovik.cloud.data.ShortCutsData;
import com.velvovik.cloud.data.ShortCutsListData;
import com.velvovik.cloud.data.StoragePointListData;
import com.velvovik.cloud.data.UpdateInfo;
import com.velvovik.cloud.data.UrlListData;
import com.velvovik.cloud.helper.SourceConfigManager;
import com.velvovik.cloud.manager.DownloadManager;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.library.AppUtils;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.StoragePaths;
import com.velvovik.library.data.ResultData;
import com.velvovik.library.exception.ApiException;
import com.velvovik.library.net.HttpClientProvider;
import com.velvovik.library.net.HttpMethod;
import com.velvovik.library.util.CryptoUtils;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.Logger;
import com.velvovik.library.util.MultipartRequest;
import com.velvovik.library.util.StringUtils;
import com.velvovik.library.util.UrlUtils;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class CloudApi extends HttpEngine {

    private static final String LOG_TAG = CloudApi.class.getSimpleName();

    /**
     * Evaluated once per instance. A change to these AppSettings values reaches requests only
     * after resetApi() lets getInstance() build a new object.
     */
    private String baseUrl = AppSettings.spaceQuota + AppSettings.appKey;
    /**
     * Field initializers run in textual order, so baseUrl is already set here; with a baseUrl of
     * "B" the token endpoint becomes "B/oauth2/token2".
     */
    private String oauthTokenUrl = baseUrl + "/oauth2/token2";

    /**
     * Holds the same string as oauthTokenUrl, fixed when the object is built. loginByKeyAsync()
     * and requestTokenAsync() post to this one, while login() and refreshAccessToken() read
     * oauthTokenUrl.
     */
    private final String tokenEndpoint = oauthTokenUrl;
    /**
     * Cached account of the signed-in member. getAccountInfo() fills it lazily from OfflineCache,
     * fetchAccountInfo() replaces it on a 200 answer, and resetApi() clears it.
     */
    private AccountInfoData accountInfo;

    /**
     * volatile so the double-checked locking in getInstance() cannot hand another thread a
     * reference to an object whose constructor and field initializers have not finished.
     */
    private static volatile CloudApi instance = null;

    /**
     * protected so that outside code obtains the shared object through getInstance(), while
     * subclasses can still construct one.
     */
    protected CloudApi() {
    }

    /**
     * Creates the shared instance lazily with double-checked locking. The unlocked check keeps the
     * common path free of synchronization. The second check inside the lock stops two threads that
     * both saw null from each building an object and one of them losing its state.
     */
    public static CloudApi getInstance() {
        if (instance == null) {
            synchronized (CloudApi.class) {
                if (instance == null) {
                    instance = new CloudApi();
                }
            }
        }
        return instance;
    }

    /**
     * Wipes the session held by the current instance and drops the reference, so the next
     * getInstance() builds a fresh object whose field initializers re-read the AppSettings values
     * behind baseUrl. Does nothing when no instance exists yet.
     */
    public static void resetApi() {
        if (instance == null) {
            return;
        }
        // The fields are cleared before the reference is dropped because callers may still hold
        // the old object. Clearing stops it from carrying the in-memory tokens and account; its
        // getToken() would reload the token from AppSettings on the next call.
        instance.accessToken = null;
        instance.secret = null;
        instance.accountInfo = null;
        instance = null;
    }

    /**
     * Computes the request signature by passing the map, as it stands, with AppSettings.deviceId
     * as the second argument to buildSign(). Every caller here puts "sign" after its other
     * parameters. Anything put into the map after this call is not part of what buildSign() saw.
     */
    public String signRequest(HashMap<String, String> params) {
        return buildSign(params, AppSettings.deviceId);
    }

    /**
     * Variant used by createEntryWithOptions(). The keys in rawValueKeys go to
     * buildSignExcluding() alongside the map. The same list is handed to
     * RequestBuilder.setSignKeys(), so the re-sign after a 401 uses the same keys as the first
     * signature.
     */
    private String signRequestWithKeys(HashMap<String, String> params, ArrayList<String> rawValueKeys) {
        return buildSignExcluding(params, AppSettings.deviceId, rawValueKeys);
    }

    /**
     * Called only right after refreshAccessToken(), by requestWithRetry() and uploadAvatar().
     * addTokenAndSign() works on the same map that is about to be re-sent. uploadAvatar() then
     * reads "sign" back out of that map, so the resend uses the mutated map instead of a new one.
     */
    private void refreshSign(HashMap<String, String> params, ArrayList<String> rawValueKeys) {
        addTokenAndSign(params, AppSettings.deviceId, rawValueKeys);
    }

    /**
     * Returns the in-memory token and loads it from AppSettings only when the field is null or
     * empty. After resetApi() or a process start, the first call reads the stored value and later
     * calls reuse the field.
     */
    @Override
    public String getToken() {
        if (TextUtils.isEmpty(accessToken)) {
            accessToken = AppSettings.getAuthToken(AppUtils.getContext());
        }
        return accessToken;
    }

    /**
     * Trades the refresh token for a new access token. The request blocks, so this must not run on
     * the main thread. Returns true only when the server answers 200; the new access token,
     * refresh token and dateline then replace the fields and are written to AppSettings. It is
     * called by requestWithRetry() and uploadAvatar() on a 401, and by buildSignedUrl() when no
     * token is held.
     */
    public boolean refreshAccessToken() {
        boolean result = false;

        // secret holds the refresh token in memory. When it is null, as on a fresh instance, the
        // stored one is loaded. With none stored the session cannot be renewed, so the user sees a
        // toast, is logged out, and no request is sent.
        if (secret == null) {
            String refreshToken = AppSettings.getRefreshToken(AppUtils.getContext());

            if (refreshToken == null) {
                AppDialogs.sendToastRes(R.string.tip_access_userinfo_exception);
                CloudHelper.logOut(GKApplication.getInstance(), false);
                return false;
            } else {
                secret = refreshToken;
            }
        }

        // Same client fields as login(): info, device and client_id come from
        // AppSettings.pushToken and CloudHelper, and sign is put last over all of them.
        HashMap<String, String> params = new HashMap<>();
        params.put("grant_type", "refresh_token");
        params.put("refresh_token", secret);
        params.put("info", CloudHelper.getInfo(AppSettings.pushToken));
        params.put("device", CloudHelper.getDeviceInfo());
        params.put("client_id", AppSettings.pushToken);
        params.put("sign", signRequest(params));

        // Sent without setNeedSign(true). A 401 on the refresh itself therefore goes straight to
        // the parser instead of calling back into requestWithRetry() and refreshing again.
        Bundle bundle = new RequestBuilder().setUrl(oauthTokenUrl)
                .setMethod(HttpMethod.POST)
                .setParams(params)
                .execute2();

        // When fromBundle() yields null, the fields are left as they are and false is returned
        // without a logout.
        OauthData oauthData = OauthData.fromBundle(bundle);
        if (oauthData != null) {
            if (oauthData.getCode() == 200) {
                apiUrl = accessToken;
                accessToken = oauthData.getAccessToken();
                secret = oauthData.getRefreshToken();
                timeoutMillis = oauthData.getDateline();
                // Persisting right away means a later process start reads the renewed pair from
                // AppSettings instead of the pair that was just replaced in memory.
                saveTokens();
                result = true;
            } else {
                // Only these five OAuth error strings end the session with a toast and a logout.
                // Any other failure code is only logged, and the stored tokens are kept, so a
                // later call can try the refresh again.
                if (oauthData.getError().equals("invalid_client") ||
                        oauthData.getError().equals("invalid_grant") ||
                        oauthData.getError().equals("unauthorized_client") ||
                        oauthData.getError().equals("access_denied") ||
                        oauthData.getError().equals("deprecated_client")) {

                    AppDialogs.sendToast(oauthData.getErrorDescription());
                    CloudHelper.logOut(AppUtils.getContext(), false);
                }

                Logger.error(LOG_TAG, "token refresh failed");
            }
        }
        return result;
    }

    /**
     * Writes the in-memory tokens to AppSettings. login(), loginByKeyAsync() and
     * requestTokenAsync() only set the fields, so after a successful login the caller must call
     * this for the session to outlive the process.
     */
    public void saveTokens() {
        AppSettings.setAuthToken(GKApplication.getInstance(), accessToken);
        AppSettings.setRefreshToken(GKApplication.getInstance(), secret);
        AppSettings.setLoginDateline(AppUtils.getContext(), timeoutMillis);
    }

    /**
     * synchronized so that two threads finding the cache empty do not both load it. The cache
     * lives until fetchAccountInfo() replaces it or resetApi() drops the instance. The getters
     * below treat a null result as no account.
     */
    public synchronized AccountInfoData getAccountInfo() {
        if (accountInfo == null) {
            accountInfo = OfflineCache.loadAccountInfo();
        }
        return accountInfo;
    }

    /**
     * Falls back to 0 when no account is cached, so callers have to read 0 as no member rather
     * than as a real id.
     */
    public int getMemberId() {
        AccountInfoData data = getAccountInfo();
        return data != null ? data.getMemberId() : 0;
    }

    /**
     * Falls back to an empty string when no account is cached.
     */
    public String getMemberName() {
        AccountInfoData data = getAccountInfo();
        return data != null ? data.getMemberName() : "";
    }

    /**
     * Runs checkUpdate() on a background thread and hands its UpdateInfo, or null, to the callback
     * on the main thread under caller id 206. executeTask() decides whether the task starts: with
     * a callback and no network, the callback gets flag 1 immediately and null is returned instead
     * of a task.
     */
    public AsyncTask checkUpdateAsync(String version, final ResponseCallback callback) {
        AsyncTask task = new AsyncTask<String, Void, Object>() {
            @Override
            protected Object doInBackground(String... strings) {
                return checkUpdate(version);
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                if (callback != null) {
                    callback.onResponse(206, result, -1);
                }
            }
        };

        return new RequestBuilder().executeTask(task, callback, 206);
    }

    /**
     * Asks the update service whether a build newer than version exists. Only codes 200 and 304
     * yield an object: 200 parses the JSON body, and 304 returns an empty UpdateInfo carrying 304.
     * Any other code gives null, including the 0 read from the empty Bundle that execute2()
     * returns without network.
     */
    public UpdateInfo checkUpdate(String version) {
        // The update service is addressed through AppSettings.clientSecret rather than baseUrl.
        // The request carries no token and is sent without setNeedSign(true), so there is no 401
        // retry.
        String url = AppSettings.clientSecret + "/update/app";
        HashMap<String, String> params = new HashMap<>();
        params.put("n", AppSettings.currentPath);
        params.put("v", version);
        // t is CloudHelper.getTimestamp() turned into text by string concatenation; n and v are
        // the client name from AppSettings.currentPath and the version passed in.
        params.put("t", CloudHelper.getTimestamp() + "");

        // build environment is fixed to "release"
        switch ("release") {
            // The other build names would request the release branch, while the release build
            // itself sends an empty branch value.
            case "dev":
            case "beta":
            case "demo":
                params.put("branch", "release");
                break;
            case "release":
                params.put("branch", "");
                break;
        }

        UpdateInfo updateInfo = null;
        Bundle bundle = new RequestBuilder().setUrl(url)
                .setMethod(HttpMethod.GET)
                .setParams(params)
                .execute2();
        int code = bundle.getInt("code");
        if (code == 200) {
            updateInfo = UpdateInfo.fromJson(bundle.getString("response"));
            // A null from fromJson for a 200 body falls through as a null result, the same as an
            // unknown code.
            if (updateInfo != null) {
                updateInfo.setCode(code);
            }
        } else if (code == 304) {
            updateInfo = new UpdateInfo();
            updateInfo.setCode(code);
        }

        return updateInfo;
    }

    /**
     * Wraps login() in the same way checkUpdateAsync() wraps checkUpdate(), reporting the
     * OauthData or null under caller id 1.
     */
    public AsyncTask loginAsync(String username, String password, final ResponseCallback callback) {
        AsyncTask task = new AsyncTask<String, Void, Object>() {
            @Override
            protected Object doInBackground(String... strings) {
                return login(username, password);
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                if (callback != null) {
                    callback.onResponse(1, result, -1);
                }
            }
        };

        return new RequestBuilder().executeTask(task, callback, 1);
    }

    /**
     * Password grant against oauthTokenUrl. It blocks, so loginAsync() is the form for the main
     * thread. The fields are copied whenever fromBundle() gives an object, without looking at its
     * code, so the caller decides success from getCode() on the returned OauthData.
     */
    public OauthData login(String username, String password) {
        String url = oauthTokenUrl;
        HashMap<String, String> params = new HashMap<>();
        params.put("grant_type", "password");
        params.put("username", username);
        params.put("password", password);
        params.put("info", CloudHelper.getInfo(AppSettings.pushToken));
        params.put("device", CloudHelper.getDeviceInfo());
        params.put("client_id", AppSettings.pushToken);
        params.put("sign", signRequest(params));

        // Not marked needSign: a 401 on a login attempt is returned to the caller instead of
        // triggering a refresh with whatever refresh token is in memory.
        Bundle bundle = new RequestBuilder().setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.POST)
                .execute2();

        OauthData oauthData = OauthData.fromBundle(bundle);
        if (oauthData != null) {
            accessToken = oauthData.getAccessToken();
            secret = oauthData.getRefreshToken();
            timeoutMillis = oauthData.getDateline();
        }

        return oauthData;
    }

    /**
     * Logs in with a key under grant type gkkey. The parameters and sign are built on the calling
     * thread, while parse() runs in onPostExecute on the main thread, so accessToken and secret
     * change there. Unlike login(), timeoutMillis is not set. Reports under caller id 51.
     */
    public AsyncTask loginByKeyAsync(String gkKey, ResponseCallback callback) {
        String url = tokenEndpoint;

        HashMap<String, String> params = new HashMap<>();
        params.put("gkkey", gkKey);
        params.put("grant_type", "gkkey");
        params.put("info", CloudHelper.getInfo(AppSettings.pushToken));
        params.put("device", CloudHelper.getDeviceInfo());
        params.put("client_id", AppSettings.pushToken);
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.POST)
                .executeAsync(callback, 51, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        OauthData oauthData = OauthData.fromBundle(bundle);
                        if (oauthData != null) {
                            accessToken = oauthData.getAccessToken();
                            secret = oauthData.getRefreshToken();
                        }
                        return oauthData;
                    }
                });
    }

    /**
     * With an empty token, the session's own account is fetched and cached through
     * fetchAccountInfo(). With a token, that token's account is fetched and nothing is cached.
     * Reports under caller id 2.
     */
    public AsyncTask loadAccountInfoAsync(final Context context, ResponseCallback callback, final String token) {
        AsyncTask task = new AsyncTask<String, Void, Object>() {
            @Override
            protected Object doInBackground(String... strings) {
                return TextUtils.isEmpty(token) ? fetchAccountInfo(context)
                        : fetchAccountInfoByToken(token);
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                if (callback != null) {
                    callback.onResponse(2, result, -1);
                }
            }
        };

        return new RequestBuilder().executeTask(task, callback, 2);
    }

    /**
     * Lists the member's mounts; initMount() feeds the result into MountDataBaseManager. Marked
     * needSign, so a 401 is retried once after a token refresh.
     */
    public MountInfoList fetchMountInfo() {
        String url = baseUrl + "/1/account/mount";
        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("sign", signRequest(params));

        Bundle bundle = new RequestBuilder().setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.GET)
                .setNeedSign(true)
                .execute2();

        return MountInfoList.fromBundle(bundle);
    }

    /**
     * Fetches the member's enterprises; initEnterprise() stores them through MountDataBaseManager.
     */
    public EntInfoData fetchEntInfo() {
        String url = baseUrl + "/1/account/ent";
        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("sign", signRequest(params));

        Bundle bundle = new RequestBuilder().setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.GET)
                .setNeedSign(true)
                .execute2();

        return EntInfoData.fromBundle(bundle);
    }

    /**
     * Fetches the member's shortcuts; initShortCuts() stores the raw JSON of the answer.
     */
    public ShortCutsListData fetchShortCuts() {
        String url = baseUrl + "/1/member/get_shortcuts";
        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("sign", signRequest(params));

        Bundle bundle = new RequestBuilder().setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.GET)
                .setNeedSign(true)
                .execute2();

        return ShortCutsListData.fromBundle(bundle);
    }

    /**
     * favorite_type picks which favorite list is returned; the answer is parsed as a plain
     * FileListResponse.
     */
    public FileListResponse fetchFavorites(int favoriteType) {
        String url = baseUrl + "/1/file/favorites";

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("favorite_type", favoriteType + "");
        params.put("sign", signRequest(params));

        Bundle bundle = new RequestBuilder().setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.GET)
                .setNeedSign(true)
                .execute2();

        return FileListResponse.fromBundle(bundle);
    }

    /**
     * Fetches the session member's account. Only a 200 answer updates state: the member id goes to
     * AppSettings, then the data to OfflineCache and to the accountInfo field. Any other code is
     * returned untouched and the previous cache stays. Null comes back when create() cannot build
     * data from the Bundle.
     */
    public AccountInfoData fetchAccountInfo(Context context) {
        String url = baseUrl + "/1/account/info";
        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("sign", signRequest(params));

        Bundle bundle = new RequestBuilder().setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.GET)
                .setNeedSign(true)
                .execute2();

        AccountInfoData data = AccountInfoData.create(bundle);
        if (data == null) {
            return null;
        }

        if (data.getCode() == 200) {
            AppSettings.setAccountId(context, data.getMemberId());
            OfflineCache.saveAccountInfo(data);
            accountInfo = data;
        }

        return data;
    }

    /**
     * Looks up the account behind the given token. Nothing is cached, and the request is not
     * marked needSign, so a 401 comes back as is instead of refreshing the session's own token.
     */
    public AccountInfoData fetchAccountInfoByToken(String token) {
        String url = baseUrl + "/1/account/info";
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("sign", signRequest(params));

        Bundle bundle = new RequestBuilder().setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.GET)
                .execute2();

        AccountInfoData data = AccountInfoData.create(bundle);
        return data;
    }

    /**
     * Posts the source mount, path, name, hash and size together with the target mount, target
     * path and dialogId to /2/file/save. The map and sign are built on the calling thread, the
     * POST runs in the background, and the ResultData reaches the callback under caller id 205.
     */
    public AsyncTask saveUploadedFile(final int fromMountId, final String fromFullPath,
                                      final String filename, final String fileHash,
                                      final long fileSize, final int toMountId,
                                      final String toFullPath, final String dialogId, ResponseCallback callback) {

        String url = baseUrl + "/2/file/save";

        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("mount_id", fromMountId + "");
        params.put("fullpath", fromFullPath);
        params.put("filename", filename);
        params.put("filehash", fileHash);
        params.put("filesize", fileSize + "");
        params.put("target_mount_id", toMountId + "");
        params.put("target_fullpath", toFullPath);
        params.put("dialog_id", dialogId);
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(url)
                .setNeedSign(true)
                .executeAsync(callback, 205, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        return ResultData.create(bundle);
                    }
                });
    }

    //******************************************************  BOX  **********************************************************************//

    public AsyncTask createEntryAsync(int mountId, String fullPath, String fileHash, long fileSize,
                                      final ResponseCallback callback, Context context) {
        // Runs createEntry() in the background and reports its FileOperationData under caller id
        // 11, with the same network gate as the other executeTask() wrappers.
        AsyncTask task = new AsyncTask<String, Void, Object>() {
            @Override
            protected Object doInBackground(String... strings) {
                return createEntry(mountId, fullPath, fileHash, fileSize);
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                if (callback != null) {
                    callback.onResponse(11, result, -1);
                }
            }
        };

        return new RequestBuilder().executeTask(task, callback, 11);
    }

    /**
     * Renames the entry at fileData's path within its mount to newFullName; machine carries the
     * device brand. The parser receives the old mount id and path, so the result is tied to the
     * entry the rename started from. Caller id 12.
     */
    public AsyncTask renameFile(final FileData3 fileData, String newFullName, ResponseCallback callback) {
        String url = baseUrl + "/1/file/rename";

        HashMap<String, String> params = new HashMap<>();
        params.put("mount_id", fileData.getMountId() + "");
        params.put("newname", newFullName);
        params.put("fullpath", fileData.getFullPath()); //文件夹修改名字，传的是怎么样的？老的
        params.put("machine", Build.BRAND);
        params.put("token", getToken());
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(url)
                .setNeedSign(true)
                .executeAsync(callback, 12, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        return FileOperationData.fromBundle(bundle, fileData.getMountId(), fileData.getFullPath());
                    }
                });
    }

    /**
     * fullPaths is sent as one string, in whatever joined form the caller built. The answer is a
     * ResultData under caller id 34.
     */
    public AsyncTask deleteFiles(final int mountId, String fullPaths, ResponseCallback callback) {
        String url = baseUrl + "/1/file/del";

        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("fullpaths", fullPaths);
        params.put("mount_id", mountId + "");
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(url)
                .setNeedSign(true)
                .executeAsync(callback, 34, new BundleParser() {

                    @Override
                    public Object parse(Bundle bundle) {
                        return ResultData.create(bundle);
                    }
                });
    }

    /**
     * historyViewType is not sent. It only tells FileActivityListData.parseResponse() how to shape
     * the list. Caller id 117.
     */
    public AsyncTask fetchHistory(ResponseCallback callback, final int mountId, final int historyViewType, String fullPath) {
        String url = baseUrl + "/2/file/history";

        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("mount_id", mountId + "");
        params.put("fullpath", fullPath);
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params)
                .setMethod(HttpMethod.GET)
                .setUrl(url)
                .setNeedSign(true)
                .executeAsync(callback, 117, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        return FileActivityListData.parseResponse(bundle, historyViewType);
                    }
                });
    }

    //******************************************************  MEMBERS AND GROUPS  **********************************************************************//

    public MemberListData fetchGroupMembers(int entId, int groupId, int offset, int order, String filter, int subset) {
        // Reads one page of up to 500 group members, with start as the offset, so paging means
        // calling again with offset 0, 500, 1000 and so on. keyword takes filter, and show_child
        // takes subset unchanged.
        String url = baseUrl + "/1/contact/group_member_list";

        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("ent_id", String.valueOf(entId));
        params.put("group_id", String.valueOf(groupId));
        params.put("start", offset + "");
        params.put("size", "500");
        params.put("order", order + "");
        params.put("keyword", filter);
        params.put("show_child", subset + "");
        params.put("sign", signRequest(params));

        Bundle bundle = new RequestBuilder().setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.GET)
                .setNeedSign(true)
                .execute2();

        return MemberListData.create(bundle);
    }

    /**
     * Lists the groups of an enterprise under groupId and parses them with
     * GroupListData.parseResponse().
     */
    public GroupListData fetchGroups(int entId, int groupId) {
        String url = baseUrl + "/1/contact/group_list";
        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("ent_id", String.valueOf(entId));
        params.put("group_id", String.valueOf(groupId));
        params.put("sign", signRequest(params));

        Bundle bundle = new RequestBuilder().setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.GET)
                .setNeedSign(true)
                .execute2();

        return GroupListData.parseResponse(bundle);
    }

    /**
     * Lists the groups that one member belongs to in an enterprise, under caller id 190.
     */
    public AsyncTask fetchMemberGroupsAsync(final int entId, final int memberId, ResponseCallback callback) {
        String url = baseUrl + "/1/contact/member_groups";
        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("ent_id", String.valueOf(entId));
        params.put("_member_id", String.valueOf(memberId));
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params)
                .setMethod(HttpMethod.GET)
                .setUrl(url)
                .setNeedSign(true)
                .executeAsync(callback, 190, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        return GroupListData.parseResponse(bundle);
                    }
                });
    }

    /**
     * Reads up to 500 enterprise members starting at offset. memberIds goes through string
     * concatenation, so null is sent as the text "null".
     */
    public MemberListData fetchEntMembers(int entId, int offset, String memberIds) {
        String url = baseUrl + "/1/contact/ent_member_list";

        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("ent_id", String.valueOf(entId));
        params.put("start", offset + "");
        params.put("_member_ids", memberIds + "");
        params.put("size", "500");
        params.put("sign", signRequest(params));

        Bundle bundle = new RequestBuilder().setParams(params).setUrl(url).setMethod(HttpMethod.GET).setNeedSign(true).execute2();

        return MemberListData.create(bundle);
    }

    /**
     * Blocking form of searchGroupsAsync(); both send the same keys to /1/contact/search_group.
     */
    public GroupListData searchGroups(int entId, String filter) {
        String url = baseUrl + "/1/contact/search_group";
        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("ent_id", String.valueOf(entId));
        params.put("keyword", filter);
        params.put("sign", signRequest(params));

        Bundle bundle = new RequestBuilder().setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.GET)
                .setNeedSign(true)
                .execute2();

        return GroupListData.parseResponse(bundle);
    }

    /**
     * Async form of searchGroups(), under caller id 201.
     */
    public AsyncTask searchGroupsAsync(final int entId, String filter, ResponseCallback callback) {
        String url = baseUrl + "/1/contact/search_group";
        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("ent_id", String.valueOf(entId));
        params.put("keyword", filter);
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params)
                .setMethod(HttpMethod.GET)
                .setUrl(url)
                .setNeedSign(true)
                .executeAsync(callback, 201, new BundleParser() {

                    @Override
                    public Object parse(Bundle bundle) {
                        return GroupListData.parseResponse(bundle);
                    }
                });
    }

    /**
     * Searches enterprise members with a page size chosen by the caller. The parser stamps the
     * enterprise id onto the result with setEntIdForSearch(), so the list carries the enterprise
     * it was searched in. A null filter goes out as the text "null". Caller id 193.
     */
    public AsyncTask searchEntMembersAsync(final int entId, int offset, String filter,
                                           int count, ResponseCallback callback) {
        String url = baseUrl + "/1/contact/ent_member_list";

        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("ent_id", String.valueOf(entId));
        params.put("start", String.valueOf(offset));
        params.put("size", count + "");
        params.put("keyword", filter + "");
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params)
                .setMethod(HttpMethod.GET)
                .setUrl(url)
                .setNeedSign(true)
                .executeAsync(callback, 193, new BundleParser() {

                    @Override
                    public Object parse(Bundle bundle) {
                        MemberListData data = MemberListData.create(bundle);
                        if (data != null) {
                            data.setEntIdForSearch(entId);
                        }
                        return data;
                    }
                });
    }

    /**
     * Reads the members of a library, whose id is sent as org_id. The two booleans become "1" or
     * "0": addInfo true and addGroup false gives with_info=1 and with_group=0.
     */
    public MemberListData2 fetchLibraryMembers(int libId, int offset, String filter, int count,
                                               boolean addInfo, boolean addGroup) {
        String url = baseUrl + "/1/library/members";

        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("org_id", String.valueOf(libId));
        params.put("start", String.valueOf(offset));
        params.put("size", count + "");
        params.put("keyword", filter + "");
        params.put("with_info", (addInfo ? 1 : 0) + "");
        params.put("with_group", (addGroup ? 1 : 0) + "");
        params.put("sign", signRequest(params));

        Bundle bundle = new RequestBuilder().setParams(params).setUrl(url).setMethod(HttpMethod.GET).setNeedSign(true).execute2();

        return MemberListData2.fromBundle(bundle);
    }

    /**
     * show_detail is 1 when department and enterprise names are wanted, otherwise 0.
     */
    public MemberListData fetchTopMembers(boolean addDepAndEntName) {
        String url = baseUrl + "/1/contact/top_member_list";
        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("show_detail", (addDepAndEntName ? 1 : 0) + "");
        params.put("sign", signRequest(params));

        Bundle bundle = new RequestBuilder().setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.GET)
                .setNeedSign(true)
                .execute2();

        return MemberListData.create(bundle);
    }

    /**
     * Same endpoint as fetchLibraryMembers() but with a fixed page size of 500 and no keyword.
     */
    public MemberListData2 fetchLibraryMembersPage(final int libId, int offset, boolean addInfo, boolean addGroup) {
        String url = baseUrl + "/1/library/members";

        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("org_id", String.valueOf(libId));
        params.put("start", offset + "");
        params.put("size", "500");
        params.put("with_info", (addInfo ? 1 : 0) + "");
        params.put("with_group", (addGroup ? 1 : 0) + "");
        params.put("sign", signRequest(params));

        Bundle bundle = new RequestBuilder().setParams(params).setUrl(url).setMethod(HttpMethod.GET).setNeedSign(true).execute2();

        return MemberListData2.fromBundle(bundle);
    }

    /**
     * Lists the groups attached to a library; the answer is parsed as MountListData.
     */
    public MountListData fetchLibraryGroups(final int libId, boolean addInfo) {
        String url = baseUrl + "/1/library/groups";
        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("org_id", String.valueOf(libId));
        params.put("with_info", (addInfo ? 1 : 0) + "");
        params.put("sign", signRequest(params));

        Bundle bundle = new RequestBuilder().setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.GET)
                .setNeedSign(true)
                .execute2();

        return MountListData.fromBundle(bundle);
    }

    /**
     * Leaves a library. The parser wraps the result with libId, so the answer names the library it
     * is for. Caller id 87.
     */
    public AsyncTask quitLibrary(ResponseCallback callback, final int libId) {
        String url = baseUrl + "/1/library/quit";
        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("org_id", String.valueOf(libId));
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.POST).setUrl(url).setNeedSign(true).
                executeAsync(callback, 87, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        return IndexedResponse.fromBundle(bundle, libId);
                    }
                });
    }

    /**
     * Same shape as quitLibrary(), sent to /1/library/delete under caller id 107.
     */
    public AsyncTask deleteLibrary(ResponseCallback callback, final int libId) {
        String url = baseUrl + "/1/library/delete";
        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("org_id", String.valueOf(libId));
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.POST).setUrl(url).setNeedSign(true).
                executeAsync(callback, 107, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        return IndexedResponse.fromBundle(bundle, libId);
                    }
                });
    }

    /**
     * Fetches the library logo list; initLibraryLogos() writes it to OfflineCache on a 200 answer.
     */
    public LibLogoListData fetchLibraryLogos() {
        String url = baseUrl + "/1/library/logos";
        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("sign", signRequest(params));

        Bundle bundle = new RequestBuilder().setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.GET)
                .setNeedSign(true)
                .execute2();

        return LibLogoListData.create(bundle);
    }

    /** get info of enterprise
     * @param entId the id of enterprise
     */
    public AsyncTask fetchEntInfoAsync(int entId, ResponseCallback callback) {
        // Reports EnterpriseData for the given enterprise under caller id 156.
        String url = baseUrl + "/1/account/ent_info";

        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("ent_id", entId + "");
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.GET).setUrl(url).setNeedSign(true).
                executeAsync(callback, 156, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        return EnterpriseData.fromBundle(bundle);
                    }
                });
    }

    /** get device list of user */
    public AsyncTask fetchDeviceList(ResponseCallback callback) {
        // Posts to device_list and returns DeviceListData under caller id 158.
        String url = baseUrl + "/1/account/device_list";

        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.POST).setUrl(url).setNeedSign(true).
                executeAsync(callback, 158, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        return DeviceListData.create(bundle);
                    }
                });
    }

    /** get active device list */
    public AsyncTask fetchActiveDevice(ResponseCallback callback) {
        // The active devices are parsed as DeviceListData2 under caller id 202.
        String url = baseUrl + "/1/member/active_device";

        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.GET).setUrl(url).setNeedSign(true).
                executeAsync(callback, 202, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        return DeviceListData2.create(bundle);
                    }
                });
    }

    /** refresh device status
     *
     */
    public AsyncTask refreshActivation(ResponseCallback callback) {
        // Reads accessToken and secret straight from the fields instead of calling getToken(), so
        // it sends what is in memory. After resetApi() or a fresh start, both are null until a
        // login or refresh sets them. Caller id 204.
        String url = baseUrl + "/1/account/activate_refresh";

        HashMap<String, String> params = new HashMap<>();
        params.put("token", accessToken);
        params.put("refresh_token", secret);
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.POST).setUrl(url).setNeedSign(true).
                executeAsync(callback, 204, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        return ResultData.create(bundle);
                    }
                });
    }

    /** change password from old password to new password
     * @param oldPwd  old password
     * @param newPwd  new password
     */
    public AsyncTask changePassword(ResponseCallback callback, String oldPwd, String newPwd) {
        // Sends the refresh token from AppSettings, not the in-memory secret, together with both
        // passwords. Caller id 155.
        String url = baseUrl + "/1/account/changepassword";

        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("old_password", oldPwd);
        params.put("new_password", newPwd);
        params.put("refresh_token", AppSettings.getRefreshToken(AppUtils.getContext()));
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.POST).setUrl(url).setNeedSign(true).
                executeAsync(callback, 155, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        return ResultData.create(bundle);
                    }
                });
    }

    /**
     * setFilePermission 设置文件权限
     *
     * @param fullPath file full path
     */
    public AsyncTask setFilePermission(ResponseCallback callback, int mountId, String fullPath,
                                       String opt, boolean recursive) {
        // recursive is sent as is_group 1 or 0, and opt is passed unchanged as the permission
        // value. Caller id 154.
        String url = baseUrl + "/1/file/set_permission";
        HashMap<String, String> params = new HashMap<>();

        params.put("token", getToken());
        params.put("mount_id", mountId + "");
        params.put("fullpath", fullPath);
        params.put("permission", opt);
        params.put("is_group", (recursive ? 1 : 0) + "");
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.POST).setUrl(url).setNeedSign(true).
                executeAsync(callback, 154, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        return ResultData.create(bundle);
                    }
                });
    }

    /** fetch member permission list
     * @param mountId the id of mount
     * @param fullPath the full path of file
     * @param memberId the id of member
     */
    public AsyncTask fetchMemberPermissions(int mountId, final int memberId, String fullPath, ResponseCallback callback) {
        // size 10000 asks for the whole list in one page. memberId is not sent; it only goes to
        // parseMemberResponse(). Caller id 173.
        String url = baseUrl + "/1/file/get_member_permissions";
        HashMap<String, String> params = new HashMap<>();

        params.put("token", getToken());
        params.put("mount_id", mountId + "");
        params.put("fullpath", fullPath);
        params.put("size", "10000");
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.GET).setUrl(url).setNeedSign(true).
                executeAsync(callback, 173, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        return PermissionListData.parseMemberResponse(bundle, memberId);
                    }
                });
    }

    /** fetch group permission list
     * @param mountId the id of mount
     * @param fullPath the full path of file
     */
    public AsyncTask fetchGroupPermissions(int mountId, String fullPath, ResponseCallback callback) {
        // Same page size as fetchMemberPermissions(), parsed with parseGroupResponse() under
        // caller id 174.
        String url = baseUrl + "/1/file/get_group_permissions";
        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("mount_id", mountId + "");
        params.put("fullpath", fullPath);
        params.put("size", "10000");
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.GET).setUrl(url).setNeedSign(true).
                executeAsync(callback, 174, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        return PermissionListData.parseGroupResponse(bundle);
                    }
                });
    }

    /** fetch available storage of enterprise
     * @param entId the id of enterprise
     */
    public AsyncTask fetchLibraryServers(ResponseCallback callback, final int entId) {
        // Lists the storage points an enterprise may choose from, under caller id 139.
        String url = baseUrl + "/1/library/servers";
        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("ent_id", entId + "");
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.GET).setUrl(url).setNeedSign(true).
                executeAsync(callback, 139, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        return StoragePointListData.parseResponse(bundle);
                    }
                });
    }

    /** create library
     * @param libName the name of library
     * @param fileSize libcapacity
     */
    public AsyncTask createLibrary(ResponseCallback callback, String libName, String entId, String libDesc,
                                   String libLogo, String serversId, String fileSize) {
        // Every value is passed as the string the caller gives, including ent_id and capacity. The
        // new library comes back as MountInfo2 under caller id 140.
        String url = baseUrl + "/1/library/create";
        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("name", libName);
        params.put("ent_id", entId);
        params.put("description", libDesc);
        params.put("logo", libLogo);
        params.put("storage_point", serversId);
        params.put("capacity", fileSize);
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.GET).setUrl(url).setNeedSign(true).
                executeAsync(callback, 140, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        return MountInfo2.fromBundle(bundle);
                    }
                });
    }

    /** add part to library
     * @param entId the id of enterprise
     * @param libId the id of library
     * @param group_id the id of part
     * @param level the role of part in library
     */
    public AsyncTask addGroupToLibrary(int entId, int libId, int group_id, int level, ResponseCallback callback) {
        // level goes out as role_id, and the answer is parsed as MountInfo under caller id 147.
        String url = baseUrl + "/1/library/add_group";
        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("ent_id", entId + "");
        params.put("org_id", libId + "");
        params.put("group_id", group_id + "");
        params.put("role_id", level + "");
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.POST).setUrl(url).setNeedSign(true).
                executeAsync(callback, 147, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        return MountInfo.fromBundle(bundle);
                    }
                });
    }

    /** remove from library
     * @param entId the id of enterprise
     * @param libId the id of library
     * @param group_id the id of part
     */
    public AsyncTask removeGroupFromLibrary(int entId, int libId, int group_id, ResponseCallback callback) {
        // Sends the same identifying keys as addGroupToLibrary() without a role, under caller id
        // 150.
        String url = baseUrl + "/1/library/remove_group";

        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("ent_id", entId + "");
        params.put("org_id", libId + "");
        params.put("group_id", group_id + "");
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.POST).setUrl(url).setNeedSign(true).
                executeAsync(callback, 150, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        return MountInfo.fromBundle(bundle);
                    }
                });
    }

    /** update role of part
     * @param entId the id of enterprise
     * @param libId the id of library
     * @param groupId the id of part
     * @param roleId the role id of part
     */
    public AsyncTask updateLibraryGroup(int entId, int libId, int groupId, int roleId, ResponseCallback callback) {
        // Changes the role_id of one group in a library, returning MountInfo under caller id 152.
        String url = baseUrl + "/1/library/update_group";
        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("ent_id", entId + "");
        params.put("org_id", libId + "");
        params.put("group_id", groupId + "");
        params.put("role_id", roleId + "");
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.POST).setUrl(url).setNeedSign(true).
                executeAsync(callback, 152, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        return MountInfo.fromBundle(bundle);
                    }
                });
    }

    /** add member to library
     * @param libId the id of library
     * @param member_ids member ids
     * @param level the role of member
     */
    public AsyncTask addLibraryMember(int libId, String member_ids, int level, ResponseCallback callback) {
        // member_ids is sent as given, and level becomes role_id. Caller id 148.
        String url = baseUrl + "/1/library/add_member";
        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("org_id", libId + "");
        params.put("_member_ids", member_ids);
        params.put("role_id", level + "");
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.POST).setUrl(url).setNeedSign(true).
                executeAsync(callback, 148, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        return MemberListData2.fromBundle(bundle);
                    }
                });
    }

    /** remove from library
     * @param libId the id of library
     * @param member_ids member ids
     */
    public AsyncTask removeLibraryMember(int libId, String member_ids, ResponseCallback callback) {
        // Unlike the other library member calls, the answer is parsed as MemberData. Caller id
        // 149.
        String url = baseUrl + "/1/library/remove_member";
        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("org_id", libId + "");
        params.put("_member_ids", member_ids);
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.POST).setUrl(url)
                .setNeedSign(true).executeAsync(callback, 149, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        return MemberData.create(bundle);
                    }
                });
    }

    /** update role of member
     * @param libId the id of library
     * @param member_ids member ids
     * @param roleId the role id of part
     */
    public AsyncTask updateLibraryMemberRole(int libId, String member_ids, int roleId,
                                             ResponseCallback callback) {
        // Shares /1/library/update_member with updateLibraryMemberState(): this one sends role_id,
        // that one sends state. Caller id 151.
        String url = baseUrl + "/1/library/update_member";
        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("org_id", libId + "");
        params.put("_member_ids", member_ids);
        params.put("role_id", roleId + "");
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.POST).setUrl(url).setNeedSign(true).
                executeAsync(callback, 151, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        return MemberListData2.fromBundle(bundle);
                    }
                });
    }

    /** update state of member
     * @param libId the id of library
     * @param member_ids member ids
     * @param state member state
     */
    public AsyncTask updateLibraryMemberState(int libId, String member_ids, int state, ResponseCallback callback) {
        // Sends state instead of role_id to the same endpoint, under caller id 194.
        String url = baseUrl + "/1/library/update_member";
        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("org_id", libId + "");
        params.put("_member_ids", member_ids);
        params.put("state", state + "");
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.POST).setUrl(url).setNeedSign(true).
                executeAsync(callback, 194, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        return MemberListData2.fromBundle(bundle);
                    }
                });
    }

    /** Add favorite of file
     * @param mountId the id of mount
     * @param fullPath the full path of file
     * @param favoriteType favorite type
     */
    public AsyncTask addFavorite(ResponseCallback callback, int mountId, String fullPath, int favoriteType) {
        // Caller id 133. deleteFavorite() sends the same keys to favorites_delete under 134.
        String url = baseUrl + "/1/file/favorites_add";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("mount_id", mountId + "");
        params.put("fullpath", fullPath);
        params.put("favorite_type", favoriteType + "");
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.POST).setUrl(url).setNeedSign(true).
                executeAsync(callback, 133, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        return ResultData.create(bundle);
                    }
                });
    }

    /** Delete favorite of file
     * @param mountId the id of mount
     * @param fullPath the full path of file
     * @param favoriteType favorite type
     */
    public AsyncTask deleteFavorite(ResponseCallback callback, int mountId, String fullPath, int favoriteType) {
        // Mirror of addFavorite(), with the same four keys.
        String url = baseUrl + "/1/file/favorites_delete";

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("mount_id", mountId + "");
        params.put("fullpath", fullPath);
        params.put("favorite_type", favoriteType + "");
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.POST).setUrl(url).setNeedSign(true).
                executeAsync(callback, 134, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        return ResultData.create(bundle);
                    }
                });
    }

    /**
     * set NameTag 设置文件收藏别名
     *
     * @param favoriteType favorite type
     * @param favoriteName favorite name
     */
    public AsyncTask setFavoriteName(ResponseCallback callback, int favoriteType, String favoriteName) {
        // Gives a name to the favorite list picked by favoriteType, under caller id 135.
        String url = baseUrl + "/1/file/set_favorite_name";

        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("favorite_type", favoriteType + "");
        params.put("favorite_name", favoriteName);
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.POST).setUrl(url).setNeedSign(true).
                executeAsync(callback, 135, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        return ResultData.create(bundle);
                    }
                });
    }

    /**
     * Background wrapper for fetchLibraryInfo(), reporting MountInfo2 under caller id 164.
     */
    public AsyncTask fetchLibraryInfoAsync(int mountId, final int libId, ResponseCallback callback) {
        AsyncTask task = new AsyncTask<String, Void, Object>() {
            @Override
            protected Object doInBackground(String... params) {
                return fetchLibraryInfo(mountId, libId);
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                if (callback != null) {
                    callback.onResponse(164, result, -1);
                }
            }
        };

        return new RequestBuilder().executeTask(task, callback, 164);
    }

    /**
     * Looks a library up either by mount or by library id, never both. A positive mountId wins and
     * org_id is left out; otherwise org_id is sent. For example, mountId 0 and libId 7 sends
     * org_id=7, while mountId 3 and libId 7 sends only mount_id=3.
     */
    public MountInfo2 fetchLibraryInfo(int mountId, int libId) {
        String url = baseUrl + "/1/library/info";

        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());

        if (mountId > 0) {
            params.put("mount_id", mountId + "");
        } else {
            params.put("org_id", libId + "");
        }
        params.put("sign", signRequest(params));

        Bundle bundle = new RequestBuilder().setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.GET)
                .setNeedSign(true)
                .execute2();

        return MountInfo2.fromBundle(bundle);
    }

    /** modify logo of library
     * @param libId the id of library
     * @param libLogo the url of logo
     */
    public AsyncTask updateLibraryLogo(ResponseCallback callback, int libId, String libLogo) {
        // updateLibraryLogo(), updateLibraryName() and updateLibraryDescription() each send one
        // field to /1/library/update and share caller id 95. A callback cannot tell them apart by
        // id alone.
        String url = baseUrl + "/1/library/update";
        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("org_id", libId + "");
        params.put("logo", libLogo);
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.GET).setUrl(url).setNeedSign(true).
                executeAsync(callback, 95, new BundleParser() {

                    @Override
                    public Object parse(Bundle bundle) {
                        return MountInfo2.fromBundle(bundle);
                    }
                });
    }

    /** modify name of library
     * @param libId the id of library
     * @param newName the new name
     */
    public AsyncTask updateLibraryName(ResponseCallback callback, int libId, String newName) {
        // Same request as updateLibraryLogo() with name in place of logo.
        String url = baseUrl + "/1/library/update";
        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("org_id", libId + "");
        params.put("name", newName);
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.GET).setUrl(url).setNeedSign(true).
                executeAsync(callback, 95, new BundleParser() {

                    @Override
                    public Object parse(Bundle bundle) {
                        return MountInfo2.fromBundle(bundle);
                    }
                });
    }

    /** modify desc of library
     * @param libId the id of library
     * @param desc the new desc
     */
    public AsyncTask updateLibraryDescription(ResponseCallback callback, int libId, String desc) {
        // Same request as updateLibraryLogo() with description in place of logo.
        String url = baseUrl + "/1/library/update";
        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("org_id", libId + "");
        params.put("description", desc);
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.GET).setUrl(url).setNeedSign(true).
                executeAsync(callback, 95, new BundleParser() {

                    @Override
                    public Object parse(Bundle bundle) {
                        return MountInfo2.fromBundle(bundle);
                    }
                });
    }

    /** update info of member
     * @param entId the id of enterprise
     * @param memberIds member_ids
     * @param groupsIds list of group id
     * @param mobile the mobile phone of member
     */
    public AsyncTask updateContactMember(int entId, String memberIds, String groupsIds,
                                         int enablePublishNotice,
                                         int enableCreateOrg, String mobile, ResponseCallback callback) {
        // Updates groups, flags and phone for the listed members; both enable flags are sent as
        // ints. Caller id 165, the same id that renameDialog() uses.
        String url = baseUrl + "/1/contact/update_member";
        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("ent_id", entId + "");
        params.put("_member_ids", memberIds);
        params.put("group_ids", groupsIds);
        params.put("enable_publish_notice", enablePublishNotice + "");
        params.put("enable_create_org", enableCreateOrg + "");
        params.put("member_phone", mobile);
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.POST).setUrl(url).setNeedSign(true).
                executeAsync(callback, 165, new BundleParser() {

                    @Override
                    public Object parse(Bundle bundle) {
                        return ResultData.create(bundle);
                    }
                });
    }

    /** update state of member
     * @param entId the id of enterprise
     * @param memberIds member_ids
     * @param newState the new state
     */
    public AsyncTask updateContactMemberState(int entId, String memberIds, int newState,
                                              ResponseCallback callback) {
        // Same endpoint as updateContactMember(), sending only state, under caller id 198.
        String url = baseUrl + "/1/contact/update_member";
        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("ent_id", entId + "");
        params.put("_member_ids", memberIds);
        params.put("state", newState + "");
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.POST).setUrl(url).setNeedSign(true).
                executeAsync(callback, 198, new BundleParser() {

                    @Override
                    public Object parse(Bundle bundle) {
                        return ResultData.create(bundle);
                    }
                });
    }

    /** add member to part
     * @param entId the id of enterprise
     * @param groupId the id of part
     * @param memberIds member_ids
     */
    public AsyncTask addGroupMember(int entId, int groupId, String memberIds, ResponseCallback callback) {
        // Adds the listed members to a group under caller id 196.
        String url = baseUrl + "/1/contact/add_group_member";

        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("ent_id", entId + "");
        params.put("group_id", groupId + "");
        params.put("_member_ids", memberIds);
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.GET).setUrl(url).setNeedSign(true).
                executeAsync(callback, 196, new BundleParser() {

                    @Override
                    public Object parse(Bundle bundle) {
                        return ResultData.create(bundle);
                    }
                });
    }

    /** remove from part
     * @param entId the id of enterprise
     * @param groupId the id of part
     * @param memberIds member_ids
     */
    public AsyncTask removeGroupMember(int entId, int groupId, String memberIds, ResponseCallback callback) {
        // Removes the listed members from a group under caller id 197.
        String url = baseUrl + "/1/contact/remove_group_member";
        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("ent_id", entId + "");
        params.put("group_id", groupId + "");
        params.put("_member_ids", memberIds);
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.GET).setUrl(url).setNeedSign(true).
                executeAsync(callback, 197, new BundleParser() {

                    @Override
                    public Object parse(Bundle bundle) {
                        return ResultData.create(bundle);
                    }
                });
    }

    /** transfer the rights of administrator
     * @param entId the id of enterprise
     * @param memberId member_id
     */
    public AsyncTask transferSuperAdmin(int entId, String memberId, ResponseCallback callback) {
        // memberId is already a string and is sent unchanged as _member_id. Caller id 200.
        String url = baseUrl + "/1/contact/transfer_super_admin";
        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("ent_id", entId + "");
        params.put("_member_id", memberId);
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.GET).setUrl(url).setNeedSign(true).
                executeAsync(callback, 200, new BundleParser() {

                    @Override
                    public Object parse(Bundle bundle) {
                        return ResultData.create(bundle);
                    }
                });
    }

    /** update information of part
     * @param entId the id of enterprise
     * @param groupId the id of part
     * @param groupName new name of parts
     */
    public AsyncTask updateContactGroup(int entId, int groupId, String groupName,
                                        ResponseCallback callback) {
        // Renames a group; the answer is parsed as GroupData under caller id 142.
        String url = baseUrl + "/1/contact/update_group";
        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("ent_id", entId + "");
        params.put("group_id", groupId + "");
        params.put("name", groupName);
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.POST).setUrl(url).setNeedSign(true).
                executeAsync(callback, 142, new BundleParser() {

                    @Override
                    public Object parse(Bundle bundle) {
                        return GroupData.parseResponse(bundle);
                    }
                });
    }

    /** delete part
     * @param entId the id of enterprise
     * @param groupId the id of part
     */
    public AsyncTask deleteContactGroup(int entId, int groupId, ResponseCallback callback) {
        // Deletes a group; the answer is parsed as GroupData under caller id 143.
        String url = baseUrl + "/1/contact/del_group";
        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("ent_id", entId + "");
        params.put("group_id", groupId + "");
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.POST).setUrl(url).setNeedSign(true).
                executeAsync(callback, 143, new BundleParser() {

                    @Override
                    public Object parse(Bundle bundle) {
                        return GroupData.parseResponse(bundle);
                    }
                });
    }

    /** add part
     * @param entId the id of enterprise
     * @param groupId the parent id of part
     * @param groupName new name of parts
     */
    public AsyncTask addContactGroup(int entId, int groupId, String groupName,
                                     ResponseCallback callback) {
        // groupId here is the parent under which the new group is created. Caller id 144.
        String url = baseUrl + "/1/contact/add_group";
        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("ent_id", entId + "");
        params.put("group_id", groupId + "");
        params.put("name", groupName);
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.POST).setUrl(url).setNeedSign(true).
                executeAsync(callback, 144, new BundleParser() {

                    @Override
                    public Object parse(Bundle bundle) {
                        return GroupData.parseResponse(bundle);
                    }
                });
    }

    /** add member to enterprise
     * @param entId the id of enterprise
     * @param memberName member_name
     * @param groupIds group_id
     */
    public AsyncTask addContactMember(int entId, String memberName, String groupIds,
                                      String memberEmail,
                                      String mobile, String password, int enablePublishNotice, int enableCreateOrg,
                                      ResponseCallback callback) {
        // Builds the request step by step instead of chaining; the result is the same. group_id
        // carries groupIds, and the two enable flags are sent as ints. Caller id 145.
        String url = baseUrl + "/1/contact/add_member";
        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("ent_id", entId + "");
        params.put("member_name", memberName);
        params.put("group_id", groupIds);
        params.put("member_email", memberEmail);
        params.put("member_phone", mobile);
        params.put("member_password", password);
        params.put("enable_publish_notice", enablePublishNotice + "");
        params.put("enable_create_org", enableCreateOrg + "");
        params.put("sign", signRequest(params));

        RequestBuilder builder = new RequestBuilder();
        builder.setParams(params);
        builder.setMethod(HttpMethod.POST);
        builder.setUrl(url);
        builder.setNeedSign(true);

        return builder.executeAsync(callback, 145, new BundleParser() {
            @Override
            public Object parse(Bundle bundle) {
                return MemberData.create(bundle);
            }
        });
    }

    /** check if the member is exist in account
     * @param entId the id of enterprise
     */
    public AsyncTask checkExistMember(int entId, String mobile, ResponseCallback callback) {
        // The mobile argument is sent under member_email. The answer is parsed as MemberData under
        // caller id 195.
        String url = baseUrl + "/1/contact/check_exist_member";
        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("ent_id", entId + "");
        params.put("member_email", mobile);
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.GET).setUrl(url).setNeedSign(true).
                executeAsync(callback, 195, new BundleParser() {

                    @Override
                    public Object parse(Bundle bundle) {
                        return MemberData.create(bundle);
                    }
                });
    }

    /** remove from enterprise
     * @param entId the id of enterprise
     * @param member_ids member_ids
     */
    public AsyncTask removeContactMember(int entId, String member_ids,
                                         int receiveId, ResponseCallback callback) {
        // receiveId is sent as _to_member_id next to the members being removed. Caller id 146.
        String url = baseUrl + "/1/contact/remove_member";
        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("ent_id", entId + "");
        params.put("_member_ids", member_ids);
        params.put("_to_member_id", receiveId + "");
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.POST).setUrl(url).setNeedSign(true).
                executeAsync(callback, 146, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        return ResultData.create(bundle);
                    }
                });
    }

    //添加标签，需要参数value 和type
    public AsyncTask addShortcut(ResponseCallback callback, final int value, final int type) {
        // value and type go out as text, and the answer is parsed as ShortCutsData under caller id
        // 130.
        String url = baseUrl + "/1/member/add_shortcut";

        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("value", value + "");
        params.put("type", type + "");
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.POST).setUrl(url).setNeedSign(true).
                executeAsync(callback, 130, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        return ShortCutsData.create(bundle);
                    }
                });
    }

    /**
     * Reverse of addShortcut() with the same keys, under caller id 131.
     */
    public AsyncTask deleteShortcut(ResponseCallback callback, final int value, final int type) {
        String url = baseUrl + "/1/member/del_shortcut";

        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("value", value + "");
        params.put("type", type + "");
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.POST).setUrl(url).setNeedSign(true).
                executeAsync(callback, 131, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        return ShortCutsData.create(bundle);
                    }
                });
    }

    /**
     * Server lookup with no storage point filter.
     */
    public ServerListData fetchServersByType(String type) {
        return fetchServers(type, "");
    }

    /**
     * storage_point is added only for a non-empty servers string, so an empty or null one leaves
     * it out of both the request and the sign.
     */
    public ServerListData fetchServers(String type, String servers) {
        String url = baseUrl + "/1/account/servers";
        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());

        if (!(TextUtils.isEmpty(servers))) {
            params.put("storage_point", servers);
        }
        params.put("type", type);
        params.put("sign", signRequest(params));

        Bundle bundle = new RequestBuilder().setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.POST)
                .setNeedSign(true)
                .execute2();

        return ServerListData.fromBundle(bundle);
    }

    /**
     * Servers of type m-dialog.
     */
    public ServerListData fetchDefaultServers() {
        return fetchServersByType("m-dialog");
    }

    /**
     * Fetches the account settings. On a 200 answer they go to OfflineCache, and
     * FileTypeUtils.extensionMap is replaced by the preview map from the answer. Other codes are
     * returned without touching either; null comes back when create() yields nothing.
     */
    public SettingListData fetchSettings() {
        String url = baseUrl + "/1/account/setting";
        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("sign", signRequest(params));

        Bundle bundle = new RequestBuilder().setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.GET)
                .setNeedSign(true)
                .execute2();

        SettingListData previewData = SettingListData.create(bundle);
        if (previewData == null) {
            return null;
        }

        if (previewData.getCode() == 200) {
            OfflineCache.savePreviewSetting(previewData);
            FileTypeUtils.extensionMap = previewData.getPreviewArrayMap();
        }

        return previewData;
    }

    /**
     * Uploads an avatar image as a multipart request instead of using RequestBuilder, so there is
     * no network check and the task starts immediately. The callback gets the ResultData, or null,
     * under caller id 106. The 401 handling repeats requestWithRetry() by hand: refresh, re-sign,
     * rebuild the request and send once more.
     */
    public AsyncTask uploadAvatar(final ResponseCallback callback, final InputStream stream) {
        return new AsyncTask<String, Void, Object>() {
            @Override
            protected Object doInBackground(String... strings) {
                String url = baseUrl + "/1/account/set_info";
                // params exists only to compute the sign; the multipart body carries token and
                // sign as separate fields.
                HashMap<String, String> params = new HashMap<>();
                params.put("token", getToken());
                MultipartRequest request;
                ResultData resultData = null;
                try {
                    request = new MultipartRequest(url, "UTF-8");
                    request.addField("token", getToken());
                    request.addField("sign", signRequest(params));
                    request.addFile("file", stream, "avatar.png");
                    Bundle bundle = request.build();
                    resultData = ResultData.create(bundle);
                    // A missing result ends the task early with null, before any retry.
                    if (resultData == null) {
                        return null;
                    }

                    if (resultData.getCode() == 401) {
                        refreshAccessToken();
                        refreshSign(params, null);
                        request = new MultipartRequest(url, "UTF-8");
                        request.addField("token", getToken());
                        request.addField("sign", params.get("sign"));
                        // The same stream is sent a second time, so it has to be rewound first. If
                        // reset() fails, the IOException is caught and the first 401 result is
                        // what the task returns.
                        stream.reset();
                        request.addFile("file", stream, "avatar.png");
                        bundle = request.build();
                        resultData = ResultData.create(bundle);
                    }
                } catch (IOException e) {
                }
                return resultData;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                if (callback != null) {
                    callback.onResponse(106, o, -1);
                }
            }
        }.execute("");
    }

    /**
     * Shares /1/account/set_info with updateMobile() and uploadAvatar(); this one sends
     * member_name. Caller id 153.
     */
    public AsyncTask updateMemberName(ResponseCallback callback, String memberName) {
        String url = baseUrl + "/1/account/set_info";
        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("member_name", memberName);
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.POST).setUrl(url).setNeedSign(true).
                executeAsync(callback, 153, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        return ResultData.create(bundle);
                    }
                });
    }

    /**
     * Sends mobile to /1/account/set_info under caller id 157.
     */
    public AsyncTask updateMobile(ResponseCallback callback, String mobile) {
        String url = baseUrl + "/1/account/set_info";

        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("mobile", mobile);
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.POST).setUrl(url).setNeedSign(true).
                executeAsync(callback, 157, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        return ResultData.create(bundle);
                    }
                });
    }

    /** disable or enable device
     * @param deviceId the id of device
     * @param state state of device
     */
    public AsyncTask toggleDevice(ResponseCallback callback, int deviceId, int state) {
        // state is passed through unchanged for the given device id. Caller id 160.
        String url = baseUrl + "/1/account/toggle_device";

        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("device_id", deviceId + "");
        params.put("state", state + "");
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.POST).setUrl(url).setNeedSign(true).
                executeAsync(callback, 160, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        return ResultData.create(bundle);
                    }
                });
    }

    /** delete device
     * @param deviceId the id of device
     */
    public AsyncTask deleteDevice(ResponseCallback callback, int deviceId) {
        // Removes a device by id under caller id 161.
        String url = baseUrl + "/1/account/del_device";

        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("device_id", deviceId + "");
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.POST).setUrl(url).setNeedSign(true).
                executeAsync(callback, 161, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        return ResultData.create(bundle);
                    }
                });
    }

    /** enable protection for unknown device
     * @param state state of device
     */
    public AsyncTask disableNewDevice(ResponseCallback callback, int state) {
        // state is passed through unchanged. Caller id 162.
        String url = baseUrl + "/1/account/disable_new_device";

        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("state", state + "");
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.POST).setUrl(url).setNeedSign(true).
                executeAsync(callback, 162, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        return ResultData.create(bundle);
                    }
                });
    }

    /** Register account
     * @param memberName the user name
     * @param email the user email
     * @param password the user password
     */
    public AsyncTask registerAccount(ResponseCallback callback, String memberName, String email,
                                     String password) {
        // Carries no token and is not marked needSign, so it can run before login and gets no 401
        // retry; client_id and sign go with the form fields. Caller id 109.
        String url = baseUrl + "/1/account/regist";

        HashMap<String, String> params = new HashMap<>();
        params.put("name", memberName);
        params.put("email", email);
        params.put("password", password);
        params.put("client_id", AppSettings.pushToken);
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.POST).setUrl(url).
                executeAsync(callback, 109, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        return ResultData.create(bundle);
                    }
                });
    }

    /**
     * Same unauthenticated shape as registerAccount(), under caller id 110.
     */
    public AsyncTask findPassword(ResponseCallback callback, String email) {
        String url = baseUrl + "/1/account/findpassword";

        HashMap<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("client_id", AppSettings.pushToken);
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.POST).setUrl(url).
                executeAsync(callback, 110, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        return ResultData.create(bundle);
                    }
                });
    }

    public AsyncTask listFilesAsync(ResponseCallback callback, final int mountId, final String fullPath,
                                    final int viewByParent, int order, Object data) {

        // With viewByParent equal to 1 the path is used as given; any other value runs it through
        // CloudHelper.toLocalPath() first.
        final String newPath = viewByParent == 1 ? fullPath
                : CloudHelper.toLocalPath(fullPath);
        final int dirOrder = order;
        final Object dirData = data;

        String url = baseUrl + "/1/file/ls";

        HashMap<String, String> params = new HashMap<>();
        params.put("mount_id", String.valueOf(mountId));
        params.put("fullpath", newPath);
        params.put("token", getToken());
        params.put("size", "-1");
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.GET).setUrl(url).setNeedSign(true)
                .executeAsync(callback, 124, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        // The parser gets the original fullPath rather than newPath, together with
                        // order and data, which are carried into DirectoryData and never sent.
                        // Caller id 124.
                        return new DirectoryData(bundle, mountId, fullPath, viewByParent, dirOrder,
                                dirData);
                    }
                });
    }

    /**
     * Blocking listing of startDir, sent unchanged and parsed with the single-argument
     * DirectoryData constructor.
     */
    public DirectoryData listFiles(int mountId, String startDir) {

        String newPath = startDir;
        String url = baseUrl + "/1/file/ls";

        HashMap<String, String> params = new HashMap<>();
        params.put("mount_id", String.valueOf(mountId));
        params.put("fullpath", newPath);
        params.put("token", getToken());
        params.put("size", "-1");
        params.put("sign", signRequest(params));

        Bundle bundle = new RequestBuilder().setParams(params).setUrl(url).setMethod(HttpMethod.GET).setNeedSign(true).execute2();
        return new DirectoryData(bundle);
    }

    /**
     * Asks for up to 10000 entries at once and tags the list with the requested path and mount.
     */
    public FileListResponse listFilesLarge(final int mountId, String fullPath) {
        String url = baseUrl + "/1/file/ls";

        HashMap<String, String> params = new HashMap<>();
        params.put("mount_id", String.valueOf(mountId));
        params.put("fullpath", fullPath);
        params.put("token", getToken());
        params.put("size", "10000");
        params.put("sign", signRequest(params));

        Bundle bundle = new RequestBuilder().setParams(params).setUrl(url).setMethod(HttpMethod.GET).setNeedSign(true).execute2();

        return FileListResponse.fromBundleWithPath(bundle, fullPath, mountId);
    }

    /**
     * Lists a path in the context of a dialog message; dialog_id and message_id are added to the
     * usual listing keys.
     */
    public FileListResponse listFilesByMessage(int mountID, String enterFullPath, String dialogId, String messageId) {
        String url = baseUrl + "/1/file/ls";

        HashMap<String, String> params = new HashMap<>();
        params.put("mount_id", String.valueOf(mountID));
        params.put("fullpath", enterFullPath);
        params.put("dialog_id", dialogId);
        params.put("message_id", messageId);
        params.put("token", getToken());
        params.put("size", "10000");
        params.put("sign", signRequest(params));

        Bundle bundle = new RequestBuilder().setParams(params).setUrl(url).setMethod(HttpMethod.GET).setNeedSign(true).execute2();

        return FileListResponse.fromBundleWithPath(bundle, enterFullPath, mountID);
    }

    /**
     * Copies the given files into a target mount and path, reporting a ListResponse under caller
     * id 112.
     */
    public AsyncTask copyFiles(ResponseCallback callback, final int fromMountId, ArrayList<FileData3> fileDatas,
                               final int toMountId, final String toFullPath) {

        String newPaths = "";
        for (FileData3 fileData : fileDatas) {
            newPaths += "|" + fileData.getFullPath();
        }
        // A bar is put before each path and the first character is then cut off, so ["a", "b/c"]
        // becomes "|a|b/c" and then "a|b/c". The list must hold at least one file, since
        // substring(1) on an empty string throws StringIndexOutOfBoundsException.
        newPaths = newPaths.substring(1);

        String url = baseUrl + "/1/file/copy";
        HashMap<String, String> params = new HashMap<>();
        params.put("mount_id", String.valueOf(fromMountId));
        params.put("fullpaths", newPaths);
        params.put("target_mount_id", String.valueOf(toMountId));
        params.put("target_fullpath", toFullPath);
        params.put("token", getToken());
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.POST).setUrl(url).setNeedSign(true).
                executeAsync(callback, 112, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        return ListResponse.fromBundle(bundle);
                    }
                });
    }

    /**
     * Same path joining, same precondition and same keys as copyFiles(), sent to /1/file/move
     * under caller id 113.
     */
    public AsyncTask moveFiles(ResponseCallback callback, final int fromMountId, ArrayList<FileData3> fileDatas,
                               final int toMountId, final String toFullPath) {

        String newPaths = "";
        for (FileData3 fileData : fileDatas) {
            newPaths += "|" + fileData.getFullPath();
        }
        newPaths = newPaths.substring(1);

        String url = baseUrl + "/1/file/move";

        HashMap<String, String> params = new HashMap<>();
        params.put("mount_id", String.valueOf(fromMountId));
        params.put("fullpaths", newPaths);
        params.put("target_mount_id", String.valueOf(toMountId));
        params.put("target_fullpath", toFullPath);
        params.put("token", getToken());
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.POST).setUrl(url).setNeedSign(true).
                executeAsync(callback, 113, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        return ListResponse.fromBundle(bundle);
                    }
                });
    }

    /**
     * Search results span many paths, so they are parsed with an empty base path and mount 0.
     * Caller id 116.
     */
    public AsyncTask searchFilesAsync(ResponseCallback callback, String searchName, int mountId) {
        String url = baseUrl + "/2/file/search";

        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("keyword", searchName);
        params.put("mount_id", String.valueOf(mountId));
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.GET).setUrl(url).setNeedSign(true).
                executeAsync(callback, 116, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        return FileListResponse.fromBundleWithPath(bundle, "", 0);
                    }
                });
    }

    /**
     * Blocking post-login setup. It refreshes the account and, only if that answers 200, loads
     * mounts, enterprises, logos and shortcuts. Returns false when any step fails; steps that
     * already stored data are not undone.
     */
    public boolean initAfterLogin() {
        boolean result = false;
        AccountInfoData data = fetchAccountInfo(AppUtils.getContext());

        if ((data != null) && data.getCode() == 200) {
            try {
                initAll();
                result = true;
            } catch (ApiException e) {
                Logger.warn(LOG_TAG, e.getErrorMessage());
            }
        }
        return result;
    }

    /**
     * Throws when the answer is missing or not 200, so initAll() stops before later steps run.
     */
    public void initMount() throws ApiException {
        MountInfoList data = fetchMountInfo();
        if (data == null) {
            throw new ApiException("intEnt fail");
        }

        if (data.getCode() != 200) {
            throw new ApiException("intEnt fail");
        }

        MountDataBaseManager.getInstance().initMounts(data.getMountInfos());
    }

    /**
     * Same null and non-200 checks as initMount(), then the enterprise list goes to
     * MountDataBaseManager.
     */
    public void initEnterprise() throws ApiException {
        EntInfoData data = fetchEntInfo();
        if (data == null) {
            throw new ApiException("intEnt fail");
        }

        if (data.getCode() != 200) {
            throw new ApiException("intEnt fail");
        }

        MountDataBaseManager.getInstance().initEnts(data.getEnts());
    }

    /**
     * Same checks, then the logo list is written to OfflineCache.
     */
    public void initLibraryLogos() throws ApiException {
        LibLogoListData data = fetchLibraryLogos();
        if (data == null) {
            throw new ApiException("initLibLogList fail");
        }

        if (data.getCode() != 200) {
            throw new ApiException("initLibLogList fail");
        }

        OfflineCache.saveLogos(data);
    }

    /**
     * Fixed order. Each step throws on failure, so the first failing fetch stops the rest: a
     * failure on logos leaves mounts and enterprises stored and shortcuts not loaded.
     */
    private void initAll() throws ApiException {
        initMount();
        initEnterprise();
        initLibraryLogos();
        initShortCuts();
    }

    /**
     * Same checks as the other init steps, then the raw JSON goes to MountDataBaseManager.
     */
    public void initShortCuts() throws ApiException {
        ShortCutsListData data = fetchShortCuts();

        if (data == null) {
            throw new ApiException("initShortCuts fail");
        }

        if (data.getCode() != 200) {
            throw new ApiException("initShortCuts fail");
        }

        MountDataBaseManager.getInstance().initShortCuts(data.getRawJson());
    }

    /**
     * @param filePath  文件路径
     * @param mountID   MountId
     * @param file      FileData3
     */
    public AsyncTask lockFileAsync(final String filePath, final int mountID, final FileData3 file,
                                   ResponseCallback callback) {
        // Runs lockFile() in the background and reports under caller id 120.
        AsyncTask task = new AsyncTask<String, Void, Object>() {
            @Override
            protected Object doInBackground(String... strings) {
                return lockFile(filePath, mountID, file);
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                if (callback != null) {
                    callback.onResponse(120, result, -1);
                }
            }
        };

        return new RequestBuilder().executeTask(task, callback, 120);
    }

    /**
     * @param path      文件路径
     * @param mountID   MountId
     * @param file      FileData3
     * @return ResultData
     */
    public ResultData lockFile(String path, int mountID, FileData3 file) {
        // Toggles the lock. A file with a positive lock count is unlocked, and any other file is
        // locked. On a non-null result, the file object is attached with setObj(), so the callback
        // can update that entry.
        String url = baseUrl + "/1/file/lock";

        HashMap<String, String> params = new HashMap<>();
        params.put("fullpath", path);
        params.put("mount_id", mountID + "");
        params.put("lock", file.getLockCount() > 0 ? "unlock" : "lock");
        params.put("token", getToken());
        params.put("sign", signRequest(params));

        Bundle bundle = new RequestBuilder().setParams(params).setUrl(url).setMethod(HttpMethod.POST).setNeedSign(true).execute2();
        ResultData data = ResultData.create(bundle);
        if (data == null) {
            return null;
        }

        data.setObj(file);
        return data;
    }

    /**
     * @param fileHash  文件Hash
     * @param mountID   MountId
     */
    public AsyncTask checkFileExistAsync(String fileHash, int mountID, int viewByParent,
                                         ResponseCallback callback) {
        // Checks by hash whether a file exists in a mount. The answer is parsed as DirectoryData
        // with no path, order 0 and no extra data, carrying viewByParent. Caller id 123.
        String url = baseUrl + "/2/file/exist";

        HashMap<String, String> params = new HashMap<>();
        params.put("hash", fileHash);
        params.put("mount_id", mountID + "");
        params.put("token", getToken());
        params.put("sign", signRequest(params));

        final int parentCode = viewByParent;
        return new RequestBuilder().setParams(params).setMethod(HttpMethod.POST).setUrl(url).setNeedSign(true).
                executeAsync(callback, 123, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        return new DirectoryData(bundle, mountID, null, parentCode, 0, null);
                    }
                });
    }

    /**
     * @param fromFullPath 原路径
     * @param toMountID    mountId
     * @param viewHID      hid
     */
    public AsyncTask revertFile(String fromFullPath, int toMountID, String viewHID,
                                ResponseCallback callback) {
        // Sends the path, mount and hid to /2/file/revert under caller id 121.
        String url = baseUrl + "/2/file/revert";

        HashMap<String, String> params = new HashMap<>();
        params.put("fullpath", fromFullPath);
        params.put("mount_id", toMountID + "");
        params.put("hid", viewHID);
        params.put("token", getToken());
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.POST).setUrl(url).setNeedSign(true).
                executeAsync(callback, 121, new BundleParser() {

                    @Override
                    public Object parse(Bundle bundle) {
                        return ResultData.create(bundle);
                    }
                });
    }

    /**
     * Token exchange with no credentials. saveToken decides whether the fields take the new
     * tokens.
     */
    public AsyncTask exchangeTokenAsync(String exchangeToken, String domain, String auth,
                                        ResponseCallback callback, boolean saveToken) {
        return requestTokenAsync(exchangeToken, null, null, domain, auth, callback, saveToken);
    }

    /**
     * Credentials go through the same exchange grant; not decides whether the fields take the new
     * tokens.
     */
    public AsyncTask loginWithPasswordAsync(String username, String password, String domain,
                                            String auth, ResponseCallback callback, boolean not) {
        return requestTokenAsync(null, username, password, domain, auth, callback, not);
    }

    /**
     * grant_type is always exchange_token. exchange_token is added only when non-empty, and
     * username and password only when both are non-empty, with the password encrypted by
     * CryptoUtils. Tokens are written in parse(), on the main thread, only when not is true, and
     * nothing is persisted here. Caller id 4.
     */
    private AsyncTask requestTokenAsync(String exchangeToken, String username, String password,
                                        String domain, String auth, ResponseCallback callback, final boolean not) {
        String url = tokenEndpoint;
        HashMap<String, String> params = new HashMap<>();
        params.put("grant_type", "exchange_token");
        if (!TextUtils.isEmpty(exchangeToken)) {
            params.put("exchange_token", exchangeToken);
        }

        if ((!TextUtils.isEmpty(username)) && (!TextUtils.isEmpty(password))) {
            params.put("username", username);
            String pwd = CryptoUtils.encrypt(password.getBytes());
            params.put("password", pwd);
        }

        params.put("domain", domain);
        params.put("auth", auth);
        params.put("client_id", AppSettings.pushToken);
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setUrl(url).setMethod(HttpMethod.POST).
                executeAsync(callback, 4, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        OauthData oauthData = OauthData.fromBundle(bundle);
                        if (oauthData != null && not) {
                            accessToken = oauthData.getAccessToken();
                            secret = oauthData.getRefreshToken();
                            timeoutMillis = oauthData.getDateline();
                        }
                        return oauthData;
                    }
                });
    }

    /**
     * Builds a signed URL by formatting AppSettings.logDir with the scheme, encoded url, token, t,
     * n and encoded sign, in that order. n is a random number from 0 to 65534, and t is the
     * current time from DateUtil. Blocks on a token refresh when no token is in memory, and
     * returns an empty string when there is still none.
     */
    public String buildSignedUrl(String url, boolean needHttps) {
        String uri = "";
        int n = new Random().nextInt(65535);
        long t = DateUtil.currentTime();
        if (accessToken == null) {
            refreshAccessToken();
        }

        if (accessToken != null) {
            HashMap<String, String> signParams = new HashMap<>();
            // The sign covers the raw url, so the url is encoded only after it has been put into
            // signParams.
            signParams.put("url", url);
            signParams.put("n", n + "");
            signParams.put("t", t + "");
            signParams.put("token", accessToken);
            url = UrlUtils.encode(url);
            String sign = signRequest(signParams);
            sign = UrlUtils.encode(sign);
            uri = String.format(AppSettings.logDir, needHttps ? "https://" : "http://", url, accessToken, "" + t, n, sign);
        }

        return uri;
    }

    /** create url sharing links
     * @param fullPath the full path of file
     * @param deadline the deadline of link
     * @param auth user permission
     * @param password password of link
     * @param scope scope of link
     * @param notice deadline remind
     */
    public AsyncTask createFileLink(final ResponseCallback callback, final int mountId, final FileData3 FileData,
                                    String deadline, String auth, String password, String scope, String notice) {
        AsyncTask task;
        String fullPath = FileData.getFullPath();
        // An empty path sends nothing and returns null, and the callback is not called in that
        // case.
        if (TextUtils.isEmpty(fullPath)) {
            task = null;
        } else {
            // One trailing slash is removed, so "docs/" is sent as "docs".
            String fullPath1 = (fullPath.endsWith("/")) ? fullPath.substring(0, fullPath.length() - 1)
                    : fullPath;
            String url = baseUrl + "/1/file/create_file_link";
            HashMap<String, String> params = new HashMap<>();
            params.put("mount_id", FileData.getMountId() + "");
            params.put("fullpath", fullPath1);
            params.put("deadline", deadline);
            params.put("auth", auth);
            params.put("password", password);
            params.put("scope", scope);
            // notice goes out under the key day.
            params.put("day", notice);
            params.put("token", getToken());
            params.put("sign", signRequest(params));

            task = new RequestBuilder().setParams(params).setMethod(HttpMethod.POST).setUrl(url).setNeedSign(true).
                    executeAsync(callback, 118, new BundleParser() {
                        @Override
                        public Object parse(Bundle bundle) {
                            // The parser gets the mountId argument and the file, while mount_id in
                            // the request comes from the file itself. Caller id 118.
                            return ShareLinkData.fromBundle(bundle, mountId, FileData);
                        }
                    });
        }
        return task;
    }

    /**
     * url is supplied by the caller, and dateline asks for changes since that value.
     */
    public DialogListData fetchChangesSince(String url, long since) {
        HashMap<String, String> params = new HashMap<>();
        params.put("dateline", String.valueOf(since));
        params.put("token", getToken());
        params.put("sign", signRequest(params));

        Bundle bundle = new RequestBuilder().setParams(params).setUrl(url).setMethod(HttpMethod.GET).setNeedSign(true).execute2();

        return DialogListData.fromBundle(bundle);
    }

    /**
     * Same request shape as fetchChangesSince(), parsed as EntListResponse.
     */
    public EntListResponse fetchDialogsSince(String url, long dateline) {

        HashMap<String, String> params = new HashMap<>();
        params.put("dateline", String.valueOf(dateline));
        params.put("token", getToken());
        params.put("sign", signRequest(params));

        Bundle bundle = new RequestBuilder().setParams(params).setUrl(url).setMethod(HttpMethod.GET).setNeedSign(true).execute2();

        return EntListResponse.fromBundle(bundle);
    }

    /**
     * Same shape again, parsed as DialogSettingListResponse; the whole Bundle is logged at error
     * level.
     */
    public DialogSettingListResponse fetchDialogsSetting(String url, long dateline) {

        HashMap<String, String> params = new HashMap<>();
        params.put("dateline", String.valueOf(dateline));
        params.put("token", getToken());
        params.put("sign", signRequest(params));

        Bundle bundle = new RequestBuilder().setParams(params).setUrl(url).setMethod(HttpMethod.GET).setNeedSign(true).execute2();
        Logger.error(LOG_TAG, "getDialogsSetting:" + bundle.toString());

        return DialogSettingListResponse.fromBundle(bundle);
    }

    /** fetch recent activities
     * @param url the url of request
     * @param dialogId thie id of dialog
     * @param size the limit of data
     * @param direction the direction of messages
     * @param showMyDialog show dialog activities of myself
     */
    public DialogMessageList fetchMessages(String url, String dialogId, long dateline, int size,
                                           String direction, boolean showMyDialog) {

        // showMyDialog becomes filter 1 or 0, and dateline, size and direction go as text. The
        // dialog id is not sent; parseWithDialogId() attaches it to the result.
        HashMap<String, String> params = new HashMap<>();
        params.put("dateline", String.valueOf(dateline));
        params.put("size", size + "");
        params.put("direction", direction + "");
        params.put("filter", (showMyDialog ? 1 : 0) + "");
        params.put("token", getToken());
        params.put("sign", signRequest(params));

        Bundle bundle = new RequestBuilder().setParams(params).setUrl(url)
                .setMethod(HttpMethod.GET).setNeedSign(true).execute2();
        return DialogMessageList.parseWithDialogId(bundle, dialogId);
    }

    public DialogMessageList fetchMessagesFrom(String url, String dialogId, long dateline,
                                               int size) {

        // Uses from_dateline instead of dateline and sends no direction or filter.
        HashMap<String, String> params = new HashMap<>();
        params.put("from_dateline", String.valueOf(dateline));
        params.put("size", size + "");
        params.put("token", getToken());
        params.put("sign", signRequest(params));

        Bundle bundle = new RequestBuilder().setParams(params).setUrl(url)
                .setMethod(HttpMethod.GET).setNeedSign(true).execute2();
        return DialogMessageList.parseWithDialogId(bundle, dialogId);
    }

    public AsyncTask fetchMessagesAsync(final String url, final String dialogId, final long dateline,
                                        final int size, final String direction, final boolean onlyMyDialog,
                                        ResponseCallback callback) {
        // Runs fetchMessages() in the background and reports under caller id 187.
        AsyncTask task = new AsyncTask<String, Void, Object>() {
            @Override
            protected Object doInBackground(String... strings) {
                return fetchMessages(url, dialogId, dateline, size, direction, onlyMyDialog);
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                if (callback != null) {
                    callback.onResponse(187, result, -1);
                }
            }
        };

        return new RequestBuilder().executeTask(task, callback, 187);
    }

    public AsyncTask fetchFileActivityAsync(final String url, final String dialogId, ResponseCallback callback) {
        AsyncTask task;

        // The dialog id is appended to url as a path segment, and dateline is the current time in
        // milliseconds.
        String uri = url + "/" + dialogId;
        HashMap<String, String> params = new HashMap<>();
        params.put("dateline", System.currentTimeMillis() + "");
        params.put("token", getToken());
        params.put("sign", signRequest(params));

        task = new RequestBuilder().setParams(params).setUrl(uri).setMethod(HttpMethod.GET).setNeedSign(true).
                executeAsync(callback, 136, new BundleParser() {

                    @Override
                    public Object parse(Bundle bundle) {
                        return DialogData.fromBundle(bundle, dialogId);
                    }
                });

        return task;
    }

    /** add remark of file
     * @param dialogId the id of mount
     * @param fullPath the full path of file
     */
    public AsyncTask addFileRemark(int dialogId, String fullPath, final String mountId, final long createDateline,
                                   String message, ResponseCallback callback) {
        // The argument names and the keys differ: dialogId is sent as mount_id, mountId as
        // filehash, and createDateline as filesize. The message goes through StringUtils.encode()
        // first. Caller id 185.
        String url = baseUrl + "/2/file/add_remark";
        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("mount_id", dialogId + "");
        params.put("fullpath", fullPath);
        params.put("filehash", mountId);
        params.put("filesize", String.valueOf(createDateline));
        params.put("message", StringUtils.encode(message));
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.POST).setUrl(url).setNeedSign(true).
                executeAsync(callback, 185, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        return ResultData.create(bundle);
                    }
                });
    }

    /** fetch remark of file
     * @param dialogId the id of mount
     * @param fullPath the full path of file
     */
    public AsyncTask fetchFileRemarks(int dialogId, final int mountId, String fullPath, final int offset,
                                      int size, ResponseCallback callback) {
        // dialogId is sent as mount_id; the mountId argument only reaches
        // ItemPageData.parseResponse(). Only the first page, at offset 0, is written to
        // OfflineCache, so later pages do not replace it. Caller id 186.
        String url = baseUrl + "/2/file/remark";

        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("mount_id", dialogId + "");
        params.put("fullpath", fullPath);
        params.put("start", String.valueOf(offset));
        params.put("size", size + "");
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.GET).setUrl(url).setNeedSign(true).
                executeAsync(callback, 186, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        ItemPageData page = ItemPageData.parseResponse(bundle, mountId);
                        if (offset == 0) {
                            OfflineCache.saveFileRemarks(page);
                        }
                        return page;
                    }
                });
    }

    /**
     * Fetches one message from a caller-supplied url, under caller id 175.
     */
    public AsyncTask fetchMessageById(String url, final String messageId, ResponseCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("message_id", messageId);
        params.put("token", getToken());
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.GET).setUrl(url).setNeedSign(true).
                executeAsync(callback, 175, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        return ResultData.create(bundle);
                    }
                });
    }

    /** share files to enterprise
     * @param entId the id of enterprise
     * @param url the url of request
     * @param receivers member_ids
     * @param fullPaths full path of files to be shared
     * @param authority user permission
     * @param remark remark of shared files
     * @param deadline the deadline of links
     */
    public AsyncTask sendShareMessage(int entId, String url, ArrayList<Integer> receivers,
                                      String fullPaths, String authority, String remark, String deadline, ResponseCallback callback) {
        // receivers is serialized by Gson to a JSON array, so [3, 8] is sent as "[3,8]". remark
        // goes through StringUtils.encode(), and url comes from the caller. Caller id 199.
        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("ent_id", entId + "");
        params.put("receiver", new Gson().toJson(receivers));
        params.put("file", fullPaths);
        params.put("permission", authority);
        params.put("content", StringUtils.encode(remark));
        params.put("deadline", deadline);
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.POST).setUrl(url).setNeedSign(true).
                executeAsync(callback, 199, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        return DialogMessageList.fromBundle(bundle);
                    }
                });
    }

    /**
     * rename 重命名 Dialog
     *
     * @param url    请求的 url
     * @param newName 需要的新名字
     */
    public AsyncTask renameDialog(String url, String dialogId, final String newName, ResponseCallback callback) {
        // PUT to url with the dialog id appended, under caller id 165, which updateContactMember()
        // also uses.
        String uri = url + "/" + dialogId;

        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("name", newName);
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.PUT).setUrl(uri).setNeedSign(true).
                executeAsync(callback, 165, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        return ResultData.create(bundle);
                    }
                });
    }

    /**
     * Collects a chat message for the current member, or takes it out of the collection; reports
     * under caller id 169 (collect) or 170 (uncollect).
     */
    public AsyncTask setMessageFavorite(String url, boolean favorite, ResponseCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("favorite", favorite ? "1" : "0");
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.PUT).setUrl(url).setNeedSign(true).
                executeAsync(callback, favorite ? 169 : 170, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        return ResultData.create(bundle);
                    }
                });
    }

    /**
     * setDialogTop 修改对话框的置顶时间
     *
     * @param url 请求的 url
     * @param top 如果要置顶 time 为当前时间戳 不置顶 time 为 0
     */
    public AsyncTask setDialogTop(String url, int top, ResponseCallback callback) {
        // top is sent as given with PUT, under caller id 167.
        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("top", top + "");
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.PUT).setUrl(url).setNeedSign(true).
                executeAsync(callback, 167, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        return ResultData.create(bundle);
                    }
                });
    }

    /**
     * setDialogTopMute 设置/取消 置顶并免打扰
     *
     * @param url 请求url
     * @param top 置顶时间戳,0为取消置顶
     * @param notDisturb 免打扰状态,0为取消免打扰状态
     */
    public AsyncTask setDialogTopAndMute(String url, int top, int notDisturb, ResponseCallback callback) {
        // Sends top and not_disturb together with PUT, under caller id 176.
        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("top", top + "");
        params.put("not_disturb", notDisturb + "");
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.PUT).setUrl(url).setNeedSign(true).
                executeAsync(callback, 176, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        return ResultData.create(bundle);
                    }
                });
    }

    public AsyncTask fetchMemberInfoAsync(final int entId, final int memberId, ResponseCallback callback) {
        // Runs fetchMemberInfo() in the background and reports under caller id 141.
        AsyncTask task = new AsyncTask<String, Void, Object>() {
            @Override
            protected Object doInBackground(String... strings) {
                return fetchMemberInfo(entId, memberId);
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                if (callback != null) {
                    callback.onResponse(141, result, -1);
                }
            }
        };

        return new RequestBuilder().executeTask(task, callback, 141);
    }

    /**
     * Blocking lookup of one member within an enterprise, parsed as MemberData.
     */
    public MemberData fetchMemberInfo(int entId, int memberId) {
        String url = baseUrl + "/1/contact/member_info";

        HashMap<String, String> params = new HashMap<>();
        params.put("ent_id", entId + "");
        params.put("_member_id", memberId + "");
        params.put("token", getToken());
        params.put("sign", signRequest(params));

        Bundle bundle = new RequestBuilder().setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.GET)
                .setNeedSign(true)
                .execute2();

        return MemberData.create(bundle);
    }

    /**获取团队的角色列表
     *
     * path = /1/account/roles
     */
    public EntRoleListData fetchRoles(int entId) {
        // Writes the role list to OfflineCache only on a 200 answer; other codes are returned
        // unchanged.
        String url = baseUrl + "/1/account/roles";

        HashMap<String, String> param = new HashMap<>();
        param.put("token", getToken());
        param.put("ent_id", entId + "");
        param.put("sign", signRequest(param));

        Bundle bundle = new RequestBuilder().setParams(param).setUrl(url).setMethod(HttpMethod.GET).setNeedSign(true).execute2();

        EntRoleListData entRoleListData = EntRoleListData.create(bundle);

        if (entRoleListData != null && entRoleListData.getCode() == 200) {
            OfflineCache.saveEntRoles(entRoleListData);
        }

        return entRoleListData;
    }

    /** upload file to the specific path
     * @param mountId the id of mount
     * @param fullPath the full path of file
     * @param bodyContent content to be uploaded
     * @param dialogId the id of dialog
     */
    public void enqueueUpload(int mountId, String fullPath, Uri bodyContent, long md5,
                              int entId, String dialogId, long createDateline) {

        // Queues the upload in DownloadManager instead of sending it now; the last two arguments
        // are an empty body and size 0.
        DownloadManager.getInstance().enqueue(AppUtils.getContext(), bodyContent, mountId, fullPath, md5,
                entId, dialogId, createDateline, "", 0);
    }

    /** upload file to the specific path
     * @param bodyContent content to be uploaded
     * @param fullPath the full path of file
     */
    public void enqueueUploadFromUri(String body, Uri bodyContent, long md5, String channel,
                                     String fullPath, long createDateline, int size) {

        // Queues with mount 0 and enterprise 0. channel goes into the slot that enqueueUpload()
        // fills with dialogId, and body and size are passed through.
        DownloadManager.getInstance().enqueue(AppUtils.getContext(), bodyContent, 0, fullPath,
                md5, 0, channel, createDateline, body, size);
    }

    // The file screens call these requests by the names below.

    public AsyncTask renameFileAsync(FileData3 fileData, String newFullName, ResponseCallback callback) {
        return renameFile(fileData, newFullName, callback);
    }

    public AsyncTask deleteFilesAsync(int mountId, String fullPaths, ResponseCallback callback) {
        return deleteFiles(mountId, fullPaths, callback);
    }

    public AsyncTask addFavoriteAsync(ResponseCallback callback, int mountId, String fullPath, int favoriteType) {
        return addFavorite(callback, mountId, fullPath, favoriteType);
    }

    public AsyncTask removeFavoriteAsync(ResponseCallback callback, int mountId, String fullPath, int favoriteType) {
        return deleteFavorite(callback, mountId, fullPath, favoriteType);
    }

    /**
     * Blocking; runs fetchFileInfo() on the calling thread.
     */
    public FileData3 getFileInfo(String fullPath, int mountId, String hid) {
        return fetchFileInfo(fullPath, mountId, hid);
    }

    /**
     * Async alias for fetchDownloadUrlAsync(), reporting under caller id 49.
     */
    public AsyncTask getFileUrls(int mountId, String fileHash, String net, boolean directlink, ResponseCallback callback) {
        return fetchDownloadUrlAsync(mountId, fileHash, net, directlink, callback);
    }

    /**
     * Asks for the entry's info; the upload list reads from the answer whether the upload still
     * exists on the server.
     */
    public AsyncTask cancelUpload(String fullPath, int mountId, String hid, ResponseCallback callback) {
        return fetchFileInfoAsync(fullPath, mountId, hid, callback);
    }

    /** fetch file information
     * @param fullPath the full path of file
     * @param mountId the id of mount
     */
    public AsyncTask fetchFileInfoAsync(final String fullPath, final int mountId, final String hid,
                                        ResponseCallback callback) {
        // Starts the task directly instead of through executeTask(), so there is no network check
        // and the callback gets flag -1 even without network. Caller id 50.
        AsyncTask task = new AsyncTask<String, Void, Object>() {
            @Override
            protected Object doInBackground(String... strings) {
                return fetchFileInfo(fullPath, mountId, hid);
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                if (callback != null) {
                    callback.onResponse(50, result, -1);
                }
            }
        };

        task.execute("");
        return task;
    }

    /**
     * Returns the URLs for opening a file version. Any answer other than 200 gives an empty array.
     */
    public String[] openFile(int mountId, String fullPath, String hid) {

        String url = baseUrl + "/2/file/open";

        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("mount_id", String.valueOf(mountId));
        params.put("fullpath", fullPath);
        params.put("hid", hid);
        params.put("sign", signRequest(params));

        Bundle bundle = new RequestBuilder().setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.GET)
                .setNeedSign(true)
                .execute2();

        UrlListData data = new UrlListData(bundle);

        if (data.getCode() == 200) {
            return data.getUrls();
        }

        return new String[0];
    }

    /** get download url by hash of file
     * @param mountId the id of mount
     * @param fileHash hash of file
     */
    public String[] fetchDownloadUrls(int mountId, String fileHash) {

        // Same 200-or-empty-array rule as openFile().
        String url = baseUrl + "/1/file/get_url_by_filehash";

        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("mount_id", String.valueOf(mountId));
        params.put("filehash", fileHash);
        params.put("sign", signRequest(params));

        Bundle bundle = new RequestBuilder().setParams(params).setUrl(url).setMethod(HttpMethod.GET).setNeedSign(true).execute2();

        UrlListData data = new UrlListData(bundle);

        if (data.getCode() == 200) {
            return data.getUrls();
        }

        return new String[0];
    }

    /** get download url by hash of file
     * @param mountId the id of mount
     * @param fileHash hash of file
     * @param net properties of network
     * @param directlink value of the "open" flag
     */
    public AsyncTask fetchDownloadUrlAsync(int mountId, String fileHash, String net,
                                           boolean directlink, ResponseCallback callback) {

        // Adds net and open to the keys of fetchDownloadUrls(). The UrlListData goes to the
        // callback whatever its code, under caller id 49.
        String url = baseUrl + "/1/file/get_url_by_filehash";

        HashMap<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("mount_id", String.valueOf(mountId));
        params.put("filehash", fileHash);
        params.put("net", net);
        params.put("open", (directlink ? 1 : 0) + "");
        params.put("sign", signRequest(params));

        return new RequestBuilder().setParams(params).setMethod(HttpMethod.GET).setUrl(url).setNeedSign(true).
                executeAsync(callback, 49, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        return new UrlListData(bundle);
                    }
                });
    }

    /**
     * String.valueOf() turns a null fullPath or hash into the text "null".
     */
    public FileData3 fetchFileInfo(String fullPath, int mountId, String hash) {
        HashMap<String, String> params = new HashMap<>();
        params.put("mount_id", String.valueOf(mountId));
        params.put("fullpath", String.valueOf(fullPath));
        params.put("hid", String.valueOf(hash));
        params.put("token", getToken());
        params.put("sign", signRequest(params));

        String url = baseUrl + "/2/file/info";
        Bundle bundle = new RequestBuilder().setParams(params).setUrl(url).setMethod(HttpMethod.GET).setNeedSign(true).execute2();
        return FileData3.fromBundle(bundle);
    }

    /**
     * Sends the hash under the key hash, not hid, to /2/file/attribute and reads the answer with
     * fromAttribute().
     */
    public FileData3 fetchFileAttribute(int mountId, String fullPath, String fileHash) {
        HashMap<String, String> params = new HashMap<>();
        params.put("mount_id", String.valueOf(mountId));
        params.put("fullpath", fullPath);
        params.put("hash", fileHash);
        params.put("token", getToken());
        params.put("sign", signRequest(params));

        String url = baseUrl + "/2/file/attribute";
        Bundle bundle = new RequestBuilder().setParams(params).setUrl(url).setMethod(HttpMethod.GET).setNeedSign(true).execute2();
        return FileData3.fromAttribute(bundle);
    }

    /**
     * Looks a file up on /2/file/info by hash alone, without fullpath or hid.
     */
    public FileData3 fetchFileInfoByHash(String fileHash, int mountId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("mount_id", String.valueOf(mountId));
        params.put("hash", fileHash);
        params.put("token", getToken());
        params.put("sign", signRequest(params));

        String url = baseUrl + "/2/file/info";
        Bundle bundle = new RequestBuilder().setParams(params).setUrl(url).setMethod(HttpMethod.GET).setNeedSign(true).execute2();
        return FileData3.fromBundle(bundle);
    }

    /**
     * Creates a folder when fullPath ends with "/" and a file otherwise. mount_id is left out for
     * mount 0. dialog_id and ent_id, taken from fakeId, appear only for a non-empty dialogId, and
     * create_dateline only for a non-zero value.
     */
    public FileOperationData createEntryWithOptions(int mountID, String fullPath, String fileHash,
                                                    long fileSize, long createDateline, String dialogId, int fakeId) {
        boolean isFolder = fullPath.endsWith("/");
        HashMap<String, String> params = new HashMap<>();
        if (mountID != 0) {
            params.put("mount_id", String.valueOf(mountID));
        }
        if (!TextUtils.isEmpty(dialogId)) {
            params.put("dialog_id", dialogId);
            params.put("ent_id", fakeId + "");
        }
        params.put("fullpath", fullPath);
        params.put("machine", Build.BRAND);
        params.put("filehash", fileHash);
        params.put("filesize", String.valueOf(fileSize));
        params.put("token", getToken());
        if (createDateline != 0) {
            params.put("create_dateline", String.valueOf(createDateline));
        }

        // For files, filehash and filesize are handed to the signer as raw-value keys, and the
        // same list goes to setSignKeys() so the re-sign after a 401 uses the same keys. Folders
        // send an empty list.
        ArrayList<String> rawValueKeys = new ArrayList<>();

        if (!isFolder) {
            rawValueKeys.add("filehash");
            rawValueKeys.add("filesize");
        }

        params.put("sign", signRequestWithKeys(params, rawValueKeys));
        // For example "a/b/" posts to create_folder, while "a/b.txt" posts to create_file.
        String url = baseUrl + (isFolder ? "/2/file/create_folder" : "/2/file/create_file");

        Bundle bundle = new RequestBuilder().setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.POST)
                .setNeedSign(true)
                .setSignKeys(rawValueKeys)
                .execute2();
        return FileOperationData.fromBundle(bundle, mountID, fullPath);
    }

    /**
     * Plain creation with no dialog, no create time and no enterprise.
     */
    public FileOperationData createEntry(int mountID, String fullPath, String fileHash, long fileSize) {
        return createEntryWithOptions(mountID, fullPath, fileHash, fileSize, 0, "", 0);
    }

    /**
     * Fetches the source configuration with no token and no 401 retry. On a 200 answer, parse()
     * stores the raw JSON through SourceConfigManager on the main thread. Caller id 1000.
     */
    public AsyncTask fetchConfigSource(ResponseCallback callback) {

        HashMap<String, String> params = new HashMap<>();
        params.put("client_id", AppSettings.pushToken);
        params.put("source", AppSettings.sourceId);
        params.put("sign", signRequest(params));

        String url = baseUrl + "/1/config/source";

        return new RequestBuilder().setParams(params).setUrl(url).setMethod(HttpMethod.GET).
                executeAsync(callback, 1000, new BundleParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        ServerSetting result = ServerSetting.fromBundle(bundle);
                        if (result != null && result.getCode() == 200) {
                            SourceConfigManager.getInstance().saveConfig(result.getRawJson());
                        }
                        return result;
                    }
                });
    }

    /**
     * The empty device id leaves device_id out of the request.
     */
    public AsyncTask logoutAsync(ResponseCallback callback) {
        return logoutWithDevice("", callback);
    }

    /**
     * Asks the server to end the session, for one device when deviceId is non-empty. The local
     * tokens are not cleared here. Caller id 203.
     */
    public AsyncTask logoutWithDevice(String deviceId, ResponseCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        if (!TextUtils.isEmpty(deviceId)) {
            params.put("device_id", deviceId);
        }
        params.put("token", getToken());
        params.put("sign", signRequest(params));

        String url = baseUrl + "/1/account/logout";
        return new RequestBuilder().setParams(params).setUrl(url).setMethod(HttpMethod.POST).setNeedSign(true).executeAsync(callback, 203, new BundleParser() {
            @Override
            public Object parse(Bundle bundle) {
                return ResultData.create(bundle);
            }
        });
    }

    /** send the request to server
     * @param url the url
     * @param method request method
     * @param params parameters
     * @param signData extra parameters
     * @param rawValueKeys key to be resign
     */
    private Bundle requestWithRetry(String url, HttpMethod method, HashMap<String, String> params,
                                    HashMap<String, String> signData,
                                    ArrayList<String> rawValueKeys) {

        // First attempt; its Bundle is returned as is unless it carries code 401.
        Bundle bundle = HttpClientProvider.execute(url, method, params, signData);

        // At most one retry: the token is refreshed, the same params map is re-signed in place and
        // sent again, and the second answer is returned even when it is another 401. The retry
        // goes out even if refreshAccessToken() returned false.
        if (bundle.getInt("code") == 401) {

            refreshAccessToken();
            refreshSign(params, rawValueKeys);
            bundle = HttpClientProvider.execute(url, method, params, signData);

        }

        return bundle;
    }

    /**
     * Turns a response Bundle into the object handed to the callback. It runs in onPostExecute on
     * the main thread.
     */
    interface BundleParser {
        Object parse(final Bundle bundle);
    }

    /**
     * Collects url, method, params and signing options for one request; each call site builds a
     * new one. It is inner, not static, so it can call requestWithRetry() on the enclosing
     * instance.
     */
    class RequestBuilder {
        String url;
        HttpMethod method;
        HashMap<String, String> params;
        boolean needSign;
        ArrayList<String> signKeys;
        HashMap<String, String> signData;

        RequestBuilder setMethod(HttpMethod method) {
            this.method = method;
            return this;
        }

        RequestBuilder setParams(HashMap<String, String> params) {
            this.params = params;
            return this;
        }

        RequestBuilder setNeedSign(boolean needSign) {
            this.needSign = needSign;
            return this;
        }

        RequestBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        public RequestBuilder setSignKeys(ArrayList<String> array) {
            this.signKeys = array;
            return this;
        }

        /**
         * Blocking send. The url and method are checked first, so a bad builder throws even
         * without network. With no network an empty Bundle is returned, whose getInt("code") reads
         * 0, and that empty Bundle is what parsers see.
         */
        Bundle execute2() {
            checkArgs(url, method);
            Bundle bundle;

            if (!CloudHelper.isNetworkAvailable()) {
                bundle = new Bundle();
                return bundle;
            }

            // Requests marked needSign go through requestWithRetry() for the 401 retry; others are
            // sent once.
            bundle = needSign ? requestWithRetry(url, method, params, signData, signKeys)
                    : HttpClientProvider.execute(url, method, params, signData);

            return bundle;
        }

        /**
         * Starts the request in the background and returns the task. It is sent when there is no
         * callback or when the network is up. With a callback and no network, the callback gets
         * (caller, null, 1) at once on the calling thread, and null is returned.
         */
        AsyncTask executeAsync(final ResponseCallback callback, final int caller, final BundleParser parser) {
            AsyncTask task = null;
            checkArgs(url, method);
            if (callback == null || CloudHelper.isNetworkAvailable()) {
                task = (new AsyncTask<String, Void, Bundle>() {

                    @Override
                    protected Bundle doInBackground(String... params) {
                        // RequestBuilder.this.params is written out because doInBackground's
                        // varargs parameter is also named params and would hide the field.
                        return needSign ? requestWithRetry(url, method, RequestBuilder.this.params, signData, signKeys)
                                : HttpClientProvider.execute(url, method, RequestBuilder.this.params, signData);
                    }

                    @Override
                    protected void onPostExecute(Bundle result) {
                        handleResult(result);
                    }

                    // The parser runs only when both parser and callback exist, so an answer to a
                    // request sent without a callback is dropped unparsed. Results go out with
                    // flag -1.
                    protected void handleResult(Bundle result) {
                        super.onPostExecute(result);
                        if (parser != null && callback != null) {
                            Object parsedObject = parser.parse(result);
                            callback.onResponse(caller, parsedObject, -1);
                        }
                    }
                }).execute("");
            } else {
                // no network
                callback.onResponse(caller, null, 1);
            }

            return task;
        }

        /**
         * Guards both execute paths. An empty url or a null method throws IllegalArgumentException
         * before any network check.
         */
        private void checkArgs(String url, HttpMethod method) {
            if (TextUtils.isEmpty(url)) {
                throw new IllegalArgumentException("url must not be null");
            }
            if (method == null) {
                throw new IllegalArgumentException("method must not be null");
            }
        }

        /**
         * Network gate for the background wrappers above, following the same rule as
         * executeAsync(). The task runs with an empty argument; otherwise (callerId, null, 1) is
         * reported and null is returned.
         */
        AsyncTask executeTask(AsyncTask<String, Void, Object> task, ResponseCallback callback, int callerId) {
            AsyncTask result = null;
            if (callback == null || CloudHelper.isNetworkAvailable()) {
                result = task.execute("");
            } else {
                // no network
                callback.onResponse(callerId, null, 1);
            }

            return result;
        }
    }
}
