/*
 * Holds one library mount as the server reports it: member, organization and enterprise ids,
 * storage sizes, role ids, and a permission object parsed from the property string. fromJson
 * builds an instance from one list entry and parses the permission once all fields are set.
 * fromBundle builds one from a bundle that carries an HTTP code and a JSON body, and fills only
 * the error fields when the code is not 200. equals and hashCode use the same set of ids, sizes
 * and text fields, and leave out the counts, role ids, owner and email.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;
import android.text.TextUtils;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.library.data.Avatar;
import com.velvovik.library.data.BaseData;
import com.velvovik.library.util.Logger;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MountInfo2 extends BaseData implements Avatar {
    private String memberEmail = "";
    /**
     * Stays -1 until set. fromBundle stores a MemberRole ordinal here for enterprise mounts, and
     * the raw member_type value otherwise.
     */
    private int memberType = -1;
    private int groupCount; //群成员
    private String storagePoint;

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    /**
     * The ordinals follow the declared order, 0 through 5, so EDITOR.ordinal() is 2. memberType is
     * compared against these ints.
     */
    public enum MemberRole {SUPER_MANAGER, MANAGER, EDITOR, BOOKER, VIEWER, PREVIEWER}

    public int getMemberCount() {
        return memberCount;
    }

    /**
     * Set to -1 by the parsers when the JSON has no member_count key.
     */
    private int memberCount; //团队成员数
    private String property;
    private boolean enabled;
    /**
     * Parsed form of property. It stays null until the full constructor, fromJson or setProperty
     * with zip true parses it.
     */
    private FilePermission mountProperty;

    public String getProperty() {
        return property;
    }

    /**
     * When zip is false, only the raw string changes, so property and mountProperty can disagree
     * until something reparses the string.
     */
    public void setProperty(String property,boolean zip) {
        this.property = property;
        if (zip) {
            this.mountProperty = FilePermission.fromJsonString(property);
        }
    }
    public boolean isEnabled() {
        return enabled;
    }

    public int getEntId() {
        return entId;
    }

    public void setEntId(int entId) {
        this.entId = entId;
    }

    @Override
    public Avatar.AvatarType getAvatarType() {
        return Avatar.AvatarType.LIBRARY;
    }

    @Override
    public String getAvatarUrl() {
        return getOrgLogoUrl();
    }

    public String getStoragePoint() {
        return storagePoint;
    }

    public void setStoragePoint(String storagePoint) {
        this.storagePoint = storagePoint;
    }

    public void setMemberEmail(String memberEmail) {
        this.memberEmail = memberEmail;
    }

    public int getMemberType() {
        return memberType;
    }

    public void setMemberType(int memberType) {
        this.memberType = memberType;
    }

    public String getOrgLogoUrl() {
        return orgLogoUrl;
    }

    public void setOrgLogoUrl(String orgLogoUrl) {
        this.orgLogoUrl = orgLogoUrl;
    }

    private int mountId;
    private String memberName;
    private int orgId;
    private int role;
    private int entId;
    private String orgName;
    /**
     * All four size fields become -2 when the parsers find their keys missing. Otherwise they keep
     * the long default of 0.
     */
    private long sizeUse;
    private long sizeTotal;
    private long sizeOrgUse;
    private long sizeOrgTotal;
    private String orgLogoUrl;
    private String orgDescription;
    private int orgType;
    private long addDateline;
    private int ownerMemberId;
    /**
     * Starts empty and is replaced as a whole by setRoleIds, never edited in place.
     */
    private ArrayList<Integer> roles = new ArrayList<>();

    private boolean hidden;
    private String roleIds;
    public MountInfo2() {
    }

    /**
     * Unlike fromJson, this parses the permission right away. role, roleIds and memberEmail keep
     * their defaults.
     */
    public MountInfo2(int mountId, String memberName, int orgId, int entId, String orgName, long sizeUse, long sizeTotal, long sizeOrgUse, long sizeOrgTotal, String orgLogoUrl, String orgDescription, int memberType, String property, int orgType, long addDateline, int memberCount, int ownerMemberId, int groupCount, String storagePoint) {
        this.mountId = mountId;
        this.memberName = memberName;
        this.orgId = orgId;
        this.entId = entId;
        this.orgName = orgName;
        this.sizeUse = sizeUse;
        this.sizeTotal = sizeTotal;
        this.sizeOrgUse = sizeOrgUse;
        this.sizeOrgTotal = sizeOrgTotal;
        this.orgDescription = orgDescription;
        this.orgLogoUrl = orgLogoUrl;
        this.memberType = memberType;
        this.property = property;
        this.mountProperty = FilePermission.fromJsonString(property);
        this.orgType = orgType;
        this.addDateline = addDateline;
        this.memberCount = memberCount;
        this.ownerMemberId = ownerMemberId;
        this.groupCount = groupCount;
        this.storagePoint = storagePoint;
    }

    public ArrayList<Integer> getRoles() {
        return roles;
    }

    public String getRoleIds() {
        return roleIds;
    }

    /**
     * Parses a JSON array text into role ints. For example, "[3,5]" gives roles [3, 5], and
     * non-numeric items become 0 through optInt.
     */
    public void setRoleIds(String roleIds) {
        try {
            JSONArray jsonArray = new JSONArray(roleIds);
            ArrayList<Integer> temp = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                temp.add(jsonArray.optInt(i));
            }
            // The list is swapped only after the whole loop succeeds. On bad input such as an
            // empty string, the exception is logged and the previous list stays.
            roles = temp;
        }catch (Exception e){
            Logger.error("CompareMount", ("setRoleString json parse exception" + roleIds));
        }
        // The raw string is stored even when parsing failed, so getRoleIds and getRoles can
        // disagree.
        this.roleIds = roleIds;
    }

    public long getAddDateline() {
        return addDateline;
    }

    public void setAddDateline(long addDateline) {
        this.addDateline = addDateline;
    }

    public int getOrgType() {
        return orgType;
    }

    public void setOrgType(int orgType) {
        this.orgType = orgType;
    }

    public long getSizeOrgTotal() {
        return sizeOrgTotal;
    }

    public void setSizeOrgTotal(long mCountOrgTotal) {
        this.sizeOrgTotal = mCountOrgTotal;
    }

    public int getMountId() {
        return mountId;
    }

    public void setMountId(int mountId) {
        this.mountId = mountId;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public int getOrgId() {
        return orgId;
    }

    public void setOrgId(int orgId) {
        this.orgId = orgId;
    }

    public String getOrgName() {
        // org type 20 is the personal library
        if (orgType == 20) {
            // Overwrites the stored field. After the first call, getName and equals also see the
            // localized name.
            orgName = GKApplication.getInstance().getString(R.string.yk_library_name_personal_library);
        }
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public long getSizeUse() {
        return sizeUse;
    }

    public void setSizeUse(long sizeUse) {
        this.sizeUse = sizeUse;
    }

    public long getSizeTotal() {
        return sizeTotal;
    }

    public void setSizeTotal(long sizeTotal) {
        this.sizeTotal = sizeTotal;
    }

    public long getSizeOrgUse() {
        return sizeOrgUse;
    }

    public void setSizeOrgUse(long sizeOrgUse) {
        this.sizeOrgUse = sizeOrgUse;
    }

    public int getOwnerMemberId() {
        return ownerMemberId;
    }

    public void setOwnerMemberId(int ownerMemberId) {
        this.ownerMemberId = ownerMemberId;
    }

    public int getGroupCount() {
        return groupCount;
    }

    public void setGroupCount(int groupCount) {
        this.groupCount = groupCount;
    }

    /**
     * Returns null for null input. Missing keys fall back to the optX defaults: 0 for ints, an
     * empty string for strings, -2 for sizes and -1 for the member count.
     */
    public static MountInfo2 fromJson(JSONObject jsonObject) {
        if (jsonObject == null) return null;
        MountInfo2 mountInfo = new MountInfo2();

        mountInfo.setMountId(jsonObject.optInt("mount_id"));
        mountInfo.setMemberName(jsonObject.optString("member_name"));
        mountInfo.setMemberEmail(jsonObject.optString("member_email"));
        // The role field is filled from the member_id key, and getRoleId returns that value.
        mountInfo.setRole(jsonObject.optInt("member_id"));
        mountInfo.setMemberType(jsonObject.optInt("member_type"));
        mountInfo.setOrgId(jsonObject.optInt("org_id"));
        mountInfo.setEntId(jsonObject.optInt("ent_id"));
        mountInfo.setOrgName(jsonObject.optString("org_name"));
        mountInfo.setSizeOrgUse(jsonObject.optLong("size_org_use", -2));
        mountInfo.setSizeOrgTotal(jsonObject.optLong("size_org_total", -2));
        mountInfo.setOrgLogoUrl(jsonObject.optString("org_logo_url"));
        mountInfo.setSizeUse(jsonObject.optLong("size_use", -2));
        mountInfo.setSizeTotal(jsonObject.optLong("size_total", -2));
        mountInfo.setOrgDescription(jsonObject.optString("org_description"));
        mountInfo.setMemberCount(jsonObject.optInt("member_count", -1));
        mountInfo.setProperty(jsonObject.optString("property"),false);
        mountInfo.setOrgType(jsonObject.optInt("org_type"));
        mountInfo.setAddDateline(jsonObject.optLong("add_dateline"));
        mountInfo.setOwnerMemberId(jsonObject.optInt("owner_member_id"));
        mountInfo.setGroupCount(jsonObject.optInt("group_count"));
        mountInfo.setRoleIds(jsonObject.optString("role_ids"));
        mountInfo.setStoragePoint(jsonObject.optString("storage_point"));
        mountInfo.mountProperty = FilePermission.fromJsonString(mountInfo.getProperty());

        return mountInfo;
    }
    /**
     * Returns null when the response entry is missing or is not a JSON object. The exception from
     * the JSONObject constructor is swallowed.
     */
    public static MountInfo2 fromBundle(Bundle bundle) {

        MountInfo2 response = null;
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {
        }

        if (jsonObject != null) {
            response = new MountInfo2();
            int code = bundle.getInt("code");
            response.setCode(code);

            if (code == HttpURLConnection.HTTP_OK) {
                response.setMountId(jsonObject.optInt("mount_id"));
                response.setMemberName(jsonObject.optString("member_name"));
                response.setMemberEmail(jsonObject.optString("member_email"));
                response.setRole(jsonObject.optInt("member_id"));
                response.setOrgId(jsonObject.optInt("org_id"));
                response.setEntId(jsonObject.optInt("ent_id"));
                response.setOrgName(jsonObject.optString("org_name"));
                response.setOrgLogoUrl(jsonObject.optString("org_logo_url"));
                response.setSizeUse(jsonObject.optLong("size_use", -2));
                response.setSizeTotal(jsonObject.optLong("size_total", -2));

                // For an enterprise mount, the org sizes mirror the personal ones. For example,
                // ent_id 7 with size_use 100 gives sizeOrgUse 100. With ent_id 0, the org sizes
                // stay 0.
                if (response.getEntId() > 0) {
                    response.setSizeOrgUse(response.getSizeUse());
                    response.setSizeOrgTotal(response.getSizeTotal());
                }

                // Enterprise mounts are forced to EDITOR, which is 2, no matter what member_type
                // says.
                response.setMemberType(response.getEntId() > 0 ? MemberRole.EDITOR.ordinal() : jsonObject.optInt("member_type"));
                response.setOrgDescription(jsonObject.optString("org_description"));
                response.setMemberCount(jsonObject.optInt("member_count", -1));

                response.setOrgType(jsonObject.optInt("org_type"));
                response.setAddDateline(jsonObject.optLong("add_dateline"));
                // Passes false and never parses afterward, so getMountProperty, getPermission and
                // getPropertyData return null for objects built here.
                response.setProperty(jsonObject.optString("property"),false);
                response.setGroupCount(jsonObject.optInt("group_count"));
                response.setRoleIds(jsonObject.optString("role_ids"));
                response.setStoragePoint(jsonObject.optString("storage_point"));
            } else {
                // On a non-200 code, only the code and error fields are set, and every mount field
                // keeps its default.
                response.setErrorCode(jsonObject.optInt("error_code"));
                response.setErrorMsg(jsonObject.optString("error_msg"));
            }
        }

        return response;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public String getOrgDescription() {
        return orgDescription;
    }

    public void setOrgDescription(String orgDescription) {
        this.orgDescription = orgDescription;
    }

    public FilePermission getMountProperty() {
        return mountProperty;
    }

    /**
     * Compares the same fields that hashCode mixes in. Counts, roles, owner and email do not
     * affect equality.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MountInfo2 that = (MountInfo2) o;

        if (mountId != that.mountId) return false;
        if (addDateline != that.addDateline) return false;
        if (entId != that.entId) return false;
        if (orgId != that.orgId) return false;
        if (sizeOrgTotal != that.sizeOrgTotal) return false;
        if (orgType != that.orgType) return false;
        if (sizeOrgUse != that.sizeOrgUse) return false;
        if (sizeTotal != that.sizeTotal) return false;
        if (memberType != that.memberType) return false;
        if (sizeUse != that.sizeUse) return false;
        if (mountProperty != null ? !mountProperty.equals(that.mountProperty) : that.mountProperty != null)
            return false;
        if (memberName != null ? !memberName.equals(that.memberName) : that.memberName != null)
            return false;
        if (orgDescription != null ? !orgDescription.equals(that.orgDescription) : !TextUtils.isEmpty(that.orgDescription))
            return false;
        if (orgLogoUrl != null ? !orgLogoUrl.equals(that.orgLogoUrl) : !TextUtils.isEmpty(that.orgLogoUrl))
            return false;
        if (orgName != null ? !orgName.equals(that.orgName) : that.orgName != null) return false;
        if (property != null ? !property.equals(that.property) : that.property != null)
            return false;
        return storagePoint != null ? storagePoint.equals(that.storagePoint) : that.storagePoint == null;

    }

    @Override
    public int hashCode() {
        // Combines the fields with the usual multiply-by-31 chain. Each long is folded into an int
        // by XOR-ing its high and low halves. For example, sizeUse 4294967301 gives 5 ^ 1 = 4.
        int result = mountId;
        result = 31 * result + (memberName != null ? memberName.hashCode() : 0);
        result = 31 * result + memberType;
        result = 31 * result + orgId;
        result = 31 * result + entId;
        result = 31 * result + (int) (sizeUse ^ (sizeUse >>> 32));
        result = 31 * result + (int) (sizeTotal ^ (sizeTotal >>> 32));
        result = 31 * result + (orgName != null ? orgName.hashCode() : 0);
        result = 31 * result + (int) (sizeOrgUse ^ (sizeOrgUse >>> 32));
        result = 31 * result + (int) (sizeOrgTotal ^ (sizeOrgTotal >>> 32));
        result = 31 * result + (orgLogoUrl != null ? orgLogoUrl.hashCode() : 0);
        result = 31 * result + (orgDescription != null ? orgDescription.hashCode() : 0);
        result = 31 * result + (property != null ? property.hashCode() : 0);
        result = 31 * result + (int) (addDateline ^ (addDateline >>> 32));
        result = 31 * result + orgType;
        result = 31 * result + (mountProperty != null ? mountProperty.hashCode() : 0);
        result = 31 * result + (storagePoint != null ? storagePoint.hashCode() : 0);
        return result;
    }

    /**
     * Returns the raw field without the personal-library substitution, unless getOrgName has
     * already run.
     */
    public String getName() {
        return orgName;
    }

    public int getType() {
        return orgType;
    }

    /**
     * The enterprise the library belongs to; 0 for a personal library.
     */
    public int getGroupId() {
        return entId;
    }

    /**
     * Returns the same object as getMountProperty and getPropertyData.
     */
    public FilePermission getPermission() {
        return mountProperty;
    }

    public FilePermission getPropertyData() {
        return mountProperty;
    }

    public int getRoleId() {
        return role;
    }
}
