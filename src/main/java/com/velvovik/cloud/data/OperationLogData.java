/*
 * Holds one operation-log entry parsed from a JSON string by parseJson, which copies many keys
 * into fields and lets several setters derive further values. setScope and setUrlTitle parse JSON
 * arrays into scopeIds and urlTitles, setProperty builds propertyInfo, setDevice fills deviceName,
 * and setAbsoluteUrl prefixes the url with two AppSettings values. Only title, time, scope,
 * stateLabel, scopeIds and urlTitles go through Parcelable; every other field comes back at its
 * default after a round trip. Some JSON keys feed more than one field, so changing how a key is
 * read affects each of them.
 */
package com.velvovik.cloud.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.velvovik.cloud.AppSettings;

public class OperationLogData implements Parcelable {
	public ArrayList<Integer> getScopeIds() {
        return scopeIds;
    }

    private int entId;
	private String opName;
	private int state;
	private String hash;
	private String fullPath;
	private String absoluteUrl;
	private String linkUrl;
	private int dir;
	private int mountId;
	private String property;
	private PropertyInfo propertyInfo;
	private String title;
	private String time;
	private String scope;
	/**
	 * Both arrays stay null unless parseJson finds the member_ids or member_names key.
	 */
	private int memberIds[];
	private String memberNames[];
	private String bbsTitle;
	private String cover;
	private String memo;
	private String urlTitle;
	private String dialogName;
	private String orgName;
	private String entName;
	private String device;
	private String deviceName;
	private String url;
	private int remainDays;
	private String productName;
	private long deadline;
	private String senderName;
	private String place;
	private String clientIp;
	private int imgWidth;
	private int imgHeight;
	private String fileHash;

	/**
	 * Derived from scope by setScope; keeps its previous value when scope is null or not a JSON
	 * array of integers.
	 */
	private ArrayList<Integer> scopeIds;
	/**
	 * Text form of the state key, stored beside the int state that is read from the same key.
	 */
	private String stateLabel;
    private ArrayList<String> updateFields;
	/**
	 * Derived from urlTitle by setUrlTitle, with the same keep-previous-on-failure rule as
	 * scopeIds.
	 */
	private ArrayList<String> urlTitles;

	private boolean enableManageMember;
	private boolean enableCreateOrg;
	private boolean enablePublishNotice;

    /**
     * Restores only the six fields writeToParcel writes, in the same order. scopeIds and urlTitles
     * are read back directly as lists without parsing scope or urlTitle again; readArrayList
     * returns a raw list, hence the suppression.
     */
    @SuppressWarnings("unchecked")
	public OperationLogData(Parcel p) {
    	this.title = p.readString();
    	this.time = p.readString();
    	this.scope = p.readString();
    	this.stateLabel = p.readString();
    	this.scopeIds = p.readArrayList(OperationLogData.class.getClassLoader());
    	this.urlTitles = p.readArrayList(OperationLogData.class.getClassLoader());
    }

    public OperationLogData() {
    	
    }
    
