package com.velvovik.cloud.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.cloud.data.FileListResponse;
import com.velvovik.cloud.data.MountInfo2;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.library.util.DateUtil;

import java.util.ArrayList;

/**
 * Picks a library file of the enterprise "ent_id" to send to the colleague "member_id" of a
 * private dialog: first a library, then folders down to the file. The file goes on to
 * EntLibraryFilePermissionsActivity ("send_file_type" 5, back to the dialog when sent).
 */
public class EntLibrarySelectActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private int entId;
    private int memberId;
    private MountInfo2 currentLibrary;
    private String currentPath = "";
    private ListView listView;
    private TextView emptyText;
    private ItemAdapter adapter;
    private AsyncTask loadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ent_library_select);

        entId = getIntent().getIntExtra("ent_id", 0);
        memberId = getIntent().getIntExtra("member_id", 0);
        listView = (ListView) findViewById(R.id.ent_library_select_lv);
        emptyText = (TextView) findViewById(R.id.ent_library_select_empty_tv);
        listView.setEmptyView(emptyText);
        adapter = new ItemAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        showLibraries();
    }

    private void showLibraries() {
        currentLibrary = null;
        currentPath = "";
        setTitle(R.string.ent_library_select_title);
        ArrayList<MountInfo2> libraries = MountDataBaseManager.getInstance().getMountsByEnt().get(entId);
        adapter.setItems(libraries != null ? new ArrayList<Object>(libraries) : new ArrayList<Object>());
        emptyText.setText(R.string.ent_library_select_no_library);
    }

    private void showFolder(final MountInfo2 library, final String fullPath) {
        currentLibrary = library;
        currentPath = fullPath;
        setTitle(TextUtils.isEmpty(fullPath) ? library.getOrgName() : DateUtil.getFileName(fullPath));
        adapter.setItems(new ArrayList<Object>());
        emptyText.setText(R.string.tip_is_loading);
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new AsyncTask<Void, Void, FileListResponse>() {
            @Override
            protected FileListResponse doInBackground(Void... params) {
                return CloudApi.getInstance().listFilesLarge(library.getMountId(), fullPath);
            }

            @Override
            protected void onPostExecute(FileListResponse response) {
                super.onPostExecute(response);
                if (response == null) {
                    emptyText.setText(R.string.tip_connect_server_failed);
                } else if (response.getCode() != 200) {
                    emptyText.setText(response.getErrorMsg());
                } else {
                    adapter.setItems(response.getItems() != null ? new ArrayList<Object>(response.getItems()) : new ArrayList<Object>());
                    emptyText.setText(R.string.empty_folder);
                }
            }
        }.execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = adapter.getItem(position);
        if (item instanceof MountInfo2) {
            showFolder((MountInfo2) item, "");
        } else {
            FileData3 file = (FileData3) item;
            if (file.getDir() == 1) {
                String path = file.getFullpath();
                showFolder(currentLibrary, path.endsWith("/") ? path : path + "/");
            } else {
                ArrayList<Integer> memberIds = new ArrayList<>();
                memberIds.add(memberId);
                Intent intent = new Intent(this, EntLibraryFilePermissionsActivity.class);
                intent.putExtra("filedata", file);
                intent.putExtra("send_file_type", 5);
                intent.putExtra("member_ids", memberIds);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (currentLibrary == null) {
            super.onBackPressed();
        } else if (TextUtils.isEmpty(currentPath.replace("/", ""))) {
            showLibraries();
        } else {
            String parent = DateUtil.getParentPath(currentPath.endsWith("/")
                    ? currentPath.substring(0, currentPath.length() - 1) : currentPath);
            showFolder(currentLibrary, TextUtils.isEmpty(parent) || parent.endsWith("/") ? parent : parent + "/");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    private static class ItemAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private ArrayList<Object> items = new ArrayList<>();

        ItemAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        void setItems(ArrayList<Object> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            }
            Object item = items.get(position);
            TextView nameView = (TextView) convertView.findViewById(android.R.id.text1);
            if (item instanceof MountInfo2) {
                nameView.setText(((MountInfo2) item).getOrgName());
            } else {
                FileData3 file = (FileData3) item;
                // Folders end with a slash so they stand apart from files.
                nameView.setText(file.getDir() == 1 ? file.getFilename() + "/" : file.getFilename());
            }
            return convertView;
        }
    }
}
