package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.cloud.fragmentitem.DocumentPreviewFragment;
import com.velvovik.cloud.fragmentitem.FileDetailFragment;
import com.velvovik.cloud.fragmentitem.NotePreviewFragment;
import com.velvovik.cloud.fragmentitem.NotePreviewFragment2;
import com.velvovik.cloud.fragmentitem.OtherFileDetailFragment;
import com.velvovik.cloud.fragmentitem.VideoPreviewFragment;
import com.velvovik.library.activitys.BaseActivity;

/**
 * Hosts the preview fragment for "preview_file_type": doc, image, video, gknote, txt or other.
 * The fragments read their extras from this activity's intent. The result is RESULT_OK with
 * "filedata" once the file has changed, so the list that opened it (request 1204) reloads.
 */
public class PreviewActivity extends BaseActivity {

    private FileData3 fileData;
    private boolean readonly;
    private boolean previewMode = true;
    private boolean changed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);

        fileData = getIntent().getParcelableExtra("filedata");
        readonly = getIntent().getBooleanExtra("file_read", false);
        showPreviewFragment();
    }

    private void showPreviewFragment() {
        String type = getIntent().getStringExtra("preview_file_type");
        Fragment fragment;
        if ("doc".equals(type)) {
            fragment = new DocumentPreviewFragment();
        } else if ("image".equals(type)) {
            // The gallery shows its title and page counter in the action bar.
            if (getSupportActionBar() != null) {
                getSupportActionBar().setCustomView(R.layout.preview_gallery_action_bar);
                getSupportActionBar().setDisplayShowCustomEnabled(true);
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            }
            fragment = new FileDetailFragment();
        } else if ("video".equals(type)) {
            fragment = new VideoPreviewFragment();
        } else if ("gknote".equals(type)) {
            fragment = new NotePreviewFragment();
        } else if ("txt".equals(type)) {
            fragment = new NotePreviewFragment2();
        } else {
            fragment = new OtherFileDetailFragment();
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.file_detail_fragment_container, fragment).commit();
    }

    /**
     * Leaves the detail view and shows the file itself; the fragment is rebuilt with the
     * "file_detail" extra set to the given value.
     */
    public void showFullPreview(boolean detail) {
        getIntent().putExtra("file_detail", detail);
        if (fileData != null) {
            getIntent().putExtra("filedata", fileData);
        }
        showPreviewFragment();
    }

    public void finishPreview(boolean fileChanged) {
        changed = changed || fileChanged;
        finish();
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public void updateFileData(FileData3 fileData) {
        this.fileData = fileData;
    }

    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
        if (previewMode) {
            // Coming back from the editor means the note may have been saved.
            changed = true;
        }
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The note editors close themselves: they ask before dropping changes, and a note is unlocked.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.file_detail_fragment_container);
            if (fragment == null || !fragment.onOptionsItemSelected(item)) {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        if (changed) {
            Intent data = new Intent();
            data.putExtra("filedata", fileData);
            setResult(RESULT_OK, data);
        }
        super.finish();
    }
}
