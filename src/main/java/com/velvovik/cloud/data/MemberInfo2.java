/*
 * Holds one member record parsed from a JSON object, and converts lists of these records into
 * MemberData. fromJson maps snake_case keys onto setters, so missing keys become 0 or "". The
 * role_ids value, a JSON array held in a string, is parsed into roleArr only when the key is
 * present. toMemberDataList copies a subset of fields into new MemberData objects; orgId,
 * memberFilter, roleId, addtime and the raw role-id string are not carried over.
 */
package com.velvovik.cloud.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberInfo2 {

    private int orgId;
    private int mountId;
    private int memberId;
    private int entId;
    private int memberType;
    private String memberFilter;

    private int roleId;
    private int state;
    private long addtime;//添加时间
    private String memberLetter;//成员头字母
    private String name;
    private String email;
    /**
     * Starts as an empty list, and setRoleIds only ever assigns a new list, so getRoleArr never
     * returns null.
     */
    private ArrayList<Integer> roleArr = new ArrayList<Integer>();

    /**
     * Raw role_ids string as last passed to setRoleIds, stored even when it failed to parse.
     */
    private String roleIdsJson;

    public void setOrgId(int orgId) {
        this.orgId = orgId;
    }

    public int getMountId() {
        return mountId;
    }

    public void setMountId(int mountId) {
        this.mountId = mountId;
    }

    public int getMemberId() {
        return memberId;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    public int getEntId() {
        return entId;
    }

    public void setEntId(int entId) {
        this.entId = entId;
    }

    public int getMemberType() {
        return memberType;
    }

    public void setMemberType(int memberType) {
        this.memberType = memberType;
    }

    public void setMemberFilter(String memberFilter) {
        this.memberFilter = memberFilter;
    }

    public int getRoleId() {
        return roleId;
    }

    public void setRoleId(int roleId) {
        this.roleId = roleId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setAddtime(long addtime) {
        this.addtime = addtime;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMemberLetter() {
        return memberLetter;
    }

    public void setMemberLetter(String memberLetter) {
        this.memberLetter = memberLetter;
    }

    public ArrayList<Integer> getRoleArr() {
        return roleArr;
    }

    /**
     * Parses a JSON array string such as "[3,7]" into [3, 7]; entries that are not numbers become
     * 0 through optInt. If the string is not a JSON array, the exception is printed and roleArr
     * keeps its previous contents.
     */
    public void setRoleIds(String roleIds) {
        try {
            JSONArray array = new JSONArray(roleIds);
            ArrayList<Integer> list = new ArrayList<Integer>();
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optInt(i));
            }
            this.roleArr = list;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.roleIdsJson = roleIds;
    }

    public static MemberInfo2 fromJson(JSONObject json) {
        // Null input yields null rather than an empty record.
        if (json == null) return null;

        MemberInfo2 memberInfo = null;

        memberInfo = new MemberInfo2 ();
        memberInfo.setOrgId(json.optInt("org_id"));
        memberInfo.setMountId(json.optInt("mount_id"));
        memberInfo.setEntId(json.optInt("ent_id"));
        memberInfo.setMemberId(json.optInt("member_id"));
        memberInfo.setMemberFilter(json.optString("member_filter"));
        memberInfo.setMemberType(json.optInt("member_type"));
        memberInfo.setRoleId(json.optInt("role_id"));
        memberInfo.setState(json.optInt("state"));
        memberInfo.setAddtime(json.optLong("addtime"));
        memberInfo.setMemberLetter(json.optString("member_letter"));
        memberInfo.setName(json.optString("member_name"));
        memberInfo.setEmail(json.optString("member_email"));
        // The has() check means a missing key leaves the default empty roleArr instead of trying
        // to parse "".
        if (json.has("role_ids")) {
            memberInfo.setRoleIds(json.optString("role_ids"));
        }

        return memberInfo;

    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Builds a new list in input order, one MemberData per element; the role list is handed over
     * through setRoleArr.
     */
    public static ArrayList<MemberData> toMemberDataList(ArrayList<MemberInfo2> list) {
        ArrayList<MemberData> arr = new ArrayList<MemberData> ();

        for (MemberInfo2 item : list) {
            MemberData memberData = new MemberData();
            memberData.setEntId(item.getEntId());
            memberData.setMountId(item.getMountId());
            memberData.setMemberId(item.getMemberId());
            memberData.setMemberLetter(item.getMemberLetter());
            memberData.setMemberType(item.getMemberType());
            memberData.setName(item.getName());
            memberData.setState(item.getState());
            memberData.setEmail(item.getEmail());
            memberData.setRoleArr(item.getRoleArr());
            arr.add(memberData);
        }

        return arr;
    }

}
