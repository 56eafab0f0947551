/*
 * Shows the app's user-facing notices. These are toasts built from formatted string resources,
 * toast requests posted to the application's handler, and confirmation dialogs whose buttons run
 * caller callbacks, delete cache directories, release the account or finish the hosting activity.
 * Every dialog except the system-style branch of the replace confirmation is built with
 * DialogBuilder. The release flow chains two dialogs: the release dialog's positive button opens
 * the clear-local-file dialog, whose two buttons decide whether the account cache directory is
 * deleted before CloudHelper.releaseAccount runs. Several listeners cast the given Context to
 * Activity, so those methods need an Activity context.
 */
package com.velvovik.cloud.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.cloud.data.UpdateInfo;
import com.velvovik.library.AppUtils;
import com.velvovik.library.cache.DiskCache;
import com.velvovik.library.callback.SimpleCallback;
import com.velvovik.library.dialog.DialogBuilder;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.ToastUtils;

/**
 * Extending ToastUtils lets the inherited showToast and showToastRes be called here without
 * qualification. Every member is static, so nothing is shared between calls.
 */
public class AppDialogs extends ToastUtils {

    /**
     * Fills the format specifier of the no-right string resource with the given name, then shows
     * the result as a toast. For example, a name of Reports replaces the placeholder.
     */
    public static void showNoRightTo(String name) {
        showToast(String.format(AppUtils
                        .getContext().getString(
                                R.string.format_no_right_to
                        ),
                name
        ));
    }

    /**
     * Same formatting pattern as showNoRightTo, using the folder-specific string resource.
     */
    public static void showNoRightToThisFolder(String name) {
        showToast(String.format(AppUtils
                        .getContext().getString(
                                R.string.format_no_right_to_this_folder
                        ),
                name
        ));
    }

    /**
     * Formats the success string resource with the action name and shows it as a toast.
     */
    public static void showActionSuccess(String name) {
        showToast(String.format(
                AppUtils.getContext().getString(
                        R.string.action_succuss
                ),
                name
        ));
    }

