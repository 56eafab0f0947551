/*
 * Parses the device-list reply from a Bundle into DeviceData entries plus a flag saying whether
 * new devices are disabled.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.BaseData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceListData extends BaseData {

    public static final String KEY_DEVICES = "devices";
    public static final String KEY_DISABLE_NEW_DEVICE = "disable_new_device";

    private ArrayList<DeviceData> list;
    private boolean isDisableNewDevice;

    /**
     * Returns null when "response" is not a JSON object, after printing the stack trace. On code
     * 200 each array element goes through DeviceData.create. Elements that are not objects give
     * null there and are skipped, so the list holds only parsed devices, in reply order.
     */
    public static DeviceListData create(Bundle args){
        DeviceListData data = null;

        JSONObject jo = null;

        try {
            jo = new JSONObject(args.getString("response"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(jo!=null){
            data = new DeviceListData();

            int code = args.getInt("code");
            data.setCode(code);

            if(code == 200) {

                JSONArray jsonArray = jo.optJSONArray(KEY_DEVICES);

                ArrayList<DeviceData> list  = new ArrayList<>();

                for (int i = 0; i < jsonArray.length(); i++) {
                    DeviceData deviceData = DeviceData.create(jsonArray.optJSONObject(i));
                    if (deviceData != null) {
                        list.add(deviceData);
                    }
                }

                data.setList(list);
                // True only when "disable_new_device" is 1.
                data.setDisableNewDevice(jo.optInt(KEY_DISABLE_NEW_DEVICE)==1);
            } else {
                // Any other code gives an empty list and a false flag rather than null, and no
                // error code or message is read here.
                data.setList(new ArrayList<DeviceData>());
                data.setDisableNewDevice(false);
            }
        }

        return data;
    }

    public DeviceListData(){

    }

    public ArrayList<DeviceData> getList() {
        return list;
    }

    public void setList(ArrayList<DeviceData> list) {
        this.list = list;
    }

    public boolean isDisableNewDevice() {
        return isDisableNewDevice;
    }

    public void setDisableNewDevice(boolean disableNewDevice) {
        isDisableNewDevice = disableNewDevice;
    }
}