	/**
	 * Returns null whenever the string cannot be parsed as a JSON object. Absent keys become "", 0
	 * or false through the opt readers, so every setter still runs and the derived fields follow
	 * from those empty values.
	 */
	public static OperationLogData parseJson(String json) {
		JSONObject jo = null;
		try {
			jo = new JSONObject(json);
		} catch (Exception e) {}

		if (null == jo)
			return null;

		OperationLogData result = new OperationLogData();
		// client_ip wins whenever the key is present, even with an empty value; only otherwise is
		// ip used.
		if (jo.has("client_ip")) {
			result.setClientIp(jo.optString("client_ip"));
		} else {
			result.setClientIp(jo.optString("ip"));
		}

		// The state key is read twice, here as text and further down as an int: {"state":3} gives
		// stateLabel "3" and state 3, while non-numeric text gives state 0.
		result.setStateLabel(jo.optString("state"));
		result.setTitle(jo.optString("title"));
		result.setTime(jo.optString("time"));
		// A missing scope arrives as "", which fails to parse in setScope and leaves scopeIds null
		// on a fresh instance.
		result.setScope(jo.optString("scope"));
		result.setUrlTitle(jo.optString("urltitle"));
		result.setDialogName(jo.optString("dialog_name"));
		result.setOrgName(jo.optString("org_name"));
		result.setEntName(jo.optString("ent_name"));
		result.setDevice(jo.optString("device"));
		result.setSenderName(jo.optString("sender_name"));
		result.setPlace(jo.optString("place"));
		result.setRemainDays(jo.optInt("remain_days"));
		result.setUrl(jo.optString("url"));
		result.setProductName(jo.optString("product_name"));
		JSONArray ja;
		// Arrays are sized to the JSON array length, so [4,9] gives {4, 9}; entries that are not
		// numbers become 0 through optInt.
		if (jo.has("member_ids")) {
			ja = jo.optJSONArray("member_ids");
			int memberIds[] = new int[ja.length()];
			for (int i = 0; i < ja.length(); i++) {
				memberIds[i] = ja.optInt(i);
			}
			result.setMemberIds(memberIds);
		}

		if (jo.has("member_names")) {
			ja = jo.optJSONArray("member_names");
			String memberNames[] = new String[ja.length()];
			for (int i = 0; i < ja.length(); i++) {
				memberNames[i] = ja.optString(i);
			}
			result.setMemberNames(memberNames);
		}

		result.setEnableManageMember(jo.optInt("enable_manage_member") == 1);
		result.setEnableCreateOrg(jo.optInt("enable_create_org") == 1);
		result.setEnablePublishNotice(jo.optInt("enable_publish_notice") == 1);

		result.setProperty(jo.optString("property"));
		result.setBbsTitle(jo.optString("bbstitle"));
		// The url key feeds three fields: url and linkUrl keep it as it is, and absoluteUrl gets
		// the AppSettings prefix.
		result.setAbsoluteUrl(jo.optString("url"));
		result.setCover(jo.optString("cover"));
		result.setMemo(jo.optString("memo"));
		result.setState(jo.optInt("state"));
		result.setEntId(jo.optInt("ent_id"));
		result.setOpName(jo.optString("op_name"));
		result.setLinkUrl(jo.optString("url"));
		result.setFullPath(jo.optString("fullpath"));
		result.setMountId(jo.optInt("mount_id"));
		result.setDir(jo.optInt("dir"));
		result.setHash(jo.optString("hash"));
		result.setFileHash(jo.optString("filehash"));
		result.setImgHeight(jo.optInt("img_height"));
		result.setImgWidth(jo.optInt("img_width"));

        // update_fields is stored only when it is a JSON array, so getUpdateFields returns null
        // otherwise.
        JSONArray jsonArray=jo.optJSONArray("update_fields");
        if (jsonArray!=null){
            ArrayList<String> list=new ArrayList<>();
            for (int i=0;i<jsonArray.length();i++){
                list.add(jsonArray.optString(i));
            }
            result.setUpdateFields(list);
        }

		result.setDeadline(jo.optLong("deadline"));
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(time);
		out.writeString(scope);
		out.writeString(stateLabel);
		out.writeList(scopeIds);
		out.writeList(urlTitles);
	}

	public long getDeadline() {
		return deadline;
	}

