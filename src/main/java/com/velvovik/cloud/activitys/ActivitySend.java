/*
 * Receives share intents from other apps and passes the shared file URIs on to the upload flow.
 * onCreate collects one URI for ACTION_SEND, or the whole list for ACTION_SEND_MULTIPLE. With no
 * account, it parks the URIs on the application object and opens StartActivity; otherwise it opens
 * FolderActivity in upload mode. Text-only shares get an "unsupported" toast, and every path ends
 * by finishing this activity, which shows no screen of its own.
 */
package com.velvovik.cloud.activitys;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudHelper;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;

public class ActivitySend extends Activity {

    private ArrayList<Uri> selectedUris = null;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts as an empty list, so a stream share with an action other than SEND or
        // SEND_MULTIPLE still reaches the later steps, carrying no URIs.
        selectedUris = new ArrayList<>();
        Intent intent = getIntent();
        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey(Intent.EXTRA_STREAM)&&
                    extras.get(Intent.EXTRA_STREAM)!= null) {
                if (Intent.ACTION_SEND.equals(action)) {
                    // A single share whose stream is not a Uri cannot be handled, so the activity
                    // shows a toast and finishes before any login or upload step.
                    if(!(extras.get(Intent.EXTRA_STREAM) instanceof  Uri)){
                        ToastUtils.showToast(R.string.tip_can_not_handle_this_kind_of_share);
                        finish();
                        return;
                    }
                    Uri uri = (Uri) extras.get(Intent.EXTRA_STREAM);
                    selectedUris.add(uri);
                } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                    // Replaces the empty list with the extra's list as is, which may be null; the
                    // permission loop below checks for that.
                    selectedUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                }

                // Without an account the URIs are stored on GKApplication as pending, so they can
                // be used after login. clearPendingUris in the other branch discards them once the
                // upload screen has been opened.
                if (!CloudHelper.hasAccount(this)) {
                    GKApplication application = (GKApplication) getApplication();
                    application.setPendingUris(selectedUris);
                    startActivity(new Intent(this, StartActivity.class));
                    ToastUtils.showToast(R.string.tip_is_havent_logined);
                } else {
                    if(selectedUris!=null){
                        for (Uri uri : selectedUris){
                            // Grants read access on each URI to this app's own package before the
                            // list is handed on to FolderActivity.
                            grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    }

                    Intent showUploadActivityIntent = new Intent(ActivitySend.this, FolderActivity.class);
                    // "folder_action" set to "upload_file", together with "upload_uris", is the
                    // extra pair FolderActivity receives for the upload.
                    showUploadActivityIntent.putExtra("folder_action", "upload_file");
                    showUploadActivityIntent.putExtra("upload_uris", selectedUris);
                    startActivity(showUploadActivityIntent);

                    GKApplication.getInstance().clearPendingUris();
                }
            } else if (extras.containsKey(Intent.EXTRA_TEXT)&&
                    extras.get(Intent.EXTRA_TEXT)!= null) {
                ToastUtils.showToast(R.string.unsupport_function);
            }
        }
        // Reached on every path except the early non-Uri return, which finishes on its own.
        finish();
    }
}
