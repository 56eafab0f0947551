/*
 * Creates a library in one enterprise in three steps, chained through the shared task field and
 * onResponse. onCreate asks for the storage points, and the response with id 139 fills the
 * spinner. The OK menu runs createLibrary, which checks the name, fetches the logo list in the
 * background and then sends the create request. The response with id 140 triggers
 * refreshLibraries, which reloads the mount data, broadcasts a library list refresh and finishes.
 * Each step overwrites task, so onDestroy cancels whichever step is current.
 */
package com.velvovik.cloud.activitys;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.data.LibLogoListData;
import com.velvovik.cloud.data.StoragePointData;
import com.velvovik.cloud.data.StoragePointListData;
import com.velvovik.cloud.fragmentitem.LibraryFragment;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.library.data.BaseData;
import com.velvovik.library.exception.ApiException;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;

/**
 * Creates a library in the enterprise "ent_id": name, description and, where the enterprise has
 * several, the storage point. The first of the server's library logos is used. The library list
 * is reloaded afterwards.
 */
public class CreateLibraryActivity extends BaseActivity implements HttpEngine.ResponseCallback {

    private int entId;
    private EditText nameEdit;
    private EditText descriptionEdit;
    private Spinner storageSpinner;
    /**
     * Starts empty so that, before any storage response arrives, the selection check in
     * createLibrary falls back to an empty storage point.
     */
    private ArrayList<StoragePointData> storagePoints = new ArrayList<>();
    private AsyncTask task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_library);
        setTitle(R.string.create_library_title);

        entId = getIntent().getIntExtra("ent_id", 0);
        nameEdit = (EditText) findViewById(R.id.create_library_name_et);
        descriptionEdit = (EditText) findViewById(R.id.create_library_description_et);
        storageSpinner = (Spinner) findViewById(R.id.create_library_storage_sp);
        // Stays hidden until a response lists more than one storage point.
        storageSpinner.setVisibility(View.GONE);
        task = CloudApi.getInstance().fetchLibraryServers(this, entId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ok_btn, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.btn_ok_menu) {
            createLibrary();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void createLibrary() {
        // A validation error is set on the field and stops the request; a name that passes both
        // checks is used trimmed.
        final String name = nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            nameEdit.setError(getString(R.string.lib_setting_name_empty));
            return;
        }
        if (!DateUtil.isValidName(name)) {
            nameEdit.setError(getString(R.string.create_library_name_invalid));
            return;
        }
        final String description = descriptionEdit.getText().toString().trim();
        int position = storageSpinner.getSelectedItemPosition();
        // A hidden spinner with no adapter reports no selection (-1), so with zero or one storage
        // point the value is empty. With two points and the second chosen, position 1 picks that
        // point's storage point.
        final String storagePoint = position >= 0 && position < storagePoints.size()
                ? storagePoints.get(position).getStoragePoint() : "";

        // onResponse closes the loading dialog opened here on any response other than 139.
        ToastUtils.showLoadingDialog(this, getString(R.string.lib_setting_dialog_loading), true);
        task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                LibLogoListData logos = CloudApi.getInstance().fetchLibraryLogos();
                // A failed or empty logo fetch gives an empty logo rather than stopping the
                // creation.
                if (logos != null && logos.getList() != null && logos.getList().size() > 0) {
                    return logos.getList().get(0).getValue();
                }
                return "";
            }

            @Override
            protected void onPostExecute(String logo) {
                super.onPostExecute(logo);
                // Runs on the main thread once the logo is known. The outcome arrives later in
                // onResponse, because this activity is passed as the callback.
                task = CloudApi.getInstance().createLibrary(CreateLibraryActivity.this, name, String.valueOf(entId),
                        description, logo, storagePoint, "");
            }
        }.execute();
    }

    @Override
    public void onResponse(int id, Object result, int errorCode) {
        // The 139 response follows onCreate, where no loading dialog is opened, so only the other
        // responses dismiss it.
        if (id != 139) {
            ToastUtils.dismissLoadingDialog(this);
        }
        // Error code 1 shows the no-network toast and stops before the result is read. After that,
        // a null result and then a non-200 code each end the handling with their own message.
        if (errorCode == 1) {
            ToastUtils.showToast(R.string.tip_net_is_not_available);
            return;
        }
        if (result == null) {
            ToastUtils.showToast(R.string.tip_connect_server_failed);
            return;
        }
        // Every result is cast to BaseData, so any response handled here must extend it.
        BaseData data = (BaseData) result;
        if (data.getCode() != 200) {
            ToastUtils.showToastText(data.getErrorMsg());
            return;
        }
        switch (id) {
            case 139:
                ArrayList<StoragePointData> list = ((StoragePointListData) result).getList();
                // The spinner appears only for more than one point. A single point is stored but
                // cannot be selected, and a null list leaves the earlier list in place.
                if (list != null && list.size() > 1) {
                    storagePoints = list;
                    ArrayList<String> names = new ArrayList<>();
                    for (StoragePointData point : list) {
                        names.add(point.getName());
                    }
                    storageSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, names));
                    storageSpinner.setVisibility(View.VISIBLE);
                } else if (list != null) {
                    storagePoints = list;
                }
                break;
            case 140:
                ToastUtils.showToast(R.string.create_library_done);
                refreshLibraries();
                break;
        }
    }

    private void refreshLibraries() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // A failing reload is only printed, so the broadcast and finish still happen.
                    CloudApi.getInstance().initMount();
                } catch (ApiException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                LibraryFragment.sendRefreshBroadcast(CreateLibraryActivity.this, false);
                finish();
            }
        }.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (task != null) {
            task.cancel(true);
        }
    }
}