	public void setDeadline(long deadline) {
		this.deadline = deadline;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public int getDir() {
		return dir;
	}

	public void setDir(int dir) {
		this.dir = dir;
	}

	public int getMountId() {
		return mountId;
	}
	
	public void setMountId(int mountId) {
		this.mountId = mountId;
	}

	/**
	 * A null or empty property leaves propertyInfo as it was, which is null on a fresh instance.
	 */
	public void setProperty(String property) {
		this.property = property;
		if(!TextUtils.isEmpty(property)){
			propertyInfo=PropertyInfo.create(property);
		}
	}

	public PropertyInfo getPropertyInfo(){
		return propertyInfo;
	}
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getScope() {
		return scope;
	}

	/**
	 * Builds the list in a local and assigns scopeIds only after every element parsed, so one bad
	 * element or non-array text leaves the previous scopeIds. Example: "[2,5]" gives [2, 5], while
	 * "" throws inside JSONArray and the exception is swallowed.
	 */
	public void setScope(String scope) {
		this.scope = scope;

        // The scope is a JSON array of ids
        try {
            ArrayList<Integer>list=new ArrayList<>();
            if(scope!=null){
                JSONArray jsonArray = new JSONArray(scope);
                for (int i=0;i<jsonArray.length();i++){
                    list.add(jsonArray.getInt(i));
                }
                scopeIds=list;
            }
        }catch (JSONException e){
        }
    }

	public String getStateLabel() {
		return stateLabel;
	}

	public void setStateLabel(String stateLabel) {
		this.stateLabel = stateLabel;
	}

	public void setMemberIds(int[] memberIds) {
		this.memberIds = memberIds;
	}

	public void setMemberNames(String[] memberNames) {
		this.memberNames = memberNames;
	}

	/**
	 * Same all-or-nothing parse as setScope, but elements are read with getString, so a number in
	 * the array is kept as its text form.
	 */
	public void setUrlTitle(String urlTitle) {
		this.urlTitle = urlTitle;

        // The url title is a JSON array of strings
        try {
            ArrayList<String>list=new ArrayList<>();
            if(urlTitle!=null){
                JSONArray jsonArray = new JSONArray(urlTitle);
                for (int i=0;i<jsonArray.length();i++){
                    list.add(jsonArray.getString(i));
                }
                urlTitles=list;
            }
        }catch (JSONException e){
        }
    }

	public void setDialogName(String dialogName) {
		this.dialogName = dialogName;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public String getEntName() {
		return entName;
	}

	public void setEntName(String entName) {
		this.entName = entName;
	}

	/**
	 * deviceName is derived through DeviceData.createSysDevice only for a non-empty device code;
	 * an empty code leaves the earlier deviceName.
	 */
	public void setDevice(String device) {
		this.device = device;
		if(device!=null && !device.isEmpty()){
			DeviceData deviceData=DeviceData.createSysDevice(device);
			setDeviceName(deviceData.getDeviceName());
		}
	}

	/**
	 * Returns the name derived in setDevice or set directly through setDeviceName.
	 */
	public String getDeviceName2() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public int getRemainDays() {
		return remainDays;
	}

	public void setRemainDays(int remainDays) {
		this.remainDays = remainDays;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public void setEnableManageMember(boolean enableManageMember) {
		this.enableManageMember = enableManageMember;
	}

	public boolean getEnableCreateOrg() {
		return enableCreateOrg;
	}

	public void setEnableCreateOrg(boolean enableCreateOrg) {
		this.enableCreateOrg = enableCreateOrg;
	}

	public boolean getEnablePublishNotice() {
		return enablePublishNotice;
	}

	public void setEnablePublishNotice(boolean enablePublishNotice) {
		this.enablePublishNotice = enablePublishNotice;
	}

	public String getBbsTitle() {
		return bbsTitle;
	}

	public void setBbsTitle(String bbsTitle) {
		this.bbsTitle = bbsTitle;
	}

	public String getAbsoluteUrl() {
		return absoluteUrl;
	}

	/**
	 * Ignores any earlier value: the result is AppSettings.spaceQuota, then AppSettings.clientId,
	 * then url joined as text, so an empty url yields just the two settings.
	 */
	public void setAbsoluteUrl(String url) {
		this.absoluteUrl = AppSettings.spaceQuota + AppSettings.clientId + url;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setEntId(int entId) {
		this.entId = entId;
	}

	public String getOpName() {
		return opName;
	}

	public void setOpName(String opName) {
		this.opName = opName;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	public String getFullPath() {
		return fullPath;
	}

	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	public String getClientIp() {
		return clientIp;
	}

	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}

	public int getImgHeight() {
		return imgHeight;
	}

	public void setImgHeight(int imgHeight) {
		this.imgHeight = imgHeight;
	}

	public int getImgWidth() {
		return imgWidth;
	}

	public void setImgWidth(int imgWidth) {
		this.imgWidth = imgWidth;
	}

	public String getFileHash() {
		return fileHash;
	}

	public void setFileHash(String fileHash) {
		this.fileHash = fileHash;
	}

	public ArrayList<String> getUpdateFields() {
		return updateFields;
	}

	public void setUpdateFields(ArrayList<String> updateFields) {
		this.updateFields = updateFields;
	}

	/**
	 * Rebuilds entries through the Parcel constructor, so only the parcelled fields are restored.
	 */
	public static final Parcelable.Creator<OperationLogData> CREATOR = new Parcelable.Creator<OperationLogData>() {

		@Override
		public OperationLogData[] newArray(int i) {
			return new OperationLogData[i];
		}

		@Override
		public OperationLogData createFromParcel(Parcel parcel) {
			return new OperationLogData(parcel);
		}
	};
}
