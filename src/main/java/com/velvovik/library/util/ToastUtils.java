/*
 * Every toast overload, under its many names, ends in showToast(String), which drops null or empty
 * text or a missing app context and posts to the main thread when called from any other thread.
 * Message dialogs go through showMessageDialog, which falls back to a toast when no activity is
 * current. Every loading-dialog variant reaches showDialog, which tracks a single ProgressDialog
 * in the static loadingDialog field. Every dismiss variant ignores its context and closes that one
 * tracked dialog through dismiss().
 */
package com.velvovik.library.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudHelper;
import com.velvovik.library.AppUtils;
import com.velvovik.library.callback.DialogCallback;

/**
 * Toasts and the one loading dialog of the app. Toasts may be asked for from any thread; they are
 * shown on the main thread. A new loading dialog replaces the one still showing.
 */
public class ToastUtils {
    private static final String TAG = "ToastUtils";
    /**
     * Bound to the main looper once, when the class loads, so a post from any thread runs on the
     * UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The dialog from the latest showDialog call; null when none was shown or after dismiss() has
     * run.
     */
    private static ProgressDialog loadingDialog;

    public static void showToast(final String text) {
        final Context context = AppUtils.getContext();
        // Null or empty text shows nothing, so callers can pass messages unchecked; every overload
        // below passes through this check.
        if (context == null || TextUtils.isEmpty(text)) {
            return;
        }
        // On the main thread the toast is shown at once. From any other thread it is posted,
        // because a Toast has to be made on a looper thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * resId is resolved against the app context; when there is none, nothing happens and getString
     * is never called.
     */
    public static void showToast(int resId) {
        Context context = AppUtils.getContext();
        if (context != null) {
            showToast(context.getString(resId));
        }
    }

    /**
     * The context argument is ignored; the toast uses the app context from AppUtils.
     */
    public static void showToast(Context context, String text) {
        showToast(text);
    }

    /**
     * Unlike showToast(int), this overload resolves resId with the caller's context, which
     * therefore must not be null.
     */
    public static void showToast(Context context, int resId) {
        showToast(context.getString(resId));
    }

    public static void show(String text) {
        showToast(text);
    }

    public static void show(int resId) {
        showToast(resId);
    }

    public static void show(Context context, String text) {
        showToast(text);
    }

    public static void showText(Context context, String text) {
        showToast(text);
    }

    /**
     * The given context is used only to look up the string; the toast itself still uses the app
     * context.
     */
    public static void showTip(Context context, int resId) {
        showToast(context.getString(resId));
    }

    public static void showRes(Context context, int resId) {
        showToast(context.getString(resId));
    }

    public static void showMessage(String text) {
        showToast(text);
    }

    public static void showMessage(Context context, String text) {
        showToast(text);
    }

    public static void showMessage(Context context, int resId) {
        showToast(context.getString(resId));
    }

    public static void showToastMessage(String text) {
        showToast(text);
    }

    public static void showToastText(String text) {
        showToast(text);
    }

    public static void showTextToast(String text) {
        showToast(text);
    }

    public static void showToastRes(int resId) {
        showToast(resId);
    }

    public static void toast(String text) {
        showToast(text);
    }

    public static void toast(int resId) {
        showToast(resId);
    }

    public static void toastRes(int resId) {
        showToast(resId);
    }

    public static void showError(String text) {
        showToast(text);
    }

    public static void showErrorToast(String text) {
        showToast(text);
    }

    /**
     * Logs the text under TAG before showing it; the other error variants only show it.
     */
    public static void toastError(String text) {
        Logger.error(TAG, text);
        showToast(text);
    }

    /**
     * Only written to the log; the user sees nothing.
     */
    public static void logError(String text) {
        Logger.error(TAG, text);
    }

    /**
     * Both network variants show the same string resource.
     */
    public static void showNetworkError() {
        showToast(R.string.tip_net_is_not_available);
    }

    public static void showNetworkUnavailable() {
        showToast(R.string.tip_net_is_not_available);
    }

    public static void showPermissionDeniedTip(int resId) {
        showToast(resId);
    }

    public static void showNoPermission(String action) {
        showPermissionTip(action);
    }

    /**
     * String.format puts action into the resource's placeholder. When there is no app context, no
     * toast is shown.
     */
    public static void showPermissionTip(String action) {
        Context context = AppUtils.getContext();
        if (context != null) {
            showToast(String.format(context.getString(R.string.format_no_right_to), action));
        }
    }

    /**
     * Shown as a dialog over the current screen, or as a toast when no screen is showing.
     */
    public static void showNoPermissionDialog(String action) {
        Context context = AppUtils.getContext();
        if (context != null) {
            // With no app context nothing is shown at all; with one, showMessageDialog picks
            // between a dialog and a toast.
            showMessageDialog(String.format(context.getString(R.string.format_no_right_to), action));
        }
    }

    /**
     * Tells that the enterprise's service or trial is over. Shown as a dialog over the current
     * screen, or as a toast when no screen is showing.
     */
    public static void showExpiredDialog(String message) {
        showMessageDialog(message);
    }

    private static void showMessageDialog(String message) {
        // An AlertDialog needs an activity's window, so the app context cannot stand in here.
        Activity activity = AppUtils.getCurrentActivity();
        if (activity == null) {
            showToast(message);
            return;
        }
        // The OK button has no listener, so pressing it only closes the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.tip)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
    }

    /**
     * Asks whether to replace a file of the same name; callback runs only when the user agrees.
     */
    public static void showFileExistDialog(Context context, final DialogCallback callback, boolean cancelable) {
        // With cancelable false, back and outside touches cannot close the dialog; the user must
        // press a button.
        new AlertDialog.Builder(context)
                .setTitle(R.string.tip)
                .setMessage(context.getString(R.string.tip_replace_for_same_file))
                .setPositiveButton(R.string.replace, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A null callback is allowed; Replace then only closes the dialog.
                        if (callback != null) {
                            callback.onConfirm();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(cancelable)
                .create()
                .show();
    }

    /**
     * Asks before logging out; agreeing logs the account out and returns to the start screen.
     */
    public static void showLogoutDialog(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.tip)
                .setMessage(context.getString(R.string.util_logout_confirm))
                .setPositiveButton(R.string.util_logout, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only this button does anything; Cancel just closes the dialog.
                        CloudHelper.logOut(context, false);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    /**
     * Shows a loading dialog. When task is given, the dialog can be cancelled and cancelling it
     * cancels the task.
     */
    public static void showLoadingDialog(Context context, String message, final AsyncTask task) {
        showDialog(context, message, task != null, task);
    }

    /**
     * Here cancelability is chosen directly and no task is linked, so cancelling only closes the
     * dialog.
     */
    public static void showLoadingDialog(Context context, String message, boolean cancelable) {
        showDialog(context, message, cancelable, null);
    }

    /**
     * This and the variants below that take a task are further names for showLoadingDialog with a
     * task.
     */
    public static void showProgressDialog(Context context, String message, AsyncTask task) {
        showDialog(context, message, task != null, task);
    }

    public static void showProgressDialog(Context context, String message, boolean cancelable) {
        showDialog(context, message, cancelable, null);
    }

    public static void showLoadDialog(Context context, String message, AsyncTask task) {
        showDialog(context, message, task != null, task);
    }

    public static void showLoading(Context context, String message, AsyncTask task) {
        showDialog(context, message, task != null, task);
    }

    public static void showProgress(Context context, String message, AsyncTask task) {
        showDialog(context, message, task != null, task);
    }

    public static void showTaskLoadingDialog(Context context, String message, AsyncTask task) {
        showDialog(context, message, task != null, task);
    }

    public static void showDialogLoading(Context context, String message, AsyncTask task) {
        showDialog(context, message, task != null, task);
    }

    private static void showDialog(Context context, String message, boolean cancelable, final AsyncTask task) {
        // Returns without showing when the context is null or an activity that is finishing,
        // because its window is going away. Any earlier dialog then stays open.
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            return;
        }
        // Closes the previous dialog first, so only one loading dialog is ever tracked. Without
        // this, the old one would stay on screen with nothing left to dismiss it.
        dismiss();
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        // Indeterminate: a spinner instead of a percentage.
        dialog.setIndeterminate(true);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);
        if (task != null) {
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // true allows the task's thread to be interrupted, and AsyncTask then calls
                    // onCancelled instead of onPostExecute.
                    task.cancel(true);
                }
            });
        }
        // Recorded before show() so the field always names the most recent dialog.
        loadingDialog = dialog;
        dialog.show();
    }

    /**
     * Every dismiss variant ignores its context and closes whichever dialog showDialog made last,
     * even one shown over another screen.
     */
    public static void dismissLoadingDialog(Context context) {
        dismiss();
    }

    public static void dismissDialog(Context context) {
        dismiss();
    }

    public static void dismissLoadDialog(Context context) {
        dismiss();
    }

    public static void dismissLoading(Context context) {
        dismiss();
    }

    public static void dismissProgress(Context context) {
        dismiss();
    }

    public static void dismissProgressDialog(Context context) {
        dismiss();
    }

    private static void dismiss() {
        if (loadingDialog != null) {
            try {
                // isShowing keeps an already closed dialog from being dismissed again.
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                // the window of the dialog is already gone with its activity
                Logger.error(TAG, "dismiss(): " + e.toString());
            }
            // Cleared even when dismissal threw, so the same dialog is never tried again.
            loadingDialog = null;
        }
    }
}
