/*
 * Runs file-list loads on background threads. Each load delivers a locally stored list first and
 * then, when the network is available, a server list, to a TaskListener. The single lazily created
 * instance keeps the latest listener in a shared field. Sync and folder loads also post a delayed
 * message 1 to a main-thread handler, which calls onTimeout unless the worker clears it within 90
 * ms of starting. In startSync and startFolderLoad, server results are written into
 * FileDatabaseManager and re-read from it before delivery. Every listener callback except
 * onTimeout runs on the worker thread.
 */
package com.velvovik.cloud.helper2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.account.OfflineCache;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.cloud.data.FileListResponse;
import com.velvovik.cloud.fragmentitem.BaseFileListFragment;
import com.velvovik.cloud.manager.FileDatabaseManager;
import com.velvovik.library.util.DateUtil;

import java.util.ArrayList;

public class TaskManager {
    /**
     * One field per kind of load. The cancel methods interrupt these threads and null the fields;
     * loadThread has no matching cancel.
     */
    private Thread loadThread;
    private Thread remoteThread;
    private Thread folderThread;
    private Thread fileThread;

    /**
     * Overwritten by each start call, so a timeout posted for an earlier load is reported to the
     * most recent listener.
     */
    private TaskListener listener;
    private static TaskManager instance;

    /**
     * Message 1 is the load timeout. It is removed by clearMessages, which each sync and folder
     * worker calls after delivering its local results.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    listener.onTimeout();
                    break;
            }
        }
    };

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized TaskManager getInstance() {
        if (instance == null) {
            instance = new TaskManager();
        }
        return instance;
    }

    /**
     * Reads the cached recent list, then online asks for the favorites. On success the reply's
     * items are passed with path "" and parent id -1, then saved to the cache. No timeout message
     * is posted for this load.
     */
    public void startLoad(final Context context, final TaskListener listener, final int mountId) {
        this.listener = listener;

        loadThread = new Thread() {
            @Override
            public void run() {
                ArrayList<FileData3> localList = OfflineCache.loadRecentModified(mountId).getItems();
                listener.onLocalLoaded(localList);
                if(DateUtil.isNetworkAvailable()) {
                    FileListResponse fileListResponse = CloudApi.getInstance().fetchFavorites(mountId);
                    if (fileListResponse != null) {
                        if (fileListResponse.getCode() == 200) {
                            ArrayList<FileData3> list = fileListResponse.getItems();
                            listener.onListLoaded(list, "", -1);
                            OfflineCache.saveRecentModified(fileListResponse, mountId);
                        } else {
                            listener.onError(fileListResponse.getErrorCode(), fileListResponse.getErrorMsg());
                        }
                    } else {
                        // A null reply is reported as code 40000 with the connect-failed string. A
                        // non-200 reply passes the server's own error code and message.
                        listener.onError(40000, context.getString(R.string.tip_connect_server_failed));
                    }
                }else{
                    listener.onNetworkUnavailable();
                }
            }
        };
        loadThread.start();
    }

    /**
     * Posts the 90 ms timeout, then loads the dialog folder preview from the database and clears
     * the timeout. It then asks the server for the files tied to the given message and dialog.
     */
    public void startSync(final Context context, final String path, final int mountId, final String messageId, final String dialogId,final TaskListener listener) {
        this.listener = listener;
        handler.sendEmptyMessageDelayed(1, 90);
        remoteThread = new Thread() {
            @Override
            public void run() {
                ArrayList<FileData3> localList = FileDatabaseManager.getInstance().queryDialogFolderPreview(path, mountId, true);
                listener.onLocalLoaded(localList);
                clearMessages();
                if(DateUtil.isNetworkAvailable()) {
                    FileListResponse fileListResponse = CloudApi.getInstance().listFilesByMessage(mountId, path, messageId,dialogId);
                    if (fileListResponse != null) {
                        if (fileListResponse.getCode() == 200) {
                            ArrayList<FileData3> list = fileListResponse.getItems();
                            // The reply is synced into the database with the last argument true
                            // (the folder loads pass false). The preview is then queried again, so
                            // the listener gets database rows together with the reply's path and
                            // parent id.
                            FileDatabaseManager.getInstance().syncFileList(list, mountId, fileListResponse.getPath(), true);
                            listener.onListLoaded(FileDatabaseManager.getInstance().queryDialogFolderPreview(path, mountId, true),
                                    fileListResponse.getPath(), fileListResponse.getParentId());
                        } else {
                            listener.onError(fileListResponse.getErrorCode(), fileListResponse.getErrorMsg());
                        }

                    } else {
                        listener.onError(40000, context.getString(R.string.tip_connect_server_failed));
                    }
                }else{
                    listener.onNetworkUnavailable();
                }
            }
        };
        remoteThread.start();
    }

