/*
 * Models one enterprise as seen by the current member: identity, counts, storage figures,
 * permission flags and role data. Instances come from fromBundle, which reads a full
 * status-code-plus-JSON response with counts, storage and the member_creates role map, or from
 * fromJson, which reads one entry object with names, dates, roles, flags and product state. They
 * move between Android components through Parcelable. The raw roles and property strings are kept
 * beside their parsed forms, and changing a raw string through its setter keeps the parsed form in
 * step. equals and hashCode look at identity and flag fields only, not at storage, role lists or
 * member_creates.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velvovik.library.data.BaseData;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnterpriseData extends BaseData implements Parcelable {
	private int entId;
	private String entName;
	private String property;
	/**
	 * Parsed form of property; replaced only when setProperty gets a non-empty string, so an empty
	 * value leaves any earlier parse in place.
	 */
	private PropertyInfo propertyInfo;
	private String addTime;
	private int addDateline;
	// 个人角色
	private String roles;
	/**
	 * Parsed form of roles, rebuilt by setRoles through parseRoles; null when roles is empty or
	 * malformed.
	 */
	private ArrayList<EntRoleData> roleList;
	private int memberCount;
	private int orgCount;
	private long usedSpace;
	private long totalSpace;
	/**
	 * Raw member_creates JSON object string from fromBundle; memberRoles holds its parsed entries.
	 */
	private String memberCreates;
	private int state;

	private boolean enableManageMember;
	private boolean enableCreateOrg;
	private boolean enablePublishNotice;
	private boolean entAdmin;
	private boolean entSuperAdmin;

	private String memberName;
	private ArrayList<MemberRole> memberRoles;

	public int getEntId() {
		return entId;
	}

	public void setEntId(int entId) {
		this.entId = entId;
	}

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
		if (!TextUtils.isEmpty(property))
			propertyInfo = PropertyInfo.create(property);
	}

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	public String getEntName() {
		return entName;
	}

	public void setEntName(String entName) {
		this.entName = entName;
	}

	public int getAddDateline() {
		return addDateline;
	}

	public void setAddDateline(int addDateline) {
		this.addDateline = addDateline;
	}

	/**
	 * Parses a JSON array string of role objects. Returns null for null, empty or malformed input,
	 * printing the parse error in the last case; otherwise it returns a list that drops every
	 * entry for which EntRoleData.create returns null, so it can be shorter than the array. "[]"
	 * gives an empty list, not null.
	 */
	public static ArrayList<EntRoleData> parseRoles(String roles) {
		if (TextUtils.isEmpty(roles))
			return null;

		JSONArray jsonArray;
		try {
			jsonArray = new JSONArray(roles);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		ArrayList<EntRoleData> roleList = new ArrayList<EntRoleData>();
		for (int i = 0; i < jsonArray.length(); i++) {
			EntRoleData data = EntRoleData.create(jsonArray.optJSONObject(i));
			if (null != data) {
				roleList.add(data);
			}
		}
		return roleList;
	}

	public String getRoles() {
		return roles;
	}

	/**
	 * The parse runs on every call, so passing an empty string also resets roleList to null.
	 */
	public void setRoles(String roles) {
		this.roles = roles;
		this.roleList = parseRoles(roles);
	}

	public ArrayList<MemberRole> getMemberRoles() {
		return memberRoles;
	}

	public void setMemberRoles(ArrayList<MemberRole> memberRoles) {
		this.memberRoles = memberRoles;
	}

    public long getTotalSpace() {
        return totalSpace;
    }

    public void setTotalSpace(long totalSpace) {
        this.totalSpace = totalSpace;
    }

    public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public ArrayList<EntRoleData> getRoleList() {
		return roleList;
	}

	public PropertyInfo getPropertyInfo(){
		return propertyInfo;
	}

    public int getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public int getOrgCount() {
        return orgCount;
    }

    public void setOrgCount(int orgCount) {
        this.orgCount = orgCount;
    }

    public long getUsedSpace() {
        return usedSpace;
    }

    public void setUsedSpace(long usedSpace) {
        this.usedSpace = usedSpace;
    }

	public String getMemberCreates() {
		return memberCreates;
	}

	public void setMemberCreates(String memberCreates) {
		this.memberCreates = memberCreates;
	}

	public boolean getEntAdmin() {
		return entAdmin;
	}

	public void setEntAdmin(boolean entAdmin) {
		this.entAdmin = entAdmin;
	}

	public boolean getEnableManageMember() {
		return enableManageMember;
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

	public boolean getEntSuperAdmin() {
		return entSuperAdmin;
	}

	public void setEntSuperAdmin(boolean entSuperAdmin) {
		this.entSuperAdmin = entSuperAdmin;
	}

	public String getMemberName() {
		return memberName;
	}

	public void setMemberName(String memberName) {
		this.memberName = memberName;
	}

	private int productId;
	private int expired;
	private int trial;

	public int getProductId() {
		return productId;
	}

	public void setProductId(int productId) {
		this.productId = productId;
	}

	public int getExpired() {
		return expired;
	}

	public void setExpired(int expired) {
		this.expired = expired;
	}

	public int getTrial() {
		return trial;
	}

	public void setTrial(int trial) {
		this.trial = trial;
	}

    /**
     * Builds an instance from values already extracted; orgCount, storage sizes, memberCreates,
     * memberName and memberRoles stay at their defaults. roles goes through setRoles so roleList
     * is filled, while propertyInfo is created from property directly.
     */
    public EnterpriseData(int entId, String entName, String property, String addTime, int addDateline,
                          String roles, boolean enableManageMember, boolean enableCreateOrg, boolean enablePublishNotice, boolean entAdmin, boolean entSuperAdmin,
                          int memberCount, int state, int productId, int expired, int trial) {
        this.entId = entId;
        this.property = property;
        this.addTime = addTime;
        this.addDateline = addDateline;
        this.entName = entName;
        setRoles(roles);
        propertyInfo = PropertyInfo.create(property);
        this.enableManageMember = enableManageMember;
        this.enableCreateOrg = enableCreateOrg;
        this.enablePublishNotice = enablePublishNotice;
        this.entAdmin = entAdmin;
        this.entSuperAdmin = entSuperAdmin;
        this.memberCount = memberCount;
        this.state = state;
        this.productId = productId;
        this.expired = expired;
        this.trial = trial;
    }

    public EnterpriseData() {
    }

    /**
     * Parses a complete response Bundle and returns null when the response string is not a
     * parsable JSON object. The status is the bundle's int code: 200 fills the enterprise fields
     * from top-level keys, taking the name from "name", and any other code fills only error code
     * and message.
     */
    public static EnterpriseData fromBundle(Bundle bundle) {
        JSONObject jo = null;
        try {
            jo = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {
        }

        if (null == jo)
            return null;

        EnterpriseData enterpriseData = new EnterpriseData();

        int code = bundle.getInt("code");
        enterpriseData.setCode(code);
        if (code == 200) {

            enterpriseData.setEntId(jo.optInt("ent_id"));
            enterpriseData.setEntName(jo.optString("name"));

            enterpriseData.setMemberCount(jo.optInt("member_count"));
            enterpriseData.setOrgCount(jo.optInt("org_count"));
            enterpriseData.setUsedSpace(jo.optLong("used_space"));
			enterpriseData.setTotalSpace(jo.optLong("total_space"));
			enterpriseData.setMemberCreates(jo.optString("member_creates"));

			// member_creates maps role ids to role objects
			if (!TextUtils.isEmpty(enterpriseData.getMemberCreates())) {
				JSONObject jo2;
				try {
					jo2 = new JSONObject(enterpriseData.getMemberCreates());
					// Keys are copied out before the lookups. Each key becomes the role id through
					// Integer.parseInt, so it must be a decimal integer; {"3":{...},"5":{...}}
					// yields up to two roles with ids 3 and 5, and entries for which
					// MemberRole.create returns null are dropped.
					Iterator<String> iterator = jo2.keys();
					ArrayList<String> roleIds = new ArrayList<String>();
					MemberRole tempRole;
					ArrayList<MemberRole> memberRoles = new ArrayList<MemberRole>();
					while (iterator.hasNext()) {
						roleIds.add(iterator.next());
					}
					for (int j = 0; j < roleIds.size(); j++) {
						tempRole = MemberRole.create(jo2.optJSONObject(roleIds.get(j)),
								Integer.parseInt(roleIds.get(j)));
						if (tempRole != null) {
							memberRoles.add(tempRole);
						}
					}

					// Reached only when the whole map parsed; a JSONException skips it and leaves
					// memberRoles null, whereas an empty member_creates string gets an empty list
					// below.
					enterpriseData.setMemberRoles(memberRoles);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				enterpriseData.setMemberRoles(new ArrayList<MemberRole>());
			}
		} else {
			enterpriseData.setErrorCode(jo.optInt("error_code"));
			enterpriseData.setErrorMsg(jo.optString("error_msg"));
		}
		return enterpriseData;
	}

	/**
	 * Builds an instance from one enterprise entry object, or returns null for null input. The
	 * name is read from ent_name and then replaced by name when that key exists, so
	 * {"ent_name":"A","name":"B"} gives B. Integer flags are true only when exactly 1; missing
	 * keys become 0, false or "" through the opt readers.
	 */
	public static com.velvovik.cloud.data.EnterpriseData fromJson(JSONObject jo) {
		EnterpriseData data = null;
		if (jo == null) {
			data = null;
		} else {
			data = new EnterpriseData();
			data.setEntId(jo.optInt("ent_id"));
			data.setEntName(jo.optString("ent_name"));
			if (jo.has("name")) {
				data.setEntName(jo.optString("name"));
			}
			data.setAddDateline(jo.optInt("add_dateline"));
			data.setAddTime(jo.optString("addtime"));
			// Goes through the setters so propertyInfo and roleList are derived; an absent
			// property arrives as "" and leaves propertyInfo null, and an absent roles leaves
			// roleList null.
			data.setProperty(jo.optString("property"));

			data.setRoles(jo.optString("roles"));
			data.setEnableManageMember(jo.optInt("enable_manage_member") == 1);
			data.setEnableCreateOrg(jo.optInt("enable_create_org") == 1);
			data.setEnablePublishNotice(jo.optInt("enable_publish_notice") == 1);
			data.setEntAdmin(jo.optInt("ent_admin") == 1);
			data.setEntSuperAdmin(jo.optInt("ent_super_admin") == 1);
			data.setMemberName(jo.optString("member_name"));
			data.setMemberCount(jo.optInt("member_count"));

			data.setState(jo.optInt("state"));
			data.setProductId(jo.optInt("product_id"));
			data.setTrial(jo.optInt("trial"));
			data.setExpired(jo.optInt("is_expired"));
		}
		return data;
	}

	/**
	 * Compares entId, addDateline, addTime, entName, the raw property and roles strings, the five
	 * permission flags, memberName, memberCount, state, productId, trial and expired. orgCount,
	 * the storage sizes, memberCreates and the parsed lists play no part. Two strings match when
	 * both are null or they are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof EnterpriseData)) {
			return false;
		}

		EnterpriseData that = (EnterpriseData) o;

		if (entId != that.entId) {
			return false;
		}
		if (addDateline != that.addDateline) {
			return false;
		}
		return !(addTime != null ? !addTime.equals(that.addTime)
				: that.addTime != null)
				&& !(entName != null ? !entName.equals(that.entName)
						: that.entName != null)
				&& !(property != null ? !property.equals(that.property)
						: that.property != null)
				&& !(roles != null ? !roles.equals(that.roles)
						: that.roles != null)
				&& enableManageMember == that.enableManageMember
				&& enableCreateOrg == that.enableCreateOrg
				&& enablePublishNotice == that.enablePublishNotice
				&& entAdmin == that.entAdmin
				&& entSuperAdmin == that.entSuperAdmin
				&& !(memberName != null ? !memberName.equals(that.memberName)
						: that.memberName != null)
				&& memberCount == that.memberCount && state == that.state
				&& productId == that.productId && trial == that.trial
				&& expired == that.expired;
	}

	/**
	 * Mixes in a subset of the fields that equals compares, leaving out productId, trial and
	 * expired, so any two equal objects hash alike; each step multiplies the running total by 31
	 * before adding the next field.
	 */
	@Override
	public int hashCode() {
		int result = entId;
		result = 31 * result + (property != null ? property.hashCode() : 0);
		result = 31 * result + (addTime != null ? addTime.hashCode() : 0);
		result = 31 * result + addDateline;
		result = 31 * result + (entName != null ? entName.hashCode() : 0);
		result = 31 * result + (roles != null ? roles.hashCode() : 0);
		result = 31 * result + (enableManageMember ? 1 : 0);
		result = 31 * result + (enableCreateOrg ? 1 : 0);
		result = 31 * result + (enablePublishNotice ? 1 : 0);
		result = 31 * result + (entAdmin ? 1 : 0);
		result = 31 * result + ((entSuperAdmin) ? 1 : 0);
		result = 31 * result + (memberName != null ? memberName.hashCode() : 0);
		result = 31 * result + memberCount;
		result = 31 * result + state;
		return result;
	}

	// ===================================================================================================
	// Parcelable
	// ===================================================================================================

	public EnterpriseData(Parcel p) {
		// Reads fields in exactly the order writeToParcel writes them; a field added on one side
		// must go in at the same position on the other, or every later read is shifted. Fields
		// that are not written come back at their Java defaults.
		this.entId = p.readInt();
		this.entName = p.readString();
		this.roles = p.readString();
		this.memberCount = p.readInt();
		this.orgCount = p.readInt();
		this.usedSpace = p.readLong();
		this.memberCreates = p.readString();
		// Uses MemberRole's class loader so the list elements can be re-created on the reading
		// side.
		this.memberRoles = p.readArrayList(MemberRole.class.getClassLoader());
		// Each boolean travels as one byte, 1 for true and 0 for false.
		this.enableManageMember = p.readByte() != 0;
		this.enableCreateOrg = p.readByte() != 0;
		this.enablePublishNotice = p.readByte() != 0;
		this.entAdmin = p.readByte() != 0;
		this.entSuperAdmin = p.readByte() != 0;
        this.totalSpace = p.readLong();
        this.property = p.readString();
        this.state = p.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * This write order is the layout the Parcel constructor reads back; the two must change
	 * together.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(entId);
		out.writeString(entName);
		out.writeString(roles);
		out.writeInt(memberCount);
		out.writeInt(orgCount);
		out.writeLong(usedSpace);
		out.writeString(memberCreates);
		out.writeList(memberRoles);
		out.writeByte((byte) (enableManageMember ? 1 : 0));
		out.writeByte((byte) (enableCreateOrg ? 1 : 0));
		out.writeByte((byte) (enablePublishNotice ? 1 : 0));
		out.writeByte((byte) (entAdmin ? 1 : 0));
		out.writeByte((byte) (entSuperAdmin ? 1 : 0));
        out.writeLong(totalSpace);
        out.writeString(property);
        out.writeInt(state);
	}

	/**
	 * Parcelable needs this static creator so the platform can rebuild single instances and arrays
	 * from a Parcel.
	 */
	public static final Parcelable.Creator<EnterpriseData> CREATOR = new Parcelable.Creator<EnterpriseData>() {

		@Override
		public EnterpriseData[] newArray(int i) {
			return new EnterpriseData[i];
		}

		@Override
		public EnterpriseData createFromParcel(Parcel in) {
			return new EnterpriseData(in);
		}
	};

	/**
	 * Returns the same value as getEntName.
	 */
	public String getName() {
		return entName;
	}

	/**
	 * The usage page is for enterprise admins.
	 */
	public boolean canViewUsage() {
		// Either admin flag is enough. Both flags are set only by fromJson, the full constructor
		// or the Parcel constructor, so an instance built by fromBundle alone reports false.
		return entSuperAdmin || entAdmin;
	}
}
