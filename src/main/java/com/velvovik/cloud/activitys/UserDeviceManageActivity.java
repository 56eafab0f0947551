/*
 * Lists the account's devices and changes them through CloudApi requests, which all report back to
 * onResponse. onCreate loads the list. A device tap offers enable/disable and delete rows as that
 * device allows, and the switch sends the new-device setting. Every successful list response (id
 * 158) refreshes the adapter and the switch and then runs checkLimit. A success for id 160 or 161
 * only reloads the list, so the limit is rechecked on fresh data.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.adapter.DeviceAdapter;
import com.velvovik.cloud.data.DeviceData;
import com.velvovik.cloud.data.DeviceListData;
import com.velvovik.cloud.manager.BroadcastActions;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.library.data.BaseData;
import com.velvovik.library.dialog.AlertDialogBuilder;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;

/**
 * The account's devices, opened by AppBroadcastReceiver when a sign-in reports the device limit
 * (QuotaChecker). Each other device can be disabled, enabled or deleted from its more button, and
 * the switch blocks sign-in on new devices. Once fewer than three devices are enabled,
 * ACTION_START_AUTH lets the waiting LoginActivity go on.
 */
public class UserDeviceManageActivity extends BaseActivity implements HttpEngine.ResponseCallback,
        DeviceAdapter.DeviceClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Package-visible rather than private, because UserDeviceManageActivity_Unbinder assigns these
     * fields directly.
     */
    @BindView(R.id.user_device_manage_lv)
    ListView mLv_Devices;
    @BindView(R.id.user_device_manage_new_device_sb)
    SwitchCompat mSB_DisableNewDevice;

    /**
     * Replaced by the server's list on each load. Tap positions index into it, so it must stay the
     * list the adapter shows; setDevices keeps the two in step.
     */
    private ArrayList<DeviceData> devices = new ArrayList<>();
    private DeviceAdapter deviceAdapter;
    /**
     * Holds only the most recent request, so onDestroy cancels that one and none started earlier.
     */
    private AsyncTask task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_device_manage);
        ButterKnife.bind(this);
        setTitle(R.string.user_device_manage_title);

        deviceAdapter = new DeviceAdapter(this, devices, this);
        mLv_Devices.setAdapter(deviceAdapter);
        loadDevices();
    }

    private void loadDevices() {
        task = CloudApi.getInstance().fetchDeviceList(this);
    }

    @Override
    public void onDeviceClick(DeviceAdapter adapter, View clickView, int position) {
        final DeviceData device = devices.get(position);
        final ArrayList<String> items = new ArrayList<>();
        // The rows depend on the device's permissions: a device that allows both gets two rows,
        // and one that allows neither gets a dialog with no rows.
        if (device.isAllowEdit()) {
            // State 1 counts as enabled, so its row offers disable; any other state offers enable.
            items.add(getString(device.getState() == 1 ? R.string.user_device_manage_disable : R.string.user_device_manage_enable));
        }
        if (device.isAllowDelete()) {
            items.add(getString(R.string.delete));
        }
        AlertDialogBuilder.getInstance(this)
                .setTitle(device.getDeviceName())
                .setItems(items.toArray(new String[items.size()]))
                .setOnItemSelectListener(new AlertDialogBuilder.OnItemSelectListener() {
                    @Override
                    public void onItemSelected(int which) {
                        // The chosen row is identified by its label text, because its index shifts
                        // when the edit row is absent.
                        if (items.get(which).equals(getString(R.string.delete))) {
                            task = CloudApi.getInstance().deleteDevice(UserDeviceManageActivity.this, device.getDeviceId());
                        } else {
                            // The state is read when the row is chosen: 1 sends 0, and anything
                            // else sends 1.
                            task = CloudApi.getInstance().toggleDevice(UserDeviceManageActivity.this, device.getDeviceId(),
                                    device.getState() == 1 ? 0 : 1);
                        }
                    }
                }).build().show();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checked sends 1 and unchecked sends 0. This listener is attached only after the first
        // list response, so toggling before that sends nothing.
        task = CloudApi.getInstance().disableNewDevice(this, isChecked ? 1 : 0);
    }

    @Override
    public void onResponse(int id, Object result, int errorCode) {
        // The checks run in order. errorCode 1 means no network, a null result means no reply from
        // the server, and a code other than 200 shows the server's message. Only after these is
        // the id examined.
        if (errorCode == 1) {
            ToastUtils.showToast(R.string.tip_net_is_not_available);
        } else if (result == null) {
            ToastUtils.showToast(R.string.tip_connect_server_failed);
        } else if (((BaseData) result).getCode() != 200) {
            ToastUtils.showToastText(((BaseData) result).getErrorMsg());
        } else if (id == 158) {
            DeviceListData data = (DeviceListData) result;
            devices = data.getList();
            deviceAdapter.setDevices(devices);
            deviceAdapter.notifyDataSetChanged();
            // The switch is set before its listener, so showing the stored state sends nothing.
            mSB_DisableNewDevice.setOnCheckedChangeListener(null);
            mSB_DisableNewDevice.setChecked(data.isDisableNewDevice());
            mSB_DisableNewDevice.setOnCheckedChangeListener(this);
            checkLimit();
        } else if (id == 160 || id == 161) {
            loadDevices();
        }
    }

    /** The sign-in goes on once fewer enabled devices remain than QuotaChecker allows. */
    private void checkLimit() {
        int enabled = 0;
        for (DeviceData device : devices) {
            if (device.getState() == 1) {
                enabled++;
            }
        }
        // Example: four devices with three in state 1 keep the screen open. After one is disabled
        // and the list reloads, 2 < 3 sends the broadcast and closes the screen.
        if (enabled < 3) {
            sendBroadcast(new Intent(BroadcastActions.ACTION_START_AUTH));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (task != null) {
            // cancel(true) may also interrupt the thread running the request.
            task.cancel(true);
        }
    }
}