    /**
     * Asks before overwriting a file that has the same name. Only the replace button runs the
     * callback, and cancelling leaves it uncalled. The systemDialog flag picks the platform
     * AlertDialog or DialogBuilder; both show the same title and message.
     */
    public static void showReplaceConfirm(final Context context, final SimpleCallback callback, boolean systemDialog) {
        if (systemDialog) {
            // Because the dialog is not cancellable, back presses and outside touches cannot
            // dismiss it, so a button choice is required.
            new AlertDialog.Builder(context)
                    .setTitle(R.string.tip)
                    .setMessage(context.getString(R.string.tip_replace_for_same_file))
                    .setPositiveButton(R.string.replace, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.call();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .setCancelable(false)
                    .create()
                    .show();
        } else {
            DialogBuilder dialog = DialogBuilder
                    .create(context)
                    .setTitle(context.getString(R.string.tip))
                    .setMessage(context.getString(R.string.tip_replace_for_same_file))
                    .setPositiveListener(new DialogBuilder.OnDialogClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog) {
                            callback.call();
                        }
                    })
                    .setNegativeListener(null);
            // Relabels the confirming button with the replace string, so both branches offer the
            // same choice.
            dialog.setPositiveText(context.getString(R.string.replace));

            dialog.build()
                    .show();
        }
    }

    public static void showNetUnavailable() {
        showToastRes(R.string.tip_net_is_not_available);
    }

    /**
     * Wraps the text in a Message tagged with what 2 and sends it to the application's handler, so
     * the handler's thread shows it rather than the caller's. When the application instance is
     * null, nothing is sent and the tip is dropped.
     */
    public static void sendToast(String tip) {
        Message msg = new Message();
        msg.what = 2;
        if (GKApplication.getInstance() != null) {
            msg.obj = tip;
            GKApplication.getInstance().getHandler().sendMessage(msg);
        }
    }

    /**
     * Resolves the resource string through the application instance before posting it, so the
     * handler receives finished text. Like sendToast, it sends nothing when the instance is null.
     */
    public static void sendToastRes(int resId) {
        Message msg = new Message();
        msg.what = 2;
        if (GKApplication.getInstance() != null) {
            msg.obj = GKApplication.getInstance().getString(resId);
            GKApplication.getInstance().getHandler().sendMessage(msg);
        }

    }

    /**
     * Calls only GKApplication.exitApp; the context argument takes no part.
     */
    public static void restartApp(Context context) {
        GKApplication.exitApp();
    }

    /**
     * Does nothing when updateInfo is null. The message is formatted with three values in order:
     * the installed version name, the offered version and its memo. The dialog is not cancellable,
     * and the caller's listener handles the update button.
     */
    public static void showNewVersionDialog(final Context context, DialogBuilder.OnDialogClickListener listener, UpdateInfo updateInfo) {
        if (updateInfo != null) {
            DialogBuilder dialog = DialogBuilder.create(context);
            dialog
                    .setTitleRes(R.string.tip_find_new_version)
                    .setMessage(context.getString(R.string.format_new_version_dialog_message,
                            CloudHelper.getVersionName(context), updateInfo.getVersion(), updateInfo.getMemo()))
                    .setCancelable(false)
                    .setPositiveTextRes(R.string.update_dialog_ok_btn_string_immediately);
            dialog.setPositiveListener(listener);

            // Only a non-forced update gets a negative listener, which finishes the activity. A
            // forced update gets no negative listener.
            if (!updateInfo.isForceUpdate()) {
                dialog.setNegativeListener(new DialogBuilder.OnDialogClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog) {
                        ((Activity) context).finish();
                    }
                });
            }

            // Any exception from building or showing the dialog is swallowed, so the caller
            // continues as though nothing was shown.
            try {
                dialog.build().show();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Offers two non-cancellable choices. Clear deletes the account cache directory, releases the
     * account with true and finishes the activity. Keep releases with false and finishes.
     */
    public static void showClearLocalFileDialog(final Context context) {
        DialogBuilder dialog = DialogBuilder.create(context);
        dialog
                .setMessage(context.getString(R.string.tip_delete_local_file))
                .setTitle(context.getString(R.string.release))
                .setCancelable(false);
        dialog.setPositiveText(context.getString(R.string.clear));
        dialog.setNegativeText(context.getString(R.string.keep));

        dialog.setPositiveListener(new DialogBuilder.OnDialogClickListener() {
            @Override
            public void onClick(DialogInterface dialog) {
                // The directory is deleted before releaseAccount runs, while AppSettings still
                // yields this account's cache path.
                DateUtil.deletePath(AppSettings.getAccountCacheDir());
                CloudHelper.releaseAccount(context, true);
                ((Activity) context).finish();
            }
        });

        dialog.setNegativeListener(new DialogBuilder.OnDialogClickListener() {
            @Override
            public void onClick(DialogInterface dialog) {
                CloudHelper.releaseAccount(context, false);
                ((Activity) context).finish();
            }
        });

        dialog.build().show();
    }

    /**
     * Resolves all four paths when the dialog opens, not when it is confirmed: the file root, the
     * thumbnail folder, the temp folder and the DiskCache directory. The callback runs only after
     * all four deletePath calls.
     */
    public static void showClearCacheDialog(final Context context, final SimpleCallback callback) {
        final String fileRootDir = AppSettings.getFileRootDir();
        // For an account cache directory /a this gives /a/cache/.thumbnail/.
        final String thumbnailDir = OfflineCache.getCacheDir() + ".thumbnail/";
        final String tempDir = OfflineCache.getTempDir();
        final String cacheDir = DiskCache.getDirectory(GKApplication.getInstance()).getPath();

        DialogBuilder dialog = DialogBuilder.create(context);
        dialog.setMessage(context.getString(R.string.tip_clear_local_cache)).setCancelable(false);
        dialog.setPositiveListener(new DialogBuilder.OnDialogClickListener() {
            @Override
            public void onClick(DialogInterface dialog) {
                DateUtil.deletePath(fileRootDir);
                DateUtil.deletePath(thumbnailDir);
                DateUtil.deletePath(tempDir);
                DateUtil.deletePath(cacheDir);
                callback.call();
            }
        });
        dialog.setNegativeListener(null);

        dialog.build().show();
    }

    /**
     * The first step of releasing. Confirming opens the clear-local-file dialog, where the actual
     * release happens; the negative button only dismisses.
     */
    public static void showReleaseDialog(final Context context) {
        DialogBuilder dialog = DialogBuilder.create(context);
        dialog.setMessage(context.getString(R.string.tip_release)).setTitle(context.getString(R.string.release));
        dialog.setPositiveListener(new DialogBuilder.OnDialogClickListener() {
            @Override
            public void onClick(DialogInterface dialog) {
                AppDialogs.showClearLocalFileDialog(context);
            }
        });
        dialog.setNegativeListener(null);

        dialog.build().show();
    }

    /**
     * A non-cancellable dialog with only a positive listener. Pressing it finishes the activity
     * and then exits the app through restartApp.
     */
    public static void showNoSdcardDialog(final Context context) {
        DialogBuilder dialog = DialogBuilder.create(context);
        dialog.setMessage(context.getString(R.string.tip_start_no_sdcard)).setTitle(context.getString(R.string.app_name)).setCancelable(false);

        dialog.setPositiveListener(new DialogBuilder.OnDialogClickListener() {
            @Override
            public void onClick(DialogInterface dialog) {
                ((Activity) context).finish();
                AppDialogs.restartApp(context);
            }
        });

        dialog.build().show();
    }
}
