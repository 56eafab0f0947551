/*
 * Lists transfers from the download manager's query in a cursor-backed list. Tapping a row moves
 * the adapter's cursor to that position and reads the row. For a finished upload, the local file
 * is opened with the row's stored action.
 */
package com.velvovik.cloud.activitys;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudHelper;
import com.velvovik.cloud.adapter.DownloadCursorAdapter;
import com.velvovik.cloud.manager.DownloadManager;
import com.velvovik.library.activitys.BaseActivity;

import java.io.File;

public class TransManagerActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trans_manager);
        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(new DownloadCursorAdapter(this, DownloadManager.getInstance().queryTransfers(this)));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        DownloadCursorAdapter adapter = (DownloadCursorAdapter) adapterView.getAdapter();
        Cursor cursor = adapter.getCursor();

        // moveToPosition returns false for a position outside the cursor, and such a tap is
        // ignored.
        if (cursor.moveToPosition(i)) {
            openTransferItem(cursor);
        }
    }

    private void openTransferItem(Cursor cursor) {
        // Columns are read by fixed index, so this code depends on the column order of the cursor
        // from queryTransfers: 5 is read as status, 4 as action, 13 as transfer type and 1 as the
        // local path.
        int status = cursor.getInt(5);
        switch (status) {
            case DownloadManager.STATUS_FINISHED:
                String action = cursor.getString(4);

                int transferType = cursor.getInt(13);
                if (transferType == DownloadManager.TYPE_UPLOAD) {
                    String localUrl = cursor.getString(1);
                    Uri uri = Uri.parse(localUrl);
                    // A path with no scheme is treated as a plain file path and turned into a file
                    // URI, and the tap is ignored if that file no longer exists. A path that has a
                    // scheme is passed on as parsed.
                    if (uri.getScheme() == null) {
                        File file = new File(localUrl);
                        if (!file.exists()) {
                            return;
                        }
                        uri = Uri.fromFile(file);
                    }
                    CloudHelper.openUri(this, uri, action);
                } else {
                    String fullPath = cursor.getString(7);
                    String fileHash = cursor.getString(6);

                    break;
                }

                break;
            default:
                break;
        }
    }
}
