/*
 * Turns a response bundle into a device list. The JSON text under "response" is parsed and the
 * status under "code" is stored. On 200, each object in the "list" array goes through
 * DeviceData.create, and any entry it returns null for is dropped. Any other code yields an empty
 * list.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.BaseResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设备列表返回值类
 */
public class DeviceListData2 extends BaseResponse {

    private ArrayList<DeviceData> devices;

    public DeviceListData2() {
        super();
    }

    public static DeviceListData2 create(Bundle bundle) {
        DeviceListData2 data = new DeviceListData2();
        JSONObject json = null;
        try {
            json = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Text that is missing or is not a JSON object gives null, not a response object, so
        // callers must check for null before reading the code.
        if (json == null) return null;
        int code = bundle.getInt("code");
        data.setCode(code);
        if (code == 200) {
            JSONArray array = json.optJSONArray("list");
            ArrayList<DeviceData> devices = new ArrayList<DeviceData>();
            for (int i = 0; i < array.length(); i++) {
                DeviceData d = DeviceData.create(array.optJSONObject(i));
                if (d != null)
                    devices.add(d);
            }
            data.setDevices(devices);
        } else {
            data.setDevices(new ArrayList<DeviceData>());
        }
        return data;
    }

    public ArrayList<DeviceData> getDevices() {
        return devices;
    }

    public void setDevices(ArrayList<DeviceData> devices) {
        this.devices = devices;
    }
}
