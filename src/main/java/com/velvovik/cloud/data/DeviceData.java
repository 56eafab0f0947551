/*
 * Holds one device entry for an account and passes it between Android components as a Parcelable.
 * create maps a device JSON object onto the fields. createSysDevice builds a partial entry from
 * JSON text that holds only a display name and a version. The Parcel constructor and writeToParcel
 * copy every field in one fixed order.
 */
package com.velvovik.cloud.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvovik.library.data.BaseData;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceData extends BaseData implements Parcelable {

    private boolean currentDevice;
    private int deviceId;
    private String osName;
    private String osVersion;
    private String lastActivity;
    private boolean allowEdit;
    private boolean allowDelete;
    private int state;
    private String deviceName;
    private String device;

    public DeviceData(){

    }

    /**
     * A null object gives null. An integer flag counts as true only when it equals 1, so 1 gives
     * true and 0, 2 or a missing key give false. Absent numbers become 0 and absent strings become
     * empty.
     */
    public static DeviceData create(JSONObject jo){
        DeviceData deviceData = null;

        if(jo!=null){
            deviceData = new DeviceData();

            deviceData.setDeviceId(jo.optInt("device_id"));
            deviceData.setCurrentDevice(jo.optInt("is_current_device")==1);
            deviceData.setOsName(jo.optString("os_name"));
            deviceData.setOsVersion(jo.optString("os_version"));
            deviceData.setLastActivity(jo.optString("last_activity"));
            deviceData.setAllowEdit(jo.optInt("allow_edit")==1);
            deviceData.setAllowDelete(jo.optInt("allow_delete")==1);
            deviceData.setState(jo.optInt("state"));
            deviceData.setDeviceName(jo.optString("device_name"));
            deviceData.setDevice(jo.optString("device"));
        }

        return deviceData;
    }

    /**
     * Fills only deviceName from "DISPLAY" and osVersion from "VERSION"; every other field keeps
     * its default. Text that is not a JSON object returns null, because the JSONException is
     * dropped.
     */
    public static DeviceData createSysDevice(String response) {
        DeviceData deviceData = null;

        JSONObject jo = null;
        try {
            jo = new JSONObject(response);
        } catch (JSONException e) {
        }

        if(jo!=null){
            deviceData = new DeviceData();

            deviceData.setDeviceName(jo.optString("DISPLAY"));
            deviceData.setOsVersion(jo.optString("VERSION"));
        }

        return deviceData;
    }

    /**
     * Reads in exactly the order writeToParcel writes, with each boolean stored as one byte where
     * any non-zero byte means true. Adding or reordering a field needs the same change in both
     * methods, or later values are read from the wrong slots.
     */
    protected DeviceData(Parcel in) {
        deviceId = in.readInt();
        currentDevice = in.readByte() != 0;
        osName = in.readString();
        osVersion = in.readString();
        lastActivity = in.readString();
        allowEdit = in.readByte() != 0;
        allowDelete = in.readByte() != 0;
        state = in.readInt();
        deviceName = in.readString();
        device = in.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(deviceId);
        dest.writeByte((byte) (currentDevice ? 1 : 0));
        dest.writeString(osName);
        dest.writeString(osVersion);
        dest.writeString(lastActivity);
        dest.writeByte((byte) (allowEdit ? 1 : 0));
        dest.writeByte((byte) (allowDelete ? 1 : 0));
        dest.writeInt(state);
        dest.writeString(deviceName);
        dest.writeString(device);
    }

    /**
     * Android's Parcelable contract requires this static CREATOR field to rebuild single instances
     * and typed arrays from a Parcel.
     */
    public static final Creator<DeviceData> CREATOR = new Creator<DeviceData>() {
        @Override
        public DeviceData createFromParcel(Parcel in) {
            return new DeviceData(in);
        }

        @Override
        public DeviceData[] newArray(int size) {
            return new DeviceData[size];
        }
    };

    public boolean isCurrentDevice() {
        return currentDevice;
    }

    public void setCurrentDevice(boolean currentDevice) {
        this.currentDevice = currentDevice;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public boolean isAllowEdit() {
        return allowEdit;
    }

    public void setAllowEdit(boolean allowEdit) {
        this.allowEdit = allowEdit;
    }

    public String getLastActivity() {
        return lastActivity;
    }

    public void setLastActivity(String lastActivity) {
        this.lastActivity = lastActivity;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isAllowDelete() {
        return allowDelete;
    }

    public void setAllowDelete(boolean allowDelete) {
        this.allowDelete = allowDelete;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }
}
