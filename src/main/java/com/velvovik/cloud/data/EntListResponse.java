/*
 * Converts a Bundle holding a status code and a JSON response string into either a list of
 * DialogReadState entries (code 200) or error code and message fields (any other code).
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.BaseData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntListResponse extends BaseData {
	ArrayList<DialogReadState> items;

	public ArrayList<DialogReadState> getItems() {
		return items;
	}

	public void setItems(ArrayList<DialogReadState> items) {
		this.items = items;
	}

	/**
	 * Returns null if the response string fails to parse. A missing list on 200 gives an empty
	 * items list rather than null, and each array slot is passed to DialogReadState.create even
	 * when it is not a JSON object.
	 */
	public static EntListResponse fromBundle(Bundle bundle) {
		JSONObject jo = null;
		try {
			jo = new JSONObject(bundle.getString("response"));
		} catch (Exception e) {
		}
		if (null == jo)
			return null;

		EntListResponse entListResponse = new EntListResponse();

		int code = bundle.getInt("code");
		entListResponse.setCode(code);
		if (code == 200) {

			JSONArray ja = jo.optJSONArray("list");
			ArrayList<DialogReadState> list = new ArrayList<DialogReadState>();
			JSONObject temp = null;
			if (null != ja) {
				for (int i = 0; i < ja.length(); i++) {
					temp = ja.optJSONObject(i);
					list.add(DialogReadState.create(temp));
				}
			}
			entListResponse.setItems(list);
		} else {
			entListResponse.setErrorCode(jo.optInt("error_code"));
			entListResponse.setErrorMsg(jo.optString("error_msg"));
		}
		return entListResponse;
	}

}
