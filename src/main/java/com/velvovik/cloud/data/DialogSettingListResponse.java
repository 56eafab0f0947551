/*
 * Turns a Bundle holding a status code and a JSON response string into a list of DialogSetting
 * records or, for any code other than 200, into error code and message fields.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.BaseData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DialogSettingListResponse extends BaseData {
	ArrayList<DialogSetting> items;

	public ArrayList<DialogSetting> getItems() {
		return items;
	}

	public void setItems(ArrayList<DialogSetting> items) {
		this.items = items;
	}

	/**
	 * Returns null when the response string cannot be parsed. The status comes from the bundle's
	 * int code, not from the JSON. On 200 a missing list gives an empty items list, and a
	 * non-object entry still adds a blank DialogSetting, so items matches the array length.
	 */
	public static DialogSettingListResponse fromBundle(Bundle bundle) {
		JSONObject jo = null;
		try {
			jo = new JSONObject(bundle.getString("response"));
		} catch (Exception e) {
		}
		if (null == jo)
			return null;

		DialogSettingListResponse dialogSettingListResponse = new DialogSettingListResponse();

		int code = bundle.getInt("code");
		dialogSettingListResponse.setCode(code);
		if (code == 200) {

			JSONArray ja = jo.optJSONArray("list");
			ArrayList<DialogSetting> list = new ArrayList<DialogSetting>();
			JSONObject temp = null;
			if (null != ja) {
				for (int i = 0; i < ja.length(); i++) {
					temp = ja.optJSONObject(i);
					list.add(DialogSetting.fromJson(temp));
				}
			}
			dialogSettingListResponse.setItems(list);
		} else {
			dialogSettingListResponse.setErrorCode(jo.optInt("error_code"));
			dialogSettingListResponse.setErrorMsg(jo.optString("error_msg"));
		}
		return dialogSettingListResponse;
	}

}