    /**
     * Listeners that are BaseFileListFragment instances take the folderThread path, which always
     * uses queryFilesFromPath. Other listeners take fileThread, where type 1 switches both the
     * local list and the refreshed list to queryFolders.
     */
    public void startFolderLoad(final Context context, final String path, final int mountId, final int type, final TaskListener listener) {
        this.listener = listener;
        handler.sendEmptyMessageDelayed(1, 90);
        if (listener instanceof BaseFileListFragment) {
            folderThread = new Thread() {
                @Override
                public void run() {
                    ArrayList<FileData3> localList = FileDatabaseManager.getInstance().queryFilesFromPath(path, mountId, true);
                    listener.onLocalLoaded(localList);
                    clearMessages();

                    if(DateUtil.isNetworkAvailable()) {
                        FileListResponse fileListResponse = CloudApi.getInstance().listFilesLarge(mountId, path);

                        if (fileListResponse != null) {
                            if (fileListResponse.getCode() == 200) {
                                ArrayList<FileData3> list = fileListResponse.getItems();
                                FileDatabaseManager.getInstance().syncFileList(list, mountId, fileListResponse.getPath(), false);
                                listener.onListLoaded(FileDatabaseManager.getInstance().queryFilesFromPath(path, mountId, true), fileListResponse.getPath(), fileListResponse.getParentId());
                            } else {
                                listener.onError(fileListResponse.getErrorCode(), fileListResponse.getErrorMsg());
                            }
                        } else {
                            listener.onError(40000, context.getString(R.string.tip_connect_server_failed));
                        }
                    }else{
                        listener.onNetworkUnavailable();
                    }
                }
            };
            folderThread.start();
        } else {
            fileThread = new Thread() {
                @Override
                public void run() {
                    ArrayList<FileData3> localList;
                    if (type == 1) { //folder
                        localList = FileDatabaseManager.getInstance().queryFolders(path, mountId);
                    } else {
                        localList = FileDatabaseManager.getInstance().queryFilesFromPath(path, mountId, true);
                    }
                    listener.onLocalLoaded(localList);
                    clearMessages();
                    if(DateUtil.isNetworkAvailable()) {
                        FileListResponse fileListResponse = CloudApi.getInstance().listFilesLarge(mountId, path);

                        if (fileListResponse != null) {
                            if (fileListResponse.getCode() == 200) {
                                ArrayList<FileData3> list = fileListResponse.getItems();
                                FileDatabaseManager.getInstance().syncFileList(list, mountId, fileListResponse.getPath(), false);
                                ArrayList<FileData3> databaseLists;
                                // The refreshed list uses the same query as the local one, so the
                                // type selects the same view both times.
                                if (type == 1) { //folder
                                    databaseLists = FileDatabaseManager.getInstance().queryFolders(path, mountId);
                                } else {
                                    databaseLists = FileDatabaseManager.getInstance().queryFilesFromPath(path, mountId, true);
                                }
                                listener.onListLoaded(databaseLists, fileListResponse.getPath(), fileListResponse.getParentId());
                            } else {
                                listener.onError(fileListResponse.getErrorCode(), fileListResponse.getErrorMsg());
                            }
                        } else {
                            listener.onError(40000, context.getString(R.string.tip_connect_server_failed));
                        }
                    }else{
                        listener.onNetworkUnavailable();
                    }
                }
            };
            fileThread.start();
        }
    }

    /**
     * Also removes a pending timeout, so onTimeout is not called for the cancelled load.
     */
    public void cancelFolderLoad(){
        if (folderThread != null) {
            folderThread.interrupt();
            folderThread = null;
        }
        clearMessages();
    }

    public void cancelFileLoad(){
        if (fileThread != null) {
            fileThread.interrupt();
            fileThread = null;
        }
        clearMessages();
    }

    public void cancelSync() {
        if (remoteThread != null) {
            remoteThread.interrupt();
            remoteThread = null;
        }
        clearMessages();
    }

    /**
     * Removes only message 1. Workers call this from their own threads, which
     * Handler.removeMessages permits.
     */
    public void clearMessages(){
        handler.removeMessages(1);
    }

    /**
     * Each load calls onLocalLoaded first, then exactly one of onListLoaded, onError or
     * onNetworkUnavailable. For sync and folder loads, onTimeout may arrive before the local
     * result.
     */
    public interface TaskListener {
        void onLocalLoaded(ArrayList<FileData3> localResult);
        void onListLoaded(ArrayList<FileData3> fileResult, String path, int parentId);
        void onTimeout();
        void onError(int code, String msg);
        void onNetworkUnavailable();
    }
}
