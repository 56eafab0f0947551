/*
 * Loads the app's source configuration at startup and later decides which logout path to take.
 * load reads the bundled source.json asset to get the source name. It sets AppSettings.sourceId
 * and Bugtags user data, builds a path under AppSettings.rootDir, and copies the asset to that
 * path on first run. After that, readConfig, saveConfig and checkLogout all use the copy on disk.
 * load must run before the other methods, since they all depend on configPath.
 */
package com.velvovik.cloud.helper;

import android.content.res.AssetManager;
import android.text.TextUtils;

import com.bugtags.library.Bugtags;
import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.account.FileTypeUtils;
import com.velvovik.cloud.data.ServerSetting;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.util.TextFileUtil;

import java.io.File;
import java.io.IOException;

public class SourceConfigManager {

    private String sourceName;
    private String configPath;

    private SourceConfigManager() {

    }

    public static SourceConfigManager getInstance() {
        return SourceConfigManager.InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private static final SourceConfigManager INSTANCE = new SourceConfigManager();
    }

    /**
     * When the disk copy already exists, its settings replace the asset's for releaseMode; on
     * first run the asset's settings are used directly. An IOException while opening the asset or
     * copying it is printed, and the remaining steps are skipped.
     */
    public void load() {
        AssetManager assetMgr = GKApplication.getInstance().getAssets();

        try {
            ServerSetting mServerSetting = ServerSetting.fromJson(TextFileUtil.readStream(assetMgr.open("source.json")));
            if (mServerSetting != null) {
                sourceName = mServerSetting.getSource();
                AppSettings.sourceId = mServerSetting.getSource();
                Bugtags.setUserData("source", AppSettings.sourceId);
                configPath = AppSettings.rootDir + "config/" + sourceName + File.separator + "source.json";
            }

            File sourceAssetFile = new File(configPath);

            if (!sourceAssetFile.exists()) {
                FileTypeUtils.copyFile(assetMgr.open("source.json"), sourceAssetFile);
            }else {
                mServerSetting = readConfig();
            }

            if (mServerSetting != null) {
                // releaseMode is the inverse of the forceHttp setting.
                AppSettings.releaseMode = !mServerSetting.isForceHttp();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * When fetchConfigSource replies, whatever the status, this ignores the response arguments and
     * reads the disk copy. If the copy parses, logout type 1 is reported when a custom login url
     * is enabled and non-empty, after that url is stored in AppSettings.lastUrl with logout=1
     * added. Otherwise type 2 is reported, and getLoginWithSlash is stored in lastFile when it is
     * present. If the copy does not parse, the callback is never called.
     */
    public void checkLogout(final ConfigCallback callback) {
        CloudApi.getInstance().fetchConfigSource(new HttpEngine.ResponseCallback() {
            @Override
            public void onResponse(int requestCode, Object response, int callBackStatus) {
                ServerSetting mServerSetting = readConfig();
                if (mServerSetting != null) {
                    int logoutType;
                    if(mServerSetting.isUseCustomLoginUrl() && !TextUtils.isEmpty(mServerSetting.getCustomLoginUrl())) {
                        logoutType = 1;
                        String customLoginUrl = mServerSetting.getCustomLoginUrl();
                        // Uses & when the url already has a query, so "login?a=b" becomes
                        // "login?a=b&logout=1" and "login" becomes "login?logout=1".
                        customLoginUrl += (customLoginUrl.contains("?") ? "&" : "?") + "logout=1";
                        AppSettings.lastUrl = customLoginUrl;
                    }else{
                        logoutType = 2;
                        if(!TextUtils.isEmpty(mServerSetting.getLoginWithSlash())) {
                            AppSettings.lastFile = mServerSetting.getLoginWithSlash();
                        }
                    }
                    callback.onResult(logoutType);
                }
            }
        });
    }

    public void saveConfig(String configStr) {
        FileTypeUtils.writeString(configPath, configStr, "UTF-8");
    }

    public ServerSetting readConfig() {
        return ServerSetting.fromJson(TextFileUtil.readFile(configPath, "UTF-8"));
    }


    public interface ConfigCallback {
        void onResult(int logoutType);
    }

}
