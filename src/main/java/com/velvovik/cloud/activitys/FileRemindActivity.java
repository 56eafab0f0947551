package com.velvovik.cloud.activitys;

/**
 * The file reminder feed: the "remind:" dialog whose messages tell of files where the user was
 * @-mentioned. It is shown like any dialog (ChatMessageHandler, with the same "dialog_data",
 * "dateline", "is_redirect" and "need_clear_when_finish" extras); it has no input bar, so nothing
 * can be sent from here.
 */
public class FileRemindActivity extends DialogMessageActivity {
}
