/*
 * Models an organization group parsed from several JSON shapes, with Parcel support for passing
 * between Android components and checkable and selected state for list screens. Setting the group
 * code or the path also derives the numeric id list and the path segment list, so the parsers go
 * through the setters instead of assigning fields. parseFromJson reads group listings,
 * parsePermissionGroup reads permission entries that toMap writes back out, and parseResponse
 * reads a single group reply together with its status code. Equality and hashing use only id,
 * entId, parentId and version.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velvovik.library.data.BaseData;
import com.velvovik.library.data.CheckableItem;
import com.velvovik.library.util.Logger;
import com.velvovik.library.util.Spellcheck;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupData extends BaseData implements Parcelable, CheckableItem {
    private int id;
    private int entId;
    private String name;
    private int parentId;
    private int state;
    private String groupCode;
    private int count;
    private int version;
    private int childCount;
    private boolean hasChild;
    private ArrayList<MemberData> members;
    private ArrayList<String> permissions;
    private ArrayList<String> tags;
    private String initials;
    private int level;
    private String path;
    /**
     * Every run of digits in groupCode, rebuilt whenever a non-empty code is set.
     */
    private ArrayList<Integer> groupCodeIds;
    /**
     * Segments of path split on slashes, rebuilt whenever a non-empty path is set.
     */
    private ArrayList<String> pathList;
    private boolean selected;
    private boolean checked;

    public ArrayList<Integer> getGroupCodeIds() {
        return groupCodeIds;
    }

    /**
     * An empty path keeps the previous pathList, which is null on a fresh object. For example
     * "3/15/42" gives ["3", "15", "42"].
     */
    public void setPath(String path) {
        this.path = path;
        if (!TextUtils.isEmpty(path)) {
            pathList = splitPath(path);
        }
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getId() {

        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getEntId() {
        return entId;
    }

    public void setEntId(int entId) {
        this.entId = entId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * An empty code leaves groupCodeIds as it was. For example "a12b305" sets it to [12, 305].
     */
    public void setGroupCode(String groupCode) {
        this.groupCode = groupCode;
        if (!TextUtils.isEmpty(groupCode)) {
            groupCodeIds = parseGroupCodeIds(groupCode);
        }
    }


    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }

    public ArrayList<String> getPathList() {
        return pathList;
    }

    /**
     * Null input returns null. When "group_id" and "group_code" are present they override "id" and
     * "code", so both key styles fill the same fields. The code setter then runs twice, and the
     * second derivation of groupCodeIds replaces the first.
     */
    public static GroupData parseFromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        GroupData groupJson = new GroupData();
        groupJson.setId(json.optInt("id"));
        if (json.has("group_id")) {
            groupJson.setId(json.optInt("group_id"));
        }

        groupJson.setGroupCode(json.optString("code"));
        if (json.has("group_code")) {
            groupJson.setGroupCode(json.optString("group_code"));
        }

        groupJson.setEntId(json.optInt("ent_id"));
        groupJson.setName(json.optString("name"));
        groupJson.setParentId(json.optInt("parent_id"));
        groupJson.setState(json.optInt("state"));
        groupJson.setCount(json.optInt("count"));
        groupJson.setChildCount(json.optInt("child"));
        // hasChild is true only for a positive "child" count; a missing key reads as 0 and gives
        // false.
        groupJson.setHasChild(json.optInt("child") > 0);
        groupJson.setPath(json.optString("path"));

        // Each listed member id becomes a MemberData that carries only that id. Without the key,
        // members stays null.
        JSONArray memberIds = json.optJSONArray("member_ids");
        if (memberIds != null) {
            ArrayList<MemberData> members = new ArrayList<>();
            for (int i = 0; i < memberIds.length(); i++) {
                int id = memberIds.optInt(i);
                MemberData json1 = new MemberData();
                json1.setMemberId(id);
                members.add(json1);
            }
            groupJson.setMembers(members);
        }

        return groupJson;
    }

    /**
     * Reads a group's id, name and permission tags; setPermissions sorts the tag list before
     * storing it.
     */
    public static GroupData parsePermissionGroup(JSONObject json) {
        if (json == null) {
            return null;
        }

        GroupData groupJson = new GroupData();
        groupJson.setId(json.optInt("group_id"));
        groupJson.setName(json.optString("group_name"));
        JSONArray tags = json.optJSONArray("permissions");
        ArrayList<String> tagArrays = new ArrayList<>();
        for (int i = 0; i < tags.length(); i++) {
            tagArrays.add(tags.optString(i));
        }
        groupJson.setPermissions(tagArrays);
        return groupJson;
    }


    /**
     * Unparsable text gives null. On code 200 this reads only the plain "id" and "code" keys, not
     * the "group_id" or "group_code" variants and not member ids. Any other code fills only the
     * error code and message.
     */
    public static GroupData parseResponse(Bundle response) {
        JSONObject json = null;
        try {
            json = new JSONObject(response.getString("response"));
        } catch (Exception e) {
        }
        if (json != null) {
            GroupData data = new GroupData();
            int code = response.getInt("code");
            data.setCode(code);
            if (code == 200) {
                data.setId(json.optInt("id"));
                data.setEntId(json.optInt("ent_id"));
                data.setName(json.optString("name"));
                data.setParentId(json.optInt("parent_id"));
                data.setState(json.optInt("state"));
                data.setGroupCode(json.optString("code"));
                data.setCount(json.optInt("count"));
                data.setChildCount(json.optInt("child"));
                data.setHasChild(json.optInt("child") > 0);
                data.setPath(json.optString("path"));
            } else {
                data.setErrorCode(json.optInt("error_code"));
                data.setErrorMsg(json.optString("error_msg"));
            }
            return data;
        }

        return null;
    }

    /**
     * The keys mirror the ones parsePermissionGroup reads, so a group can be sent back after its
     * permissions change; PermissionListData serializes these maps with Gson.
     */
    public HashMap<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("group_id", id);
        map.put("group_name", name);
        map.put("permissions", permissions);

        return map;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Two groups are equal when id, entId, parentId and version match; name, path and counts are
     * ignored. hashCode combines the same four fields, so equal objects hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o instanceof GroupData) {
            GroupData data = (GroupData) o;
            return (id == data.id) && (entId == data.entId) && (parentId == data.parentId) && (data.version == version);
        }
        return false;
    }

    /**
     * Uses the usual multiply-by-31 mix. For example id 2, entId 1, parentId 0 and version 0 give
     * 31*2+1 = 63, then 31*63 = 1953, then 31*1953 = 60543.
     */
    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + entId;
        result = 31 * result + parentId;
        result = 31 * result + version;
        return result;
    }

    public boolean isHasChild() {
        return hasChild;
    }

    public void setHasChild(boolean hasChild) {
        this.hasChild = hasChild;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor field for field, so a new field has to go
     * in at the same position in both. Booleans travel as one byte each. members and initials are
     * not written, so an unparceled copy has null members and recomputes its initials on demand.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(entId);
        dest.writeString(name);
        dest.writeInt(parentId);
        dest.writeInt(state);
        dest.writeByte((byte) (hasChild ? 0x01 : 0x00));
        dest.writeString(groupCode);
        dest.writeInt(count);
        dest.writeInt(level);
        dest.writeString(path);
        dest.writeInt(version);
        dest.writeInt(childCount);
        dest.writeList(permissions);
        dest.writeList(tags);
        dest.writeList(groupCodeIds);
        dest.writeList(pathList);
        dest.writeByte((byte) (selected ? 0x01 : 0x00));
        dest.writeByte((byte) (checked ? 0x01 : 0x00));
    }

    /**
     * Android uses this to rebuild GroupData from a Parcel; PermissionListData relies on it
     * through createTypedArrayList.
     */
    public static final Parcelable.Creator<GroupData> CREATOR = new Parcelable.Creator<GroupData>() {
        @Override
        public GroupData createFromParcel(Parcel in) {
            return new GroupData(in);
        }

        @Override
        public GroupData[] newArray(int size) {
            return new GroupData[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes. The lists are read with ArrayList's class
     * loader, which is enough for the String and Integer elements they hold. Fields are assigned
     * directly, so groupCodeIds and pathList come from the parcel and are not derived again.
     */
    protected GroupData(Parcel in) {
        id = in.readInt();
        entId = in.readInt();
        name = in.readString();
        parentId = in.readInt();
        state = in.readInt();
        hasChild = in.readByte() != 0x00;
        groupCode = in.readString();
        count = in.readInt();
        level = in.readInt();
        path = in.readString();
        version = in.readInt();
        childCount = in.readInt();
        permissions = in.readArrayList(ArrayList.class.getClassLoader());
        tags = in.readArrayList(ArrayList.class.getClassLoader());
        groupCodeIds = in.readArrayList(ArrayList.class.getClassLoader());
        pathList = in.readArrayList(ArrayList.class.getClassLoader());
        selected = in.readByte() != 0x00;
        checked = in.readByte() != 0x00;
    }

    public void setMembers(ArrayList<MemberData> newMembers) {
        this.members = newMembers;
    }

    public ArrayList<String> getPermissions() {
        return permissions;
    }

    /**
     * Sorts the given list in place with LevelComparator before keeping it, so the caller's list
     * is reordered too; null is stored as it is.
     */
    public void setPermissions(ArrayList<String> tags) {
        if (tags != null) {
            Collections.sort(tags, new LevelComparator());
        }
        this.permissions = tags;
    }

    /**
     * Computed from name on the first call and then cached, so a later setName does not refresh
     * it.
     */
    public String getInitials() {
        if (initials == null) {
            initials = Spellcheck.getInitials(name);
        }
        return initials;
    }

    // Collects every run of digits in the group code as an id
    private ArrayList<Integer> parseGroupCodeIds(String groupCode) {
        Pattern pattern = Pattern.compile("(\\d+)");
        Matcher matcher = pattern.matcher(groupCode);

        ArrayList<Integer> ids = new ArrayList<>();

        while (matcher.find()) {
            try {
                // A digit run beyond int range, such as "99999999999", throws
                // NumberFormatException. It is logged and skipped, and the remaining runs still
                // parse.
                ids.add(Integer.valueOf(matcher.group(0)));
            } catch (NumberFormatException e) {
                Logger.error("createGroupCodeIds:", e.getMessage());
            }
        }

        return ids;
    }

    /**
     * String.split drops trailing empty pieces but keeps leading ones, so "/3/15/" gives ["", "3",
     * "15"].
     */
    private ArrayList<String> splitPath(String path) {
        ArrayList<String> pathList = new ArrayList<>();
        String[] codes = path.split("/");
        for (int i = 0; i < codes.length; i++) {
            pathList.add(codes[i]);
        }

        return pathList;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public GroupData() {
        super();
    }
}
