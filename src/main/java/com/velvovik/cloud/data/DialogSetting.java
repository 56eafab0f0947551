/*
 * Holds one dialog's settings record, built by fromJson from a JSON object; the raw setting string
 * is kept as given and, when it parses as a JSON object, also unpacked into the top and notDisturb
 * fields.
 */
package com.velvovik.cloud.data;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogSetting {
	public String dialogId;
	public long dateline;
	public String setting;
	public boolean notDisturb;

	public int getTop() {
		return top;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public int top;

	public DialogSetting() {

	}

	public String getDialogId() {
		return dialogId;
	}

	public void setDialogId(String dialogId) {
		this.dialogId = dialogId;
	}

	public long getDateline() {
		return dateline;
	}

	public void setDateline(long dateline) {
		this.dateline = dateline;
	}

	public String getSetting() {
		return setting;
	}

	/**
	 * Stores the raw string first, then unpacks it; null, empty or unparsable input leaves top and
	 * notDisturb at their earlier values. Example: {"top":2,"not_disturb":1} gives top 2 and
	 * notDisturb true, and a missing key reads as 0.
	 */
	public void setSetting(String setting) {
		this.setting = setting;
		if (setting == null || setting.isEmpty())
			return;
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(setting);
		} catch (JSONException e) {
		}
		if (jsonObject != null) {
			setTop(jsonObject.optInt("top"));
			setNotDisturb(jsonObject.optInt("not_disturb") == 1);

		}

	}

	public boolean getNotDisturb() {
		return notDisturb;
	}

	public void setNotDisturb(boolean notDisturb) {
		this.notDisturb = notDisturb;
	}

	public static DialogSetting fromJson(JSONObject jo) {
		DialogSetting setting = new DialogSetting();
		if (jo != null) {
			setting.setDialogId(jo.optString("dialog_id"));
			setting.setDateline(jo.optLong("dateline"));
			setting.setSetting(jo.optString("setting"));
		}
		return setting;
	}
}
