/*
 * Caches enterprise contact data in the member SQLite database: common contacts, enterprise
 * members, groups and members' library memberships. Each public method synchronizes on the
 * inherited lock and opens the member helper's database. It builds its selection by concatenating
 * values into SQL text and maps cursor rows by column position into MemberData, DialogMember or
 * GroupData objects. saveCommonContacts replaces the common-contact table, which getCommonContacts
 * and searchCommonContacts read back; library queries join contact_member with
 * contact_member_in_library. Callers reach the single instance through getInstance.
 */
package com.velvovik.cloud.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.SparseArray;

import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.data.DialogMember;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.database.DataBaseHelper;
import com.velvovik.cloud.database.DatabaseOperator;
import com.velvovik.library.AppUtils;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.Logger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class ContactCache extends AbstractChatManager {

    /**
     * Private so that the holder class creates the only instance.
     */
    private ContactCache() {
    }

    /**
     * The JVM initializes InstanceHolder on its first use, so the instance is built once,
     * thread-safely, on the first call.
     */
    public static ContactCache getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static final String TAG = ContactCache.class.getSimpleName();

    /**
     * Readers use positional indices into this order, so reordering breaks them; for example
     * getMemberById reads name at 2, letter at 6, state at 7 and outid at 8.
     */
    private static final String[] MEMBER_COLUMNS = new String[]{
            "entid",
            "id",
            "name",
            "email",
            "title",
            "phone",
            "letter",
            "state",
            "outid"};

    /**
     * getMemberMapByEnt reads name at index 1 and id at index 2 of this projection.
     */
    private  static final String[] MEMBER_BRIEF_COLUMNS = new String[]{
            "entid",
            "name",
            "id"};

    /**
     * getGroupById depends on this order: name 2, parentid 3, code 4, count 5, child 6.
     */
    private static final String[] GROUP_COLUMNS = new String[]{
            "entid",
            "id",
            "name",
            "parentid",
            "code",
            "count",
            "child"};

    /**
     * Projection for contact_member_in_group; isMemberInGroup only checks whether any row matches.
     */
    private static final String[] GROUP_MEMBER_LINK_COLUMNS = new String[]{
            "entid",
            "id",
            "memberid"
    };

    /**
     * getMemberById reads membertype at 3, roleids at 4 and state at 5 from this order.
     */
    private static final String[] MEMBER_IN_LIBRARY_COLUMNS = new String[]{
            "entid",
            "mountid",
            "memberid",
            "membertype",
            "roleids",
            "state",
            "addtime",
            "roleid"
    };

    /**
     * Equals 8. In the join built by queryLibraryMembers, the library columns start right after
     * the nine member columns. So +1 is mountid (9), +3 membertype (11), +4 roleids (12), +5
     * library state (13) and +7 roleid (15).
     */
    private static final int MEMBER_LAST_INDEX = MEMBER_COLUMNS.length - 1;

    /**
     * getMemberById reads groupid at index 2 and roleid at index 3 of this order.
     */
    private static final String[] LIBRARY_GROUP_COLUMNS = new String[]{
            "entid",
            "mountid",
            "groupid",
            "roleid",
            "path"
    };

    private static final int GROUP_LAST_INDEX = GROUP_COLUMNS.length - 1;

    /**
     * getCommonContacts reads indices 0 to 8 in this order, and saveCommonContacts joins these
     * names with commas for its insert call.
     */
    private static final String[] COMMON_CONTACT_COLUMNS = new String[]{
            "entid",
            "memberid",
            "outid",
            "membername",
            "membertitle",
            "memberemail",
            "memberphone",
            "memberletter",
            "state"
    };

    /**
     * A null list leaves the table untouched. Otherwise every common contact for every enterprise
     * is deleted, and then each member is written in a single transaction.
     */
    public void saveCommonContacts(ArrayList<MemberData> contactList) {
        synchronized (lock) {
            if (contactList != null) {
                Logger.debug("sql", "saveCommonContact list:" + contactList.size());
                SQLiteDatabase db = DataBaseHelper
                        .getMemberHelper(AppUtils.getContext())
                        .getWritableDatabase();
                if (db != null && db.isOpen()) {
                    // The delete runs before beginTransaction, so it is committed on its own and
                    // is not undone if a later write fails.
                    DatabaseOperator.getInstance().delete("common_contact", (String) null, (String[]) null, db);
                    db.beginTransaction();
                    try {
                        for (MemberData member : contactList) {
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("entid", member.getEntId());
                            contentValues.put("memberid", member.getMemberId());
                            contentValues.put("outid", member.getOutId());
                            contentValues.put("membername", member.getName());
                            contentValues.put("membertitle", member.getMemberTitle());
                            contentValues.put("memberemail", member.getEmail());
                            contentValues.put("memberphone", member.getPhone());
                            contentValues.put("memberletter", member.getMemberLetter());
                            contentValues.put("state", member.getState());

                            // The row is matched on member and enterprise id. The table was just
                            // emptied, so a match only comes from an earlier entry in the same
                            // list, and that entry is then updated; e.g. two entries with memberid
                            // 7 and entid 3 leave one row holding the second entry's values.
                            String where = "memberid=" + member.getMemberId() + " AND entid=" + member.getEntId();
                            Cursor cursor = DatabaseOperator.getInstance().query("common_contact", COMMON_CONTACT_COLUMNS, where, null, null, db, null, null);
                            // A null cursor is treated like no match, so the member is inserted.
                            if (cursor == null || cursor.getCount() == 0) {
                                DatabaseOperator.getInstance().insert("common_contact", DateUtil.join(COMMON_CONTACT_COLUMNS, ","), contentValues, db);
                            } else {
                                DatabaseOperator.getInstance().update("common_contact", contentValues, where, null, db);
                            }

                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                        // Reached only when every member was written; any exception skips it, and
                        // endTransaction then rolls back all writes made in this transaction.
                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        Logger.error(TAG, "saveCommonContact:" + e.getMessage());
                    } finally {
                        db.endTransaction();
                    }
                }
            }
        }
    }

    /**
     * An entId of 0 drops the filter and returns contacts of all enterprises; the result is empty,
     * never null, when nothing matches.
     */
    public ArrayList<MemberData> getCommonContacts(int entId) {
        synchronized (lock) {
            ArrayList<MemberData> commonArr = new ArrayList<>();
            SQLiteDatabase db = DataBaseHelper
                    .getMemberHelper(AppUtils.getContext())
                    .getReadableDatabase();

            String selection = entId == 0 ? null : "entid=" + entId;

            Cursor cursor = DatabaseOperator.getInstance().query("common_contact", COMMON_CONTACT_COLUMNS, selection, null, null, db, null, null);
            if (cursor != null) {
                MemberData member;
                // On an empty cursor moveToFirst fails and isAfterLast is true, so the loop body
                // never runs.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    member = new MemberData();
                    member.setEntId(cursor.getInt(0));
                    member.setMemberId(cursor.getInt(1));
                    member.setOutId(cursor.getString(2));
                    member.setName(cursor.getString(3));
                    member.setMemberTitle(cursor.getString(4));
                    member.setEmail(cursor.getString(5));
                    member.setPhone(cursor.getString(6));
                    member.setMemberLetter(cursor.getString(7));
                    member.setState(cursor.getInt(8));

                    commonArr.add(member);

                    cursor.moveToNext();
                }
                cursor.close();
            }
            return commonArr;
        }
    }

    /**
     * Entries are keyed by member id, so a second row with the same id replaces the first. Unlike
     * getCommonContacts, entId 0 is not special and matches only rows stored with entid 0.
     */
    public SparseArray<DialogMember> getMemberMapByEnt(int entId) {
        synchronized (lock) {
            SparseArray<DialogMember> listMap = new SparseArray<>();
            SQLiteDatabase db = DataBaseHelper
                    .getMemberHelper(AppUtils.getContext())
                    .getReadableDatabase();

            String selection = "entid=" + entId;

            Cursor cursor = DatabaseOperator.getInstance().query("contact_member", MEMBER_BRIEF_COLUMNS, selection, null, null, db, null, null);

            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String name = cursor.getString(1);
                    int memberId = cursor.getInt(2);
                    DialogMember member = new DialogMember();
                    member.setName(name);
                    member.setMemberId(memberId);
                    listMap.put(member.getMemberId(), member);
                    cursor.moveToNext();
                }
                cursor.close();
            }
            return listMap;
        }
    }

    /**
     * Passing an empty keyword adds no name filter, and mountId 0 includes every library. The
     * nested synchronized block in queryLibraryMembers re-enters the same lock, which Java
     * monitors allow.
     */
    public SparseArray<DialogMember> getLibraryMemberMap(int entId, int mountId) {
        synchronized (lock) {
            SparseArray<DialogMember> listMap = new SparseArray<>();
            ArrayList<MemberData> memberDataArrayList = queryLibraryMembers(entId, mountId, "");
            if (memberDataArrayList != null) {
                for (MemberData member : memberDataArrayList) {
                    DialogMember dialogMember = new DialogMember();
                    dialogMember.setName(member.getName());
                    dialogMember.setMemberId(member.getMemberId());
                    listMap.put(dialogMember.getMemberId(), dialogMember);
                }
            }
            return listMap;
        }
    }

    /**
     * Returns contacts of one enterprise whose name, letter or email contains key as a substring.
     * r, when non-zero, is passed as a string in the fifth query argument; otherwise null is
     * passed there.
     */
    public ArrayList<MemberData> searchCommonContacts(String key, int r, int entId) {
        synchronized (lock) {
            Logger.debug(TAG, "searchCommonContact");
            SQLiteDatabase db = DataBaseHelper
                    .getMemberHelper(AppUtils.getContext())
                    .getReadableDatabase();
            ArrayList<MemberData> list = new ArrayList<MemberData>();

            // Quotes are doubled so the key stays inside the SQL string literal
            String escapedKey = key == null ? null : key.replace("'", "''");

            // A null key becomes the text "null" through string concatenation. Percent and
            // underscore in key still act as LIKE wildcards; only quotes are escaped, e.g. O'Neil
            // becomes O''Neil.
            String selection = "entid=" + entId + " and (membername"
                    + " LIKE '%" + escapedKey + "%' OR memberletter"
                    + " LIKE '%" + escapedKey + "%' OR memberemail LIKE '%" + escapedKey + "%')";

            Cursor cursor = DatabaseOperator.getInstance().query("common_contact", COMMON_CONTACT_COLUMNS, selection, null, r != 0 ? r + "" : null, db, null, null);

            if (cursor != null) {
                cursor.moveToFirst();
                MemberData member;
                while (!cursor.isAfterLast()) {
                    String name = cursor.getString(3);
                    String phone = cursor.getString(6);
                    String email = cursor.getString(5);
                    String letter = cursor.getString(7);
                    int memberId = cursor.getInt(1);
                    int state = cursor.getInt(8);

                    member = new MemberData();
                    // The argument equals column 0 here because the selection filters on it.
                    member.setEntId(entId);
                    member.setName(name);
                    member.setEmail(email);
                    member.setPhone(phone);
                    member.setMemberId(memberId);
                    member.setMemberLetter(letter);
                    member.setState(state);
                    list.add(member);

                    cursor.moveToNext();
                }
                cursor.close();
            }
            return list;
        }
    }

    /**
     * Checks the group with the given code and every group whose code begins with that code
     * followed by a slash. For groupCode 12 this matches 12, 12/5 and 12/5/9 but not 120. It
     * returns true on the first of those groups that lists the member.
     */
    public boolean isMemberInGroup(int entId, int groupCode, int memberId) {
        synchronized (lock) {
            SQLiteDatabase db = DataBaseHelper
                    .getMemberHelper(AppUtils.getContext())
                    .getReadableDatabase();
            ArrayList<Integer> groupIds = new ArrayList<>();
            String sql = "SELECT id FROM contact_group WHERE code=" + groupCode
                    + " OR code LIKE '" + groupCode + "/%'";

            Cursor cursor = DatabaseOperator.getInstance().rawQuery(sql, null, db);

            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int id = cursor.getInt(0);
                    groupIds.add(id);
                    cursor.moveToNext();
                }
                cursor.close();
            }

            // Runs one query per collected group and stops at the first hit; a null cursor for a
            // group is skipped as a non-match.
            for (int id : groupIds) {
                Cursor c = DatabaseOperator.getInstance().query("contact_member_in_group", GROUP_MEMBER_LINK_COLUMNS, "entid=" + entId + " AND id=" + id + " AND memberid=" + memberId, null, null, db, null, null);
                if (c == null) {
                    continue;
                }
                if (c.getCount() > 0) {
                    c.close();
                    return true;
                }
                c.close();
            }
            return false;
        }
    }

    /**
     * Inner-joins members with their library memberships for one enterprise, optionally narrowed
     * to one library and to names containing nameKeyword; a null or empty keyword adds no name
     * filter.
     */
    private ArrayList<MemberData> queryLibraryMembers(int entId, int mountId, String nameKeyword) {
        synchronized (lock) {
            SQLiteDatabase db = DataBaseHelper
                    .getMemberHelper(AppUtils.getContext())
                    .getReadableDatabase();
            String sql = "SELECT "
                    + "contact_member.entid,"
                    + "contact_member.id,"
                    + "contact_member.name,"
                    + "contact_member.email,"
                    + "contact_member.title,"
                    + "contact_member.phone,"
                    + "contact_member.letter,"
                    + "contact_member.state,"
                    + "contact_member.outid,"
                    + "contact_member_in_library.mountid,"
                    + "contact_member_in_library.memberid,"
                    + "contact_member_in_library.membertype,"
                    + "contact_member_in_library.roleids,"
                    + "contact_member_in_library.state,"
                    + "contact_member_in_library.addtime,"
                    + "contact_member_in_library.roleid"
                    + " FROM "
                    + "contact_member,"
                    + "contact_member_in_library"
                    + " WHERE "
                    + "contact_member.id=contact_member_in_library.memberid AND "
                    + "contact_member.entid=contact_member_in_library.entid AND "
                    + "contact_member.entid=" + entId
                    + (mountId == 0 ? "" : " AND contact_member_in_library.mountid=" + mountId)
                    + (TextUtils.isEmpty(nameKeyword) ? "" : " AND contact_member.name LIKE '%" + nameKeyword + "%'") + ";";
            // Rows are keyed by member id, so with mountId 0 a member in several libraries appears
            // once, holding the values of its last row. The returned order follows the HashMap,
            // not the query.
            HashMap<Integer, MemberData> memberDataMap = new HashMap<>();

            Cursor cursor = DatabaseOperator.getInstance().rawQuery(sql, null, db);
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    MemberData member = new MemberData();
                    member.setEntId(entId);
                    member.setMemberId(cursor.getInt(1));
                    member.setMemberTitle(cursor.getString(4));
                    member.setMemberLetter(cursor.getString(6));
                    // Index 9 is contact_member_in_library.mountid.
                    member.setMountId(cursor.getInt(MEMBER_LAST_INDEX + 1));
                    member.setName(cursor.getString(2));
                    member.setEmail(cursor.getString(3));
                    member.setPhone(cursor.getString(5));
                    member.setOutId(cursor.getString(8));
                    member.setMemberType(cursor.getInt(MEMBER_LAST_INDEX + 3));
                    ArrayList<Integer> roleArr = new ArrayList<>();
                    try {
                        // roleids holds a JSON array text; for example "[3,5]" gives roles 3 and
                        // 5. When the column is null, the single roleid at index 15 is used
                        // instead.
                        String roleIds = cursor.getString(MEMBER_LAST_INDEX + 4);
                        if (roleIds != null) {
                            JSONArray roleArray = new JSONArray(roleIds);
                            for (int i = 0; i < roleArray.length(); i++) {
                                roleArr.add(roleArray.optInt(i));
                            }
                        } else {
                            roleArr.add(cursor.getInt(MEMBER_LAST_INDEX + 7));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    member.setRoleArr(roleArr);
                    // Index 13 is the library membership state, not contact_member.state at index
                    // 7, so the state reported is per library.
                    member.setState(cursor.getInt(MEMBER_LAST_INDEX + 5));

                    memberDataMap.put(member.getMemberId(), member);
                    cursor.moveToNext();
                }
                cursor.close();
            }
            return new ArrayList<>(memberDataMap.values());
        }
    }

    /**
     * Always returns a non-null MemberData whose enterprise and member ids are set, even when no
     * table has a matching row. With withMount true, library membership and group-derived roles
     * are filled in first, and the member's profile is read afterwards.
     */
    @Deprecated
    public MemberData getMemberById(int entId, int mountId, int memberId, boolean withMount) {
        synchronized (lock) {
            Logger.debug(TAG, "entId:" + entId + " getMemberDataById,memberId:" + memberId);
            SQLiteDatabase db = DataBaseHelper
                    .getMemberHelper(AppUtils.getContext())
                    .getReadableDatabase();
            MemberData member = new MemberData();
            member.setEntId(entId);
            member.setMemberId(memberId);
            if (withMount) {
                String mountSelection = "mountid=" + mountId
                        + " AND memberid=" + memberId
                        + " AND entid=" + entId;
                Cursor cursorMount = DatabaseOperator.getInstance().query("contact_member_in_library", MEMBER_IN_LIBRARY_COLUMNS, mountSelection, null, null, db, null, null);
                if (cursorMount != null) {
                    // Only the first matching membership row is used.
                    if (cursorMount.getCount() > 0 && cursorMount.moveToFirst()) {
                        int memberType = cursorMount.getInt(3);
                        int state = cursorMount.getInt(5);
                        ArrayList<Integer> roleArr = new ArrayList<>();
                        try {
                            JSONArray roleArray = new JSONArray(cursorMount.getString(4));
                            for (int i = 0; i < roleArray.length(); i++) {
                                roleArr.add(roleArray.optInt(i));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        member.setRoleArr(roleArr);
                        member.setMountId(mountId);
                        member.setMemberType(memberType);
                        member.setState(state);
                    }
                    cursorMount.close();
                }

                // For each group bound to this library, the group's role is added when the member
                // belongs to that group or to one beneath it. isMemberInGroup re-enters the same
                // lock.
                Cursor cursor = DatabaseOperator.getInstance().query("contact_group_in_library", LIBRARY_GROUP_COLUMNS, "entid=" + entId + " AND mountid=" + mountId, null, null, db, null, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        int groupId = cursor.getInt(2);
                        int roleId = cursor.getInt(3);
                        if (isMemberInGroup(entId, groupId, memberId)) {
                            member.addRole(roleId);
                        }
                        cursor.moveToNext();
                    }
                    cursor.close();
                }
            }

            // With entId 0 the enterprise filter is dropped, so any enterprise's row with this id
            // can match, and the returned entId stays 0.
            String infoSelection = "id=" + memberId
                    + (entId == 0 ? "" : (" AND entid=" + entId));

            Cursor cursor = DatabaseOperator.getInstance().query("contact_member", MEMBER_COLUMNS, infoSelection, null, null, db, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // The early return keeps whatever membership data was already set.
                    if (!cursor.moveToFirst()) {
                        cursor.close();
                        return member;
                    }
                    String name = cursor.getString(2);
                    String phone = cursor.getString(5);
                    String email = cursor.getString(3);
                    String letter = cursor.getString(6);
                    int state = cursor.getInt(7);
                    String outId = cursor.getString(8);

                    member.setEntId(entId);
                    member.setMemberId(memberId);
                    member.setName(name);
                    member.setEmail(email);
                    member.setPhone(phone);
                    member.setMemberLetter(letter);
                    member.setState(state);
                    member.setOutId(outId);
                }
                cursor.close();
            }
            return member;
        }
    }

    /**
     * Returns an empty GroupData, not null, when no row matches; only the first matching row is
     * read.
     */
    public GroupData getGroupById(int groupId, int entId) {
        synchronized (lock) {
            SQLiteDatabase db = DataBaseHelper
                    .getMemberHelper(AppUtils.getContext())
                    .getReadableDatabase();
            GroupData group = new GroupData();

            String selection = "entid=" + entId
                    + " AND id=" + groupId;

            Cursor cursor = DatabaseOperator.getInstance().query("contact_group", GROUP_COLUMNS, selection, null, null, db, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    if (!cursor.moveToFirst()) {
                        cursor.close();
                        return group;
                    }
                    group.setEntId(entId);
                    // code is read as text, matching the code prefixes that isMemberInGroup
                    // compares.
                    group.setGroupCode(cursor.getString(4));
                    group.setCount(cursor.getInt(5));
                    group.setName(cursor.getString(2));
                    group.setParentId(cursor.getInt(3));
                    group.setId(cursor.getInt(1));
                    group.setChildCount(cursor.getInt(6));
                }
                cursor.close();
            }
            return group;
        }
    }

    /**
     * Orders the current member first, then members with state 1, then by letter.
     */
    public static class MemberComparator implements Comparator<Object> {
        /**
         * Both arguments must be MemberData or the casts throw ClassCastException. The current
         * member comes first, then enabled members, then ascending letter. When neither earlier
         * rule decides, a null letter on object1 throws NullPointerException.
         */
        @Override
        public int compare(Object object1, Object object2) {
            MemberData p1 = ((MemberData) object1);
            MemberData p2 = ((MemberData) object2);
            // The current member id is fetched again on every comparison.
            int currentMemberId = CloudApi.getInstance().getMemberId();
            if (p1.getMemberId() != currentMemberId && p2.getMemberId() == currentMemberId) {
                return 1;
            } else if (p1.getMemberId() == currentMemberId && p2.getMemberId() != currentMemberId) {
                return -1;
            } else if (p1.getState() == MemberData.MEMBER_STATE_ENABLE && p2.getState() != MemberData.MEMBER_STATE_ENABLE) {
                return -1;
            } else if (p1.getState() != MemberData.MEMBER_STATE_ENABLE && p2.getState() == MemberData.MEMBER_STATE_ENABLE) {
                return 1;
            } else {
                return p1.getMemberLetter().compareTo(p2.getMemberLetter());
            }
        }
    }

    /**
     * Holder idiom: INSTANCE is created when this class is first initialized, on the first
     * getInstance call.
     */
    private static class InstanceHolder {
        private static final ContactCache INSTANCE = new ContactCache();
    }
}
