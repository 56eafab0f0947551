/*
 * Decides whether downloads may proceed on the current network and reacts when the device switches
 * to mobile data. checkDownloadAllowed is called before a download: with no network it only shows
 * a toast. On mobile data with a request of at least 5242880 bytes it asks the user through
 * showNetworkTipDialog, unless today's key matches the stored no-remind date. Every other case is
 * allowed at once. handleNetworkChange runs when mobile data connects: it sums the sizes of active
 * downloads, posts a message to the application handler when the sum is over the threshold, and
 * requeues network-failed files through resumeFilesOnMobile. One shared instance is reached
 * through getInstance.
 */
package com.velvovik.cloud.manager;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Message;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.PermissionTable;
import com.velvovik.cloud.R;
import com.velvovik.cloud.account.AppDialogs;
import com.velvovik.cloud.account.CloudHelper;
import com.velvovik.cloud.account.FileTypeUtils;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.cloud.database.DownloadContract;
import com.velvovik.library.dialog.DialogBuilder;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.Logger;

public class DownloadNetworkHelper {

    /**
     * Private so the holder's INSTANCE is the only instance; the JVM initialises SingletonHolder
     * once, on the first getInstance call, which gives lazy and thread-safe creation.
     */
    private DownloadNetworkHelper() {
    }

