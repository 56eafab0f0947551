/*
 * Member record filled from server JSON, passed between Android components as a Parcelable, and
 * used as an avatar source. create(Bundle) reads a single-member response, including permission
 * flags and error fields. create(JSONObject) reads list entries that carry mount, org and group
 * ids. createPermissionData reads id, name, email and a permission array, which setPermissions
 * sorts. Role ids gathered by addRole feed isEntOrg, which checks them against the enterprise's
 * roles from MountDataBaseManager, and isOrgCreate, which looks for -1.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.library.data.Avatar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberData extends AbstractMember implements Parcelable {

    /**
     * These keys are shared by the JSON factories and getPermissionHashMap, so renaming one
     * changes both what is parsed and what the map exposes.
     */
    public static final String KEY_MEMBER_NAME = "member_name";
    public static final String KEY_MEMBER_ID = "member_id";
    public static final String KEY_MEMBER_LETTER = "member_letter";
    public static final String KEY_GROUP_ID = "group_id";
    public static final String KEY_MOUNT_ID = "mount_id";
    public static final String KEY_ORG_ID = "org_id";
    public static final String KEY_MEMBER_EMAIL = "member_email";
    public static final String KEY_MEMBER_TITTLE = "member_title";
    public static final String KEY_MEMBER_STATE = "state";
    public static final String KEY_MEMBER_PHONE = "member_phone";
    public static final String KEY_ENT_ID = "ent_id";
    public static final String KEY_OUT_ID = "out_id";
    public static final String KEY_IS_MEMBER = "is_member";
    public static final String KEY_IS_EXIST = "is_exist";

    /**
     * Keys read only by create(Bundle) and createPermissionData; the list-entry factory ignores
     * them.
     */
    public static final String KEY_PERMISSIONS = "permissions";
    public static final String KEY_USER_EMAIL = "email";
    public static final String KEY_USER_PHONE = "phone";
    public static final String KEY_ENABLE_CREATE_ORG = "enable_create_org";
    public static final String KEY_ENABLE_PUBLISH_NOTICE = "enable_publish_notice";
    public static final String KEY_ENABLE_MANAGE_MEMBER = "enable_manage_member";


    //state字段的值
    public static final int MEMBER_STATE_ENABLE = 1;
    /**
     * create stores state through optInt, so a response with no state key gives 0, which is
     * MEMBER_STATE_DISABLE.
     */
    public static final int MEMBER_STATE_DISABLE = 0;
    public static final int MEMBER_STATE_INACTIVATED = 2;

    /**
     * Starts as "" rather than null; equals treats a null field on this side as matching an empty
     * one.
     */
    private String email = "";
    private String phone;
    private int memberId;
    private int mountId;
    private int orgId;
    private String memberTitle;
    private boolean selected;
    private int memberType;
    private int state;
    private int entId;
    /**
     * Holds role ids added through addRole, with no duplicates when filled that way; isOrgCreate
     * treats -1 in this list as a marker.
     */
    private ArrayList<Integer> roleArr = new ArrayList<>();
    private ArrayList<String> permissions;
    private ArrayList<String> permissionString;

    /**
     * Empty by default, so getLogUrl builds the URL on first use.
     */
    private String logUrl = "";
    private String outId;
    private int groupId;
    private boolean checked;
    /**
     * Filled only by addSearchEntId, which skips ids already present.
     */
    private ArrayList<Integer> entIdsForSearch = new ArrayList<>();
    private boolean isEntMember;
    private boolean isExist;
    private int libraryRoleId;
    private String userEmail = "";
    private String userPhone = "";
    private boolean enableCreateOrg;
    private boolean enablePublishNotice;
    private boolean enableManageMember;

    public MemberData() {
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them; any mismatch shifts every
     * later value. userEmail, userPhone, the three enable flags and entIdsForSearch are not in the
     * parcel and come back at their field defaults.
     */
    protected MemberData(Parcel in) {
        name = in.readString();
        memberId = in.readInt();
        mountId = in.readInt();
        orgId = in.readInt();
        email = in.readString();
        phone = in.readString();
        memberLetter = in.readString();
        memberTitle = in.readString();
        groupId = in.readInt();
        logUrl = in.readString();
        // Booleans travel as one byte, 1 or 0, and any non-zero byte reads back as true.
        selected = in.readByte() != 0;
        memberType = in.readInt();
        state = in.readInt();
        entId = in.readInt();
        outId = in.readString();
        // readArrayList fills a new list from the parcel, so the restored instance does not share
        // its lists with the sender.
        roleArr = in.readArrayList(ArrayList.class.getClassLoader());
        permissions = in.readArrayList(ArrayList.class.getClassLoader());
        permissionString = in.readArrayList(ArrayList.class.getClassLoader());
        checked = in.readByte() != 0;
        isEntMember = in.readByte() != 0;
        isExist = in.readByte() != 0;
        libraryRoleId = in.readInt();
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    public int getLibraryRoleId() {
        return libraryRoleId;
    }

    public void setLibraryRoleId(int libraryRoleId) {
        this.libraryRoleId = libraryRoleId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    @Override
    public int getEntId() {
        return entId;
    }

    public void setEntId(int entId) {
        this.entId = entId;
    }

    /**
     * contains compares the boxed id by value. A repeated id is therefore ignored, so adding 5
     * twice leaves one 5. setRoleArr replaces the list without this check.
     */
    public void addRole(int orgId) {
        if (!roleArr.contains(orgId)) {
            roleArr.add(orgId);
        }
    }

    /**
     * Goes through addRole one id at a time, so duplicates within list and against existing roles
     * are dropped; list must not be null.
     */
    public void addRoles(ArrayList<Integer> list) {
        for (int role : list) {
            addRole(role);
        }
    }

    /**
     * Same rule as addRole: an id already in entIdsForSearch is not added again.
     */
    public void addSearchEntId(int entId) {
        if (!entIdsForSearch.contains(entId)) {
            entIdsForSearch.add(entId);
        }
    }

    public ArrayList<Integer> getEntIdsForSearch() {
        return entIdsForSearch;
    }

    public ArrayList<Integer> getRoleArr() {
        return roleArr;
    }

    public void setRoleArr(ArrayList<Integer> roleArr) {
        this.roleArr = roleArr;
    }

    public int getMemberType() {
        return memberType;
    }

    public void setMemberType(int memberType) {
        this.memberType = memberType;
    }

    public int getMountId() {
        return mountId;
    }

    public void setMountId(int mountId) {
        this.mountId = mountId;
    }

    public int getOrgId() {
        return orgId;
    }

    public void setOrgId(int orgId) {
        this.orgId = orgId;
    }

    public String getMemberTitle() {
        return memberTitle;
    }

    public void setMemberTitle(String memberTitle) {
        this.memberTitle = memberTitle;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * When logUrl is empty, it is formatted from AppSettings.syncDir with memberId, entId and 128
     * and then kept. Changing memberId or entId later does not change it. Because logUrl takes
     * part in equals and hashCode, the first call can change how this instance compares.
     */
    public String getLogUrl() {
        if (TextUtils.isEmpty(logUrl))
            logUrl = String.format(AppSettings.syncDir, memberId, entId, 128);

        return logUrl;
    }

    public void setLogUrl(String logUrl) {
        this.logUrl = logUrl;
    }

    public ArrayList<String> getPermissions() {
        return permissions;
    }

    /**
     * Sorts the caller's list in place with LevelComparator before keeping the same list object;
     * null is stored unchanged.
     */
    public void setPermissions(ArrayList<String> permission) {
        if (permission != null) {
            Collections.sort(permission, new LevelComparator());
        }

        this.permissions = permission;
    }

    public boolean isExist() {
        return isExist;
    }

    public void setExist(boolean exist) {
        isExist = exist;
    }

    public boolean isEntMember() {
        return isEntMember;
    }

    public void setEntMember(boolean entMember) {
        isEntMember = entMember;
    }

    /**
     * Parse errors are swallowed and give null. On 200 the permission flags are ints compared with
     * 1, so a missing key (optInt gives 0) or any value other than 1 means false. Missing string
     * keys become "". Other codes keep only error_code and error_msg, leaving member fields at
     * their defaults.
     */
    public static MemberData create(Bundle bundle) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {
        }

        if (jsonObject == null)
            return null;

        MemberData memberData = new MemberData();

        int code = bundle.getInt("code");
        memberData.setCode(code);

        if (code == 200) {
            memberData.setName(jsonObject.optString(KEY_MEMBER_NAME));
            memberData.setMemberId(jsonObject.optInt(KEY_MEMBER_ID));
            memberData.setMemberTitle(jsonObject.optString(KEY_MEMBER_TITTLE));
            memberData.setMemberLetter(jsonObject.optString(KEY_MEMBER_LETTER));
            memberData.setEmail(jsonObject.optString(KEY_MEMBER_EMAIL));
            memberData.setPhone(jsonObject.optString(KEY_MEMBER_PHONE));
            memberData.setState(jsonObject.optInt(KEY_MEMBER_STATE));
            memberData.setEntId(jsonObject.optInt(KEY_ENT_ID));
            memberData.setOutId(jsonObject.optString(KEY_OUT_ID));
            memberData.setEnableCreateOrg(jsonObject.optInt(KEY_ENABLE_CREATE_ORG) == 1);
            memberData.setEnablePublishNotice(jsonObject.optInt(KEY_ENABLE_PUBLISH_NOTICE) == 1);
            memberData.setEnableManageMember(jsonObject.optInt(KEY_ENABLE_MANAGE_MEMBER) == 1);
            memberData.setEntMember(jsonObject.optInt(KEY_IS_MEMBER) == 1);
            memberData.setExist(jsonObject.optInt(KEY_IS_EXIST) == 1);
            memberData.setUserPhone(jsonObject.optString(KEY_USER_PHONE));
            memberData.setUserEmail(jsonObject.optString(KEY_USER_EMAIL));
        } else {
            memberData.setErrorCode(jsonObject.optInt("error_code"));
            memberData.setErrorMsg(jsonObject.optString("error_msg"));
        }

        return memberData;
    }

    /**
     * Reads one list entry. It does not set a response code, permission flags, user email or user
     * phone; null input gives null.
     */
    public static MemberData create(JSONObject json) {
        if (json == null) return null;
        MemberData data = new MemberData();
        data.setName(json.optString(MemberData.KEY_MEMBER_NAME));
        data.setMemberId(json.optInt(MemberData.KEY_MEMBER_ID));
        data.setPhone(json.optString(MemberData.KEY_MEMBER_PHONE));
        data.setEmail(json.optString(MemberData.KEY_MEMBER_EMAIL));
        data.setMemberLetter(json.optString(MemberData.KEY_MEMBER_LETTER));
        data.setMountId(json.optInt(MemberData.KEY_MOUNT_ID));
        data.setOrgId(json.optInt(MemberData.KEY_ORG_ID));
        data.setGroupId(json.optInt(MemberData.KEY_GROUP_ID));
        data.setMemberTitle(json.optString(MemberData.KEY_MEMBER_TITTLE));
        data.setState(json.optInt(MemberData.KEY_MEMBER_STATE));
        data.setEntId(json.optInt(MemberData.KEY_ENT_ID));
        data.setOutId(json.optString(MemberData.KEY_OUT_ID));
        return data;
    }

    /**
     * Reads only id, name, email and the permissions array. Each entry is copied with optString,
     * then passed through setPermissions so the stored list ends up sorted.
     */
    public static MemberData createPermissionData(JSONObject json) {
        if (json == null) return null;
        MemberData data = new MemberData();
        data.setMemberId(json.optInt(MemberData.KEY_MEMBER_ID));
        data.setName(json.optString(MemberData.KEY_MEMBER_NAME));
        data.setEmail(json.optString(MemberData.KEY_MEMBER_EMAIL));

        JSONArray permissions = json.optJSONArray(MemberData.KEY_PERMISSIONS);

        ArrayList<String> permissionsArray = new ArrayList<String>();
        for (int i = 0; i < permissions.length(); i++) {
            permissionsArray.add(permissions.optString(i));
        }
        data.setPermissions(permissionsArray);
        return data;
    }

    /**
     * Uses the same key names that createPermissionData reads. The permissions value is the stored
     * list itself, so changes to it show through the map.
     */
    public HashMap<String, Object> getPermissionHashMap() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put(KEY_MEMBER_ID, memberId);
        map.put(KEY_MEMBER_NAME, name);
        map.put(KEY_MEMBER_EMAIL, email);
        map.put(KEY_PERMISSIONS, permissions);
        return map;
    }

    @Override
    public int getMemberId() {
        return memberId;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    @Override
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Equality uses memberId, email, memberLetter, logUrl and name only; other fields such as
     * state or roles do not matter.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MemberData that = (MemberData) o;

        if (memberId != that.memberId) return false;
        // A null field here matches either a null or an empty field on the other object.
        if (email != null ? !email.equals(that.email) : !TextUtils.isEmpty(that.email)) return false;
        if (memberLetter != null ? !memberLetter.equals(that.memberLetter) : !TextUtils.isEmpty(that.memberLetter))
            return false;
        if (logUrl != null ? !logUrl.equals(that.logUrl) : !TextUtils.isEmpty(that.logUrl))
            return false;
        return name != null ? name.equals(that.name) : TextUtils.isEmpty(that.name);

    }

    /**
     * Hashes the same five fields equals compares. A null field contributes 0, and "".hashCode()
     * is also 0, so null and "" hash alike, in line with equals letting them match.
     */
    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (logUrl != null ? logUrl.hashCode() : 0);
        // memberId is added as is, so two members differing only by id differ in the hash by 31 *
        // 31 times the id difference, before int overflow wraps it.
        result = 31 * result + memberId;
        result = 31 * result + (memberLetter != null ? memberLetter.hashCode() : 0);
        result = 31 * result + (email != null ? email.hashCode() : 0);
        return result;
    }

    @Override
    public Avatar.AvatarType getAvatarType() {
        return Avatar.AvatarType.MEMBER;
    }

    @Override
    public String getAvatarUrl() {
        return getLogUrl();
    }

    public String getOutId() {
        return outId;
    }

    public void setOutId(String outId) {
        this.outId = outId;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    /**
     * The enterprise is looked up once by entId. The result is true only if some role id in
     * roleArr matches a role of that enterprise whose property data allows managing orgs. With no
     * enterprise found, or an empty roleArr, the loops find nothing and the method returns false.
     */
    public boolean isEntOrg() {
        EnterpriseData enterpriseData = MountDataBaseManager.getInstance().getEnt(entId);
        for (int role : roleArr) {
            if (enterpriseData == null) continue;
            ArrayList<EntRoleData> entRoleDataList = enterpriseData.getRoleList();
            for (EntRoleData entRoleData : entRoleDataList) {
                if (entRoleData.getId() == role && entRoleData.getPropertyData().canManageOrg())
                    return true;
            }
        }

        return false;
    }

    /**
     * True as soon as any role id is -1; an empty roleArr gives false.
     */
    public boolean isOrgCreate() {
        for (int role : roleArr) {
            if (role == -1)
                return true;
        }

        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order is the wire format the Parcel constructor reads back, so fields must be
     * added or removed in both places at the same position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(memberId);
        dest.writeInt(mountId);
        dest.writeInt(orgId);
        dest.writeString(email);
        dest.writeString(phone);
        dest.writeString(memberLetter);
        dest.writeString(memberTitle);
        dest.writeInt(groupId);
        dest.writeString(logUrl);
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeInt(memberType);
        dest.writeInt(state);
        dest.writeInt(entId);
        dest.writeString(outId);
        dest.writeList(roleArr);
        dest.writeList(permissions);
        dest.writeList(permissionString);
        dest.writeByte((byte) (checked ? 1 : 0));
        dest.writeByte((byte) (isEntMember ? 1 : 0));
        dest.writeByte((byte) (isExist ? 1 : 0));
        dest.writeInt(libraryRoleId);
    }

    /**
     * Lets Android rebuild instances and arrays of them from a Parcel, both through the Parcel
     * constructor.
     */
    public static final Creator<MemberData> CREATOR = new Creator<MemberData>() {
        @Override
        public MemberData createFromParcel(Parcel in) {
            return new MemberData(in);
        }

        @Override
        public MemberData[] newArray(int size) {
            return new MemberData[size];
        }
    };

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isEnableManageMember() {
        return enableManageMember;
    }

    public void setEnableManageMember(boolean enableManageMember) {
        this.enableManageMember = enableManageMember;
    }

    public boolean isEnablePublishNotice() {
        return enablePublishNotice;
    }

    public void setEnablePublishNotice(boolean enablePublishNotice) {
        this.enablePublishNotice = enablePublishNotice;
    }

    public boolean isEnableCreateOrg() {
        return enableCreateOrg;
    }

    public void setEnableCreateOrg(boolean enableCreateOrg) {
        this.enableCreateOrg = enableCreateOrg;
    }

    /**
     * The members of a dialog as member rows; a member of a dialog counts as enabled.
     */
    public static ArrayList<MemberData> fromDialogMembers(ArrayList<DialogMember> members) {
        // A null input gives an empty list, not null. Only id, name, enterprise id and avatar URL
        // are copied from each DialogMember. An empty avatar URL is rebuilt later by getLogUrl
        // from the copied id and enterprise id.
        ArrayList<MemberData> list = new ArrayList<>();
        if (members != null) {
            for (DialogMember member : members) {
                MemberData data = new MemberData();
                data.setMemberId(member.getMemberId());
                data.setName(member.getName());
                data.setEntId(member.getEntId());
                data.setLogUrl(member.getLogUrl());
                data.setState(MEMBER_STATE_ENABLE);
                list.add(data);
            }
        }
        return list;
    }
}
