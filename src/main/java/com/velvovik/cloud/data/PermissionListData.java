/*
 * Holds the permission list of either members or groups; the list is parsed from a response,
 * edited in place and serialized back to JSON for sending. Each kind of list has two entry points:
 * a response bundle that carries its own code, or a raw string treated as a 200 reply. Both pass
 * to one private parser. A member parse fills only members and a group parse only groups, and both
 * keep the raw response text in json. setMemberPermissions or setGroupPermissions update one
 * entry, then toMemberJson or toGroupJson build the outgoing payload.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.velvovik.library.data.BaseData;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PermissionListData extends BaseData implements
        Parcelable {
    private ArrayList<MemberData> members;
    /**
     * The raw response text from the last parse with code 200, kept as given.
     */
    private String json;
    private ArrayList<GroupData> groups;

    public ArrayList<GroupData> getGroups() {
        return groups;
    }

    public void setGroups(ArrayList<GroupData> groups) {
        this.groups = groups;
    }

    public static PermissionListData parseMemberResponse(Bundle response, int entId) {
        String responseStr = response
                .getString("response");
        int code = response.getInt("code");
        return parseMemberList(responseStr, code, entId);
    }

    /**
     * For text obtained without a bundle; the code is fixed at 200 so the list is always parsed.
     */
    public static PermissionListData parseMemberJson(String responseStr, int entId) {
        return parseMemberList(responseStr, 200, entId);
    }

    public static PermissionListData parseGroupResponse(Bundle response) {
        String responseStr = response
                .getString("response");
        int code = response.getInt("code");
        return parseGroupList(responseStr, code);
    }

    public static PermissionListData parseGroupJson(String responseStr) {
        return parseGroupList(responseStr, 200);
    }

    /**
     * Returns null when the text is not a JSON object, such as null or malformed input. On 200
     * each element becomes a GroupData through parsePermissionGroup, with its id, name and sorted
     * permissions, and a missing list gives an empty one. Any other code sets only the error code
     * and message.
     */
    private static PermissionListData parseGroupList(String responseStr, int code) {
        PermissionListData namedEntityList = null;
        JSONObject obj = null;
        try {
            obj = new JSONObject(responseStr);
        } catch (Exception e) {
        }
        if (obj != null) {
            namedEntityList = new PermissionListData();
            namedEntityList.setCode(code);
            if (code == 200) {

                JSONArray groupListArrays = obj
                        .optJSONArray("list");
                ArrayList<GroupData> groupList = new ArrayList<>();
                if (groupListArrays != null) {
                    JSONObject groupJson;
                    for (int i = 0; i < groupListArrays.length(); i++) {
                        groupJson = groupListArrays
                                .optJSONObject(i);

                        groupList.add(GroupData.parsePermissionGroup(groupJson));
                    }

                }
                namedEntityList.setGroups(groupList);
                namedEntityList.setJson(responseStr);
            } else {
                namedEntityList.setErrorCode(obj
                        .optInt("error_code"));
                namedEntityList.setErrorMsg(obj
                        .optString("error_msg"));
            }
        }
        return namedEntityList;
    }

    /**
     * Follows parseGroupList for members: each element goes through
     * MemberData.createPermissionData and is stamped with entId before it is added.
     */
    private static PermissionListData parseMemberList(String responseStr, int code, int entId) {
        PermissionListData namedEntityList = null;
        JSONObject obj = null;
        try {
            obj = new JSONObject(responseStr);
        } catch (Exception e) {
        }
        if (obj != null) {
            namedEntityList = new PermissionListData();
            namedEntityList.setCode(code);
            if (code == 200) {

                JSONArray memberListArrays = obj
                        .optJSONArray("list");
                ArrayList<MemberData> memberList = new ArrayList<>();
                if (memberListArrays != null) {
                    for (int i = 0; i < memberListArrays.length(); i++) {
                        MemberData json = MemberData.createPermissionData(memberListArrays.optJSONObject(i));
                        json.setEntId(entId);
                        memberList.add(json);
                    }

                }
                namedEntityList.setMembers(memberList);
                namedEntityList.setJson(responseStr);
            } else {
                namedEntityList.setErrorCode(obj
                        .optInt("error_code"));
                namedEntityList.setErrorMsg(obj
                        .optString("error_msg"));
            }
        }
        return namedEntityList;
    }

    /**
     * Replaces the permissions of the first member whose id matches and stops there. No match, or
     * a null member list, changes nothing.
     */
    public void setMemberPermissions(int id, ArrayList<String> permissions) {
        if (members == null) {
            return;
        }

        for (MemberData member : members) {
            MemberData preMember = member;
            if (preMember.getMemberId() == id) {
                member.setPermissions(permissions);
                return;
            }
        }
    }

    /**
     * Builds {"list": [...]} from each member's permission map and serializes it with Gson; the
     * entries keep the order of the members list.
     */
    public String toMemberJson() {
        HashMap<String, Object> map = new HashMap<>();
        ArrayList<HashMap<String, Object>> arrays = new ArrayList<>();
        for (MemberData member : members) {
            arrays.add(member.getPermissionHashMap());
        }
        map.put("list", arrays);
        return new com.google.gson.Gson().toJson(map);
    }

    /**
     * Works like setMemberPermissions for groups, matching on group id; GroupData.setPermissions
     * sorts the new list in place.
     */
    public void setGroupPermissions(int id, ArrayList<String> permissions) {
        if (groups == null) {
            return;
        }

        for (GroupData member : groups) {
            GroupData preMember = member;
            if (preMember.getId() == id) {
                member.setPermissions(permissions);
                return;
            }
        }
    }

    /**
     * Builds {"list": [...]} from GroupData.toMap, so each entry has group_id, group_name and
     * permissions.
     */
    public String toGroupJson() {
        HashMap<String, Object> map = new HashMap<>();
        ArrayList<HashMap<String, Object>> arrays = new ArrayList<>();
        for (GroupData member : groups) {
            arrays.add(member.toMap());
        }
        map.put("list", arrays);
        return new com.google.gson.Gson().toJson(map);
    }

    public ArrayList<MemberData> getMembers() {
        return members;
    }

    public void setMembers(ArrayList<MemberData> members) {
        this.members = members;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    /**
     * Reads members, groups and json in the order writeToParcel writes them. Only these three
     * fields travel; the code and error fields set through BaseData are not written here.
     */
    protected PermissionListData(Parcel in) {
        members = in.createTypedArrayList(MemberData.CREATOR);
        groups = in.createTypedArrayList(GroupData.CREATOR);
        json = in.readString();
    }

    public static final Creator<PermissionListData> CREATOR = new Creator<PermissionListData>() {
        @Override
        public PermissionListData createFromParcel(Parcel in) {
            return new PermissionListData(in);
        }

        @Override
        public PermissionListData[] newArray(int size) {
            return new PermissionListData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Group entries go through GroupData.writeToParcel, which leaves out each group's member
        // list.
        dest.writeTypedList(members);
        dest.writeTypedList(groups);
        dest.writeString(json);
    }

    public PermissionListData() {
        super();
    }
}
