/*
 * Defines the broadcast action strings, all built from one prefix, and builds intents that report
 * a transfer task. Several names are aliases holding the very same string, so a receiver
 * registered for one also receives broadcasts sent under the other. The five task builders differ
 * only in action: all go through build, which puts the task's row id, mount id and file hash as
 * extras.
 */
package com.velvovik.cloud.manager;

import android.content.Intent;

/**
 * Broadcast action names of the app and the intents that report a transfer task. Where a sender
 * and its receiver use two names for one event, both names carry the same action.
 */
public class BroadcastActions {
    /**
     * Each action is this prefix plus a suffix, e.g. ACTION_MOUNT_CHANGED is
     * com.velvovik.cloud.action_mount_changed.
     */
    private static final String PREFIX = "com.velvovik.cloud.";

    public static final String ACTION_BROADCAST = PREFIX + "action_app_event";
    public static final String APP_EVENT = ACTION_BROADCAST;
    public static final String APK_UPDATE = PREFIX + "action_apk_update";
    public static final String AUTH_ACTION = PREFIX + "action_auth_result";
    public static final String ACTION_START_AUTH = PREFIX + "action_start_auth";

    public static final String ACTION_MAIN_VIEW_INIT = PREFIX + "action_main_view_init";
    public static final String ACTION_DIALOG_LIST_CHANGED = PREFIX + "action_dialog_list_changed";
    /**
     * ACTION_REFRESH and ACTION_CLEAR equal ACTION_DIALOG_LIST_CHANGED, so receivers cannot tell
     * the three apart by action.
     */
    public static final String ACTION_REFRESH = ACTION_DIALOG_LIST_CHANGED;
    public static final String ACTION_CLEAR = ACTION_DIALOG_LIST_CHANGED;
    public static final String ACTION_CHAT_STATE_CHANGED = PREFIX + "action_chat_state_changed";
    public static final String ACTION_LIBRARY_REFRESH = PREFIX + "action_library_refresh";
    public static final String ACTION_SETTING_REFRESH = PREFIX + "action_setting_refresh";
    public static final String ACTION_UPDATE_SETTING = ACTION_SETTING_REFRESH;
    public static final String ACTION_CONTACT_REFRESH = PREFIX + "action_contact_refresh";
    public static final String ACTION_CONTACT_UPDATE = ACTION_CONTACT_REFRESH;

    public static final String ACTION_MOUNT_CHANGED = PREFIX + "action_mount_changed";
    public static final String ACTION_FILE_LIST_CHANGED = PREFIX + "action_file_list_changed";
    public static final String ACTION_DOWNLOAD_CHANGED = PREFIX + "action_download_changed";

    /**
     * Key of the task's row id; the mount id and hash keys are the literal strings used in build.
     */
    public static final String EXTRA_ID = "extra.id";

    /**
     * Status change of a task that a progress dialog may be waiting for.
     */
    public static Intent buildTaskIntent(DownloadTask2 task) {
        return build(ACTION_DOWNLOAD_CHANGED, task);
    }

    /**
     * A cached file is complete; file lists refresh the folder it belongs to.
     */
    public static Intent buildFinishedIntent(DownloadTask2 task) {
        return build(ACTION_FILE_LIST_CHANGED, task);
    }

    /**
     * A file downloaded to be opened is complete.
     */
    public static Intent buildOpenIntent(DownloadTask2 task) {
        // buildTaskIntent, buildOpenIntent and buildLinkIntent give identical intents for the same
        // task, so a receiver cannot tell them apart.
        return build(ACTION_DOWNLOAD_CHANGED, task);
    }

    /**
     * A file downloaded to be shared as a link is complete.
     */
    public static Intent buildLinkIntent(DownloadTask2 task) {
        return build(ACTION_DOWNLOAD_CHANGED, task);
    }

    /**
     * An upload is complete; file lists refresh the folder it went to.
     */
    public static Intent buildUploadIntent(DownloadTask2 task) {
        // Same action as buildFinishedIntent, so uploads and finished downloads trigger the same
        // file-list refresh.
        return build(ACTION_FILE_LIST_CHANGED, task);
    }

    private static Intent build(String action, DownloadTask2 task) {
        Intent intent = new Intent(action);
        // The task must not be null, since its fields are read directly.
        intent.putExtra(EXTRA_ID, task.taskId);
        intent.putExtra("mount_id", task.mountId);
        intent.putExtra("filehash", task.fileHash);
        return intent;
    }
}