    public static DownloadNetworkHelper getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 网络切换，继续下载上有网络相关错误的文件
     *
     * @param context
     */
    private void resumeFilesOnMobile(Context context) {
        //在非wifi网络下，继续下载上有网络相关错误的文件
        Cursor cursor = DownloadManager.getInstance().queryNetworkErrorFiles(context);
        // A null cursor means there is nothing to resume, and returning here also skips the close
        // at the end.
        if (cursor == null) {
            return;
        }

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            int fileId;
            String fileHash;
            String fileName;
            long fileSize;
            String mountHash;
            int downloadType;
            while (!cursor.isAfterLast()) {
                // These positional indices must match the column order of the cursor returned by
                // queryNetworkErrorFiles.
                fileId = cursor.getInt(11);
                fileHash = cursor.getString(1);
                fileName = cursor.getString(7);
                fileSize = cursor.getLong(9);
                mountHash = cursor.getString(20);
                // Files whose column-6 value passes FileTypeUtils.isKnownType get download type 2;
                // all others take the first entry of PermissionTable.mappedValues.
                downloadType = FileTypeUtils.isKnownType(cursor.getString(6))
                        ? 2
                        : PermissionTable.mappedValues.get(0);
                FileData3 fileData = new FileData3();
                fileData.setHash(fileHash);
                fileData.setId(fileId);
                // The status is set to CACHING and the stored type is updated before the task is
                // re-added, so the record reflects the retry before addDownloadTask runs with
                // offset 0.
                FileDatabaseManager.getInstance().setFileStatus(fileData, DownloadContract.TransferState.CACHING);
                DownloadManager.getInstance().updateDownloadType(context, fileHash, downloadType);
                DownloadManager.getInstance().addDownloadTask(context, fileId, fileHash, fileName, fileSize, 0, downloadType, mountHash, null);
                Logger.e("DownloadNetTransformHelper", "network change to mobile and handle error files: " + fileHash);
                cursor.moveToNext();
            }
        }
        // Reached after the loop or straight away for an empty cursor, so the cursor is closed in
        // both cases.
        cursor.close();
    }

    /**
     * 显示切换到流量下载提示弹窗接口
     *
     * @param context
     * @param fileSize
     * @param callback 选择提示后的回调接口，如果非空则必须处理消息
     */
    public void showNetworkTipDialog(Context context, long fileSize, final ChoiceCallback callback) {
        DialogBuilder dialogBuilder = DialogBuilder.from(context);
        // The message embeds the formatted size, and cancel is disabled so the user answers
        // through one of the three buttons.
        dialogBuilder.setMessage(context.getString(R.string.yk_library_file_multi_cache_network_tip, DateUtil.formatFileSize(context, fileSize)))
                .setNeutralText(R.string.yk_library_file_multi_cache_dialog_neutral_text)
                .setCancelable(false);

        // Buttons map to codes: negative sends 0, neutral 1, positive 2. checkDownloadAllowed
        // reads 0 as deny, 1 as allow and stop asking today, and 2 as allow once. A null callback
        // makes every button a no-op.
        dialogBuilder.setNegativeListener(new DialogBuilder.DialogClickListener() {
            @Override
            public void onClick(DialogInterface dialog) {
                if (callback != null) {
                    callback.onChoice(0);
                }
            }
        });

        dialogBuilder.setNeutralListener(new DialogBuilder.DialogClickListener() {
            @Override
            public void onClick(DialogInterface dialog) {
                if (callback != null) {
                    callback.onChoice(1);
                }
            }
        });

        dialogBuilder.setPositiveListener(new DialogBuilder.DialogClickListener() {
            @Override
            public void onClick(DialogInterface dialog) {
                if (callback != null) {
                    callback.onChoice(2);
                }
            }
        });
        dialogBuilder.create().show();
    }

    /**
     * 下载前根据网络连接情况判断是否允许下载，并有相应操作
     *
     * @param context
     * @param fileSize 总文件大小
     * @param callback 返回结果后必须处理接口消息
     */
    public void checkDownloadAllowed(final Context context, final long fileSize, final TransformCallback callback) {
        // With no network the callback is never invoked, so the caller gets neither onAllowed nor
        // onDenied.
        if (!CloudHelper.isNetworkAvailable()) {
            AppDialogs.sendToastRes(R.string.tip_net_is_not_available);
            return;
        } else if (CloudHelper.isMobileNetwork(context)) {
            //达到主动询问大小,提示用户是否使用流量加载，今日免流量？确认/用流量/中止
            if (fileSize >= 5242880L) {
                // Reached only on mobile data with fileSize of at least 5242880 bytes (5 × 1024 ×
                // 1024). For example, 6,000,000 bytes lands here, while 1,000,000 bytes takes the
                // else branch and is allowed at once. todayKey is final so the dialog callback can
                // store it.
                final int todayKey = CloudHelper.getTodayKey();
                // If the user picked the neutral button earlier today, the stored date equals
                // todayKey and the prompt is skipped.
                if (AppSettings.getNotRemindDate(context) == todayKey) {
                    callback.onAllowed();
                } else {
                    showNetworkTipDialog(context, fileSize, new ChoiceCallback() {
                        @Override
                        public void onChoice(int net_choice) {
                            switch (net_choice) {
                                case 0:
                                    callback.onDenied();
                                    break;
                                case 1:
                                    // Storing today's key makes later checks here, and the size
                                    // warning in handleNetworkChange, skip prompting until
                                    // getTodayKey returns a different value.
                                    AppSettings.setNotRemindDate(GKApplication.getInstance(), todayKey);
                                    callback.onAllowed();
                                    break;
                                case 2:
                                    callback.onAllowed();
                                    break;
                            }
                        }
                    });
                }
                //用流量，允许用流量下载
            } else {
                callback.onAllowed();
            }
        } else {
            callback.onAllowed();
        }
    }

    /**
     * 网络切换
     *
     * @param context
     */
    public void handleNetworkChange(Context context) {
        // Only a connection on mobile data triggers any work; any other change returns without
        // effect.
        if (DateUtil.isMobileConnected(context)) {
            final int todayKey = CloudHelper.getTodayKey();
            boolean needResume = false;
            // When prompts are suppressed for today, needResume stays false, so neither the size
            // warning nor resumeFilesOnMobile runs.
            if (AppSettings.getNotRemindDate(context) != todayKey) {
                //统计下载中文件的总大小
                long totalSize = 0;
                Cursor cursor = DownloadManager.getInstance().queryActiveFiles(context);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        // needResume is set as soon as there is at least one active file, whatever
                        // the total size.
                        needResume = true;
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            totalSize += cursor.getLong(9);
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }

                // Strictly greater here, unlike the >= in checkDownloadAllowed, so a total of
                // exactly 5242880 bytes posts nothing. For example, two active files of 3,000,000
                // bytes sum to 6,000,000, which cancels uploads and sends a message with what 6
                // and the total as obj.
                if (totalSize > 5242880L) {
                    GKApplication.getInstance().cancelUploadTasks();
                    Message message = new Message();
                    message.what = 6;
                    message.obj = totalSize;
                    GKApplication.getInstance().getHandler().sendMessage(message);
                    Logger.e("DownloadNetTransformHelper", "network change to mobile and handle downlading files");
                }
            }

            // Network-error files are resumed whenever some file was active, even if the total
            // stayed under the threshold.
            if (needResume) {
                //继续下载报错的文件
                resumeFilesOnMobile(context);
            }
        }
    }

    private static class SingletonHolder {
        private static final DownloadNetworkHelper INSTANCE = new DownloadNetworkHelper();
    }

    /**
     * Result of checkDownloadAllowed: one of these is called for each immediate decision or dialog
     * choice.
     */
    public interface TransformCallback {
        public void onAllowed();

        public void onDenied();
    }

    public interface ChoiceCallback {
        public void onChoice(int net_choice);
    }
}
