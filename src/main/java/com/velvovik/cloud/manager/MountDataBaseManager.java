/*
 * Caches cloud mount, enterprise, shortcut and folder-permission records in a local SQLite
 * database taken from DataBaseHelper.getMountsHelper, and turns rows back into MountInfo2,
 * EnterpriseData and ShortCutsData objects. Most database work runs while holding the lock field
 * inherited from AbstractChatManager, and helpers that call one another re-enter that same
 * monitor. Reads pick cursor columns by fixed positions, so each column array and its index
 * constants must stay in the same order. initMounts and initEnts reconcile a fresh list against
 * the stored rows in one transaction. The shortcut methods treat compare_short_cuts as one row
 * holding a serialized list, which initShortCuts must create before addShortCut or removeShortCut
 * can change anything.
 */
package com.velvovik.cloud.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.SparseArray;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.EntRoleData;
import com.velvovik.cloud.data.EnterpriseData;
import com.velvovik.cloud.data.MountInfo2;
import com.velvovik.cloud.data.ShortCutsData;
import com.velvovik.cloud.data.ShortCutsListData;
import com.velvovik.cloud.database.DataBaseHelper;
import com.velvovik.cloud.database.DatabaseOperator;
import com.velvovik.library.AppUtils;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;

public class MountDataBaseManager extends AbstractChatManager {
    /**
     * Column names for a file table, in a fixed order; it is public and static so other code can
     * use the same projection.
     */
    public static final String[] fileColumns = {"path", "parent", "dir",
            "filehash", "filesize", "uuidhash", "lasttime",
            "lastid", "lastname", "creatortime", "creatorid",
            "creatorname", "lock", "locktime", "lockid",
            "lockname", "status", "version", "diskversion",
            "actlast", "file_url", "photo_dateline"};

    /**
     * Projection used by every compare_mounts read here, so a cursor column's position equals its
     * position in this array. The "mountid " and "orgname " entries keep a trailing space, and the
     * ContentValues keys in saveMountToDb and updateOrgName repeat those exact strings. Position
     * 17, memberinitflag, has no index constant below and is never read by position.
     */
    public static final String[] mountColumns = {"mountid ", "name", "use",
            "total", "orgid", "orgname ", "orguse", "orgtotal", "orglogurl",
            "orgdescription", "membertype", "property", "orgtype", "adddateline", "entid"
            , "allownotify", "membercount", "memberinitflag", "ownmemberid", "groupcount", "roleids", "storagepoint"};

    /**
     * Cursor positions into mountColumns, read with getInt, getString or getLong after a query
     * that uses mountColumns as its projection. Inserting or reordering a mountColumns entry
     * shifts every later position, so these numbers must be changed with it.
     */
    public static int mountIdIndex = 0;
    public static int nameIndex = 1;
    public static int useIndex = 2;
    public static int totalIndex = 3;
    public static int orgIdIndex = 4;
    public static int orgNameIndex = 5;
    public static int orgUseIndex = 6;
    public static int orgTotalIndex = 7;
    public static int orgLogUrlIndex = 8;
    public static int orgDescriptionIndex = 9;
    public static int memberTypeIndex = 10;
    public static int propertyIndex = 11;
    public static int orgTypeIndex = 12;
    public static int addDatelineIndex = 13;
    public static int entIdIndex = 14;
    public static int allowNotifyIndex = 15;
    public static int memberCountIndex = 16;
    /**
     * Jumps from 16 to 18 because position 17 is memberinitflag, which no reader here uses.
     */
    public static int ownMemberIdIndex = 18;
    public static int groupCountIndex = 19;
    public static int roleIdsIndex = 20;
    public static int storagePointIndex = 21;

    /**
     * Projection for compare_ent reads in queryEnts, getEnt, getEntIdByName, getEntRoles and
     * getEntMemberName; saveEntToDb also joins it into the insert column list.
     */
    public static final String[] entColumns = {"entid", "entname", "addtime", "property", "adddateline", "roles", "enablemanagemember", "enablecreateorg", "enablepublishnotice", "entadmin", "entsuperadmin", "membername", "membercount", "state", "productid", "expired", "trial"};
    /**
     * Positions into entColumns; for example entExpiredColIndex 15 points at "expired" and
     * entTrialColIndex 16 at "trial", matching the array order.
     */
    public static int entIdColIndex = 0;
    public static int entNameColIndex = 1;
    public static int entAddTimeColIndex = 2;
    public static int entPropertyColIndex = 3;
    public static int entAddDatelineColIndex = 4;
    public static int entRolesColIndex = 5;
    public static int entEnableManageMemberColIndex = 6;
    public static int entEnableCreateOrgColIndex = 7;
    public static int entEnablePublishNoticeColIndex = 8;
    public static int entAdminColIndex = 9;
    public static int entSuperAdminColIndex = 10;
    public static int entMemberNameColIndex = 11;
    public static int entMemberCountColIndex = 12;
    public static int entStateColIndex = 13;
    public static int entProductIdColIndex = 14;
    public static int entExpiredColIndex = 15;
    public static int entTrialColIndex = 16;

    /**
     * compare_short_cuts has one column, "list", holding the serialized shortcut list that
     * ShortCutsListData.fromString parses; shortCutsIndex 0 reads it.
     */
    public static final String[] shortCutsColumns = {"list"};
    public static int shortCutsIndex = 0;

    /**
     * Projection and insert column list for member_folder_permission rows, which are keyed by
     * mountid plus fullpath.
     */
    private static final String[] memberFolderColumns = {"mountid", "fullpath", "memberid", "permission"};
    /**
     * Projection and insert column list for group_folder_permission; the third column name is
     * spelled "groudid" and must stay so to match the table.
     */
    private static final String[] groupFolderColumns = {"mountid", "fullpath", "groudid", "permission"};

    /**
     * Positions shared by both folder column arrays: mount id at 0 and path at 1 in each.
     */
    public static int folderMountIdIndex = 0;
    public static int folderPathIndex = 1;
    public static int memberIdIndex = 2;
    public static int memberFolderPermissionIndex = 3;
    /**
     * Member and group arrays put their id at 2 and permission at 3, so the group constants equal
     * the member ones.
     */
    public static int groupIdIndex = 2;
    public static int groupFolderPermissionIndex = 3;


    /**
     * Private so the only instance is the one SingletonHolder builds.
     */
    private MountDataBaseManager() {
        // Exists only to defeat instantiation.
    }

    /**
     * Returns the single shared instance; the first call triggers SingletonHolder's class
     * initialization, which the JVM runs once even with many threads.
     */
    public static MountDataBaseManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Holder class whose static field is created lazily and once, without explicit locking in
     * getInstance.
     */
    private static class SingletonHolder {
        private static final MountDataBaseManager INSTANCE = new MountDataBaseManager();
    }

    /**
     * The argument is matched against the mountid column; getMountInfo takes the mount branch
     * because it is positive. A value of 0 or less falls through to an orgid=0 lookup.
     */
    public MountInfo2 getMount(int memberId) {
        return getMountInfo(memberId, 0);
    }

    /**
     * Passes 0 as the mount id so getMountInfo builds "orgid=" + orgId; for orgId 5 the selection
     * is "orgid=5" and the first matching row is used.
     */
    public MountInfo2 getMountByOrgId(int orgId) {
        return getMountInfo(0, orgId);
    }

    /**
     * getMount returns a fresh MountInfo2 when no row matches, so presence is decided only by
     * whether the loaded mount id is above 0.
     */
    public boolean hasMount(int mountId) {
        MountInfo2 mountInfo = getMount(mountId);
        return mountInfo.getMountId() > 0;
    }

    /**
     * True when at least one compare_mounts row has this org name within the enterprise. Not
     * synchronized on lock, unlike the other readers.
     */
    public boolean hasOrgInEnt(String orgName, int entId) {
        boolean hasOrg = false;
        SQLiteDatabase db = DataBaseHelper.getMountsHelper(AppUtils.getContext()).getReadableDatabase();
        if (db != null && db.isOpen()) {
            // orgName is bound through the ? placeholder while entId, an int, is concatenated;
            // e.g. entId 7 gives "orgname =? AND entid=7".
            String selection = "orgname =? AND entid=" + entId;
            Cursor cursor = DatabaseOperator.getInstance().query("compare_mounts", mountColumns, selection, new String[]{String.valueOf(orgName)}, null, db, null, null);
            if (cursor != null) {
                hasOrg = cursor.getCount() > 0;
                cursor.close();
            }
        }
        return hasOrg;
    }

    /**
     * Shared loader for getMount and getMountByOrgId. When memberId is above 0 it selects by
     * mountid, otherwise by orgid; only the first row is copied. With no database, no cursor or no
     * row it returns an empty MountInfo2, so callers test getMountId() rather than null.
     */
    private MountInfo2 getMountInfo(int memberId, int orgId) {
        synchronized (lock) {

            MountInfo2 mountInfo = new MountInfo2();
            SQLiteDatabase db = DataBaseHelper.getMountsHelper(AppUtils.getContext()).getReadableDatabase();
            if (db != null && db.isOpen()) {
                String selection = memberId > 0 ? "mountid =" + memberId : "orgid=" + orgId;

                Cursor cursor = DatabaseOperator.getInstance().query("compare_mounts", mountColumns,
                        selection, null, null, db, null, null);

                // Both branches close the cursor; the split only avoids reading from an empty
                // result.
                if (cursor != null && cursor.getCount() != 0) {
                    if (cursor.moveToFirst()) {
                        mountInfo.setMountId(cursor.getInt(mountIdIndex));
                        mountInfo.setMemberName(cursor.getString(nameIndex));
                        mountInfo.setOrgName(cursor.getString(orgNameIndex));
                        mountInfo.setOrgDescription(cursor.getString(orgDescriptionIndex));
                        mountInfo.setOrgLogoUrl(cursor.getString(orgLogUrlIndex));
                        mountInfo.setMemberType(cursor.getInt(memberTypeIndex));
                        mountInfo.setMemberName(cursor.getString(nameIndex));
                        mountInfo.setOrgType(cursor.getInt(orgTypeIndex));
                        mountInfo.setOrgId(cursor.getInt(orgIdIndex));
                        // The second argument true is passed through to MountInfo2.setProperty, as
                        // in the other readers of the property column.
                        mountInfo.setProperty(cursor.getString(propertyIndex), true);
                        mountInfo.setEntId(cursor.getInt(entIdIndex));
                        mountInfo.setMemberCount(cursor.getInt(memberCountIndex));
                        mountInfo.setOwnerMemberId(cursor.getInt(ownMemberIdIndex));
                        mountInfo.setGroupCount(cursor.getInt(groupCountIndex));
                        mountInfo.setStoragePoint(cursor.getString(storagePointIndex));
                    }
                    cursor.close();
                } else if (cursor != null) {
                    cursor.close();
                }
            }

            return mountInfo;
        }
    }

    /**
     * Writes the expired flag, 1 for true and 0 for false, only when a compare_ent row for entId
     * already exists; no row is inserted for an unknown enterprise.
     */
    public void updateEntExpired(int entId, boolean expireState) {
        synchronized (lock) {
            Logger.debug("MountDataBaseManager", "updateEntExpiredState: entId:" + entId + ":" + expireState);
            SQLiteDatabase db = DataBaseHelper.getMountsHelper(AppUtils.getContext()).getReadableDatabase();
            if (db != null && db.isOpen()) {
                String where = "entid=" + entId;
                // Lookup only checks that the row exists; the read "expired" value is not used.
                Cursor entCursor = DatabaseOperator.getInstance().query("compare_ent", new String[]{"expired"}, where, null, null, db, null, null);
                ContentValues values = new ContentValues();
                values.put("expired", expireState ? 1 : 0);
                if (entCursor != null && entCursor.getCount() > 0) {
                    DatabaseOperator.getInstance().update("compare_ent", values, where, null, db);
                }

                if (entCursor != null) {
                    entCursor.close();
                }
            }
        }
    }

    /**
     * Returns the entid of the first compare_mounts row with this orgid, or 0 when the database is
     * unavailable or no row matches.
     */
    public int getEntIdByOrgId(int orgId) {
        synchronized (lock) {

            SQLiteDatabase db = DataBaseHelper.getMountsHelper(AppUtils.getContext()).getReadableDatabase();
            int entId = 0;
            if (db != null && db.isOpen()) {
                String selection = "orgid=" + orgId;

                Cursor cursor = DatabaseOperator.getInstance().query("compare_mounts", new String[]{"entid"},
                        selection, null, null, db, null, null);
                if (cursor != null && cursor.getCount() != 0) {
                    if (cursor.moveToFirst()) {
                        entId = cursor.getInt(0);
                    }
                    cursor.close();
                } else if (cursor != null) {
                    cursor.close();
                }
            }

            return entId;
        }
    }

    /**
     * Same as getEntIdByOrgId but keyed on the mountid column; 0 means no match.
     */
    public int getEntIdByMountId(int memberId) {
        synchronized (lock) {

            SQLiteDatabase db = DataBaseHelper.getMountsHelper(AppUtils.getContext()).getReadableDatabase();
            int entId = 0;
            if (db != null && db.isOpen()) {
                String selection = "mountid =" + memberId;

                Cursor cursor = DatabaseOperator.getInstance().query("compare_mounts", new String[]{"entid"},
                        selection, null, null, db, null, null);
                if (cursor != null && cursor.getCount() != 0) {
                    if (cursor.moveToFirst()) {
                        entId = cursor.getInt(0);
                    }
                    cursor.close();
                } else if (cursor != null) {
                    cursor.close();
                }
            }

            return entId;
        }
    }

    /**
     * Removes every compare_mounts row for the org, which can be several mounts sharing one orgid.
     */
    public void deleteMountsByOrgId(int orgId) {
        synchronized (lock) {

            SQLiteDatabase db = DataBaseHelper.getMountsHelper(AppUtils.getContext()).getReadableDatabase();
            if (db != null && db.isOpen()) {
                String selection = "orgid=" + orgId;
                DatabaseOperator.getInstance().delete("compare_mounts", selection, (String[]) null, db);
            }
        }
    }

    /**
     * Removes every compare_mounts row belonging to the enterprise; the compare_ent row itself is
     * left for deleteEntById.
     */
    public void deleteMountsByEntId(int entId) {
        synchronized (lock) {
            SQLiteDatabase db = DataBaseHelper.getMountsHelper(AppUtils.getContext()).getReadableDatabase();
            if (db != null && db.isOpen()) {
                String selection = "entid=" + entId;
                DatabaseOperator.getInstance().delete("compare_mounts", selection, (String[]) null, db);
            }
        }
    }

    /**
     * Deletes the enterprise row only; mounts that reference entId stay until deleteMountsByEntId
     * is called.
     */
    public void deleteEntById(int entId) {
        synchronized (lock) {
            SQLiteDatabase db = DataBaseHelper.getMountsHelper(AppUtils.getContext()).getReadableDatabase();
            if (db != null && db.isOpen()) {
                String selection = "entid=" + entId;
                DatabaseOperator.getInstance().delete("compare_ent", selection, (String[]) null, db);
            }
        }
    }

    /**
     * Public entry for a single upsert; it opens a writable database and hands off to
     * saveMountToDb, which takes the lock.
     */
    public void saveMount(MountInfo2 mountInfo) {
        SQLiteDatabase db = DataBaseHelper.getMountsHelper(AppUtils.getContext()).getWritableDatabase();
        if (db != null && db.isOpen()) {
            saveMountToDb(mountInfo, db);
        }
    }

    /**
     * Inserts or updates one compare_mounts row keyed by mountid. Optional fields are written only
     * when they pass a sentinel test, so an update leaves the stored value alone for fields
     * carrying a "not set" value. Runs inside initMounts' transaction when called from there.
     */
    private void saveMountToDb(MountInfo2 mountInfo, SQLiteDatabase db) {
        synchronized (lock) {
            Logger.debug("sql", "insert mountId:" + mountInfo.getMountId());
            Cursor mountCursor = DatabaseOperator.getInstance().query("compare_mounts", null,
                    "mountid =" + mountInfo.getMountId(), null, null, db, null, null);
            ContentValues values = new ContentValues();
            // A mount id of 0 or less is not written, and "mountid " with its trailing space
            // matches the mountColumns entry.
            if (mountInfo.getMountId() > 0)
                values.put("mountid ", mountInfo.getMountId());
            if (!TextUtils.isEmpty(mountInfo.getMemberName()))
                values.put("name", mountInfo.getMemberName());
            if (mountInfo.getOrgId() > 0)
                values.put("orgid", mountInfo.getOrgId());
            if (!TextUtils.isEmpty(mountInfo.getOrgName()))
                values.put("orgname ", mountInfo.getOrgName());
            // Member count and member type use -1 as "unknown": -1 is skipped, 0 and above are
            // written.
            if (mountInfo.getMemberCount() > -1)
                values.put("membercount", mountInfo.getMemberCount());
            // The size fields use a lower cutoff: -1 passes the > -2 test and is stored, while -2
            // or less is skipped. For example getSizeUse() of -1 is written to "use", -2 is not.
            if (mountInfo.getSizeOrgTotal() > -2)
                values.put("orgtotal", mountInfo.getSizeOrgTotal());
            if (mountInfo.getSizeOrgUse() > -2)
                values.put("orguse", mountInfo.getSizeOrgUse());
            if (mountInfo.getSizeUse() > -2)
                values.put("use", mountInfo.getSizeUse());
            if (mountInfo.getSizeTotal() > -2)
                values.put("total", mountInfo.getSizeTotal());
            // These two are written unconditionally, so a null description or logo URL on the
            // incoming object overwrites the stored one.
            values.put("orgdescription", mountInfo.getOrgDescription());
            values.put("orglogurl", mountInfo.getOrgLogoUrl());
            if (mountInfo.getMemberType() > -1)
                values.put("membertype", mountInfo.getMemberType());
            if (!TextUtils.isEmpty(mountInfo.getProperty()))
                values.put("property", mountInfo.getProperty());
            if (mountInfo.getOrgType() > 0)
                values.put("orgtype", mountInfo.getOrgType());
            if (mountInfo.getAddDateline() > 0)
                values.put("adddateline", mountInfo.getAddDateline());
            // entid, groupcount, roleids and storagepoint are always written, so 0 or null in the
            // object replaces what was stored.
            values.put("entid", mountInfo.getEntId());
            if (mountInfo.getOwnerMemberId() > 0)
                values.put("ownmemberid", mountInfo.getOwnerMemberId());
            values.put("groupcount", mountInfo.getGroupCount());
            values.put("roleids", mountInfo.getRoleIds());
            values.put("storagepoint", mountInfo.getStoragePoint());

            // Joined column list passed to DatabaseOperator.insert for a new row; built even when
            // the row will be updated instead.
            String columnsStr = DateUtil.join(mountColumns, ",");
            // The row count from the mountid query decides between update and insert, so calling
            // this twice with the same mount id updates rather than duplicating.
            if (mountCursor != null && mountCursor.getCount() > 0) {
                DatabaseOperator.getInstance().update("compare_mounts", values,
                        "mountid =" + mountInfo.getMountId(), null, db);
            } else
                DatabaseOperator.getInstance().insert("compare_mounts", columnsStr, values, db);

            if (mountCursor != null)
                mountCursor.close();
        }
    }

    /**
     * Keeps compare_short_cuts as one logical row: an update with no where clause rewrites every
     * row when any exist, otherwise a row is inserted. An empty list puts no value, so an existing
     * list is kept.
     */
    private void saveShortCutsToDb(String list, SQLiteDatabase db) {
        synchronized (lock) {
            Logger.debug("sql", "update shortcuts:" + list);
            Cursor shortCutCursor = DatabaseOperator.getInstance().query("compare_short_cuts", null,
                    null, null, null, db, null, null);
            ContentValues values = new ContentValues();
            if (!TextUtils.isEmpty(list))
                values.put("list", list);

            if (shortCutCursor != null && shortCutCursor.getCount() > 0) {
                DatabaseOperator.getInstance().update("compare_short_cuts", values,
                        null, null, db);
            } else {
                DatabaseOperator.getInstance().insert("compare_short_cuts", "list", values, db);
            }

            if (shortCutCursor != null)
                shortCutCursor.close();
        }
    }

    /**
     * 按条件查询库，按 orgtype 降序、adddateline 升序排列
     */
    public ArrayList<MountInfo2> queryMounts(String selection, String groupBy) {
        // Reads compare_mounts rows that match selection (null means all rows), ordered with the
        // highest orgtype first and, within equal orgtype, the earliest adddateline first; for
        // orgtype 2 and 1, the 2 rows come first. Returns an empty list when the database or
        // cursor is unavailable.
        synchronized (lock) {

            SQLiteDatabase db = DataBaseHelper.getMountsHelper(AppUtils.getContext()).getReadableDatabase();
            ArrayList<MountInfo2> mounts = new ArrayList<MountInfo2>();
            if (db != null && db.isOpen()) {

                Cursor mountCursor = DatabaseOperator.getInstance().query("compare_mounts", mountColumns, selection,
                        null, groupBy, db, "orgtype DESC,adddateline ASC", null);

                if (mountCursor != null) {
                    // On an empty cursor moveToFirst leaves it past the end, so the while loop
                    // does not run.
                    mountCursor.moveToFirst();
                    while (!mountCursor.isAfterLast()) {
                        int mountId = mountCursor.getInt(mountIdIndex);
                        String name = mountCursor.getString(nameIndex);
                        String orgName = mountCursor.getString(orgNameIndex);
                        int orgId = mountCursor.getInt(orgIdIndex);
                        long use = mountCursor.getLong(useIndex);
                        long total = mountCursor.getLong(totalIndex);
                        long orgUse = mountCursor.getLong(orgUseIndex);
                        long orgTotal = mountCursor.getLong(orgTotalIndex);
                        String orgLogUrl = mountCursor.getString(orgLogUrlIndex);
                        String orgDescription = mountCursor.getString(orgDescriptionIndex);
                        int memberType = mountCursor.getInt(memberTypeIndex);
                        String property = mountCursor.getString(propertyIndex);
                        int orgType = mountCursor.getInt(orgTypeIndex);
                        long addDateline = mountCursor.getLong(addDatelineIndex);
                        int entId = mountCursor.getInt(entIdIndex);
                        int memberCount = mountCursor.getInt(memberCountIndex);
                        int ownerMemberId = mountCursor.getInt(ownMemberIdIndex);
                        int groupCount = mountCursor.getInt(groupCountIndex);
                        // roleids is not read here; fillMount is the reader that copies it into a
                        // MountInfo2.
                        String storagePoint = mountCursor.getString(storagePointIndex);
                        MountInfo2 mountInfo = new MountInfo2(mountId, name, orgId, entId, orgName, use, total,
                                orgUse, orgTotal, orgLogUrl, orgDescription, memberType, property, orgType, addDateline,
                                memberCount, ownerMemberId, groupCount, storagePoint);
                        mounts.add(mountInfo);

                        mountCursor.moveToNext();
                    }
                    mountCursor.close();

                }
            }
            return mounts;
        }
    }

    /**
     * Groups org mounts by enterprise id, leaving out mounts whose member type is the BOOKER
     * ordinal and mounts without an org. A mount is kept only if its entId matches an entry from
     * queryEnts(true), which includes the placeholder enterprise 0, so personal mounts with entId
     * 0 land under key 0 and mounts of enterprises whose state is not 1 are dropped.
     */
    public SparseArray<ArrayList<MountInfo2>> getMountsByEnt() {
        synchronized (lock) {
            SparseArray<ArrayList<MountInfo2>> mountByEnt = new SparseArray<ArrayList<MountInfo2>>();
            //过滤booker用mount
            ArrayList<MountInfo2> mounts = queryMounts("orgid!=0 AND membertype!=" + MountInfo2.MemberRole.BOOKER.ordinal(), null);
            ArrayList<EnterpriseData> ents = queryEnts(true);
            // Nested loop compares every mount with every enterprise; the list for a key is
            // created on its first match.
            for (MountInfo2 mountInfo : mounts) {
                for (EnterpriseData ent : ents) {
                    if (mountInfo.getEntId() == ent.getEntId()) {
                        int entId = ent.getEntId();
                        if (mountByEnt.get(entId) == null) {
                            mountByEnt.put(entId, new ArrayList<MountInfo2>());
                        }
                        mountByEnt.get(entId).add(mountInfo);
                    }
                }
            }

            return mountByEnt;
        }
    }

    /**
     * Returns compare_ent rows whose state is 1, in cursor order. With containCloud true a
     * placeholder enterprise with id 0 and the localized my-cloud-library title is put first, so
     * callers can treat personal mounts as belonging to enterprise 0.
     */
    public ArrayList<EnterpriseData> queryEnts(boolean containCloud) {
        synchronized (lock) {

            SQLiteDatabase db = DataBaseHelper.getMountsHelper(AppUtils.getContext()).getReadableDatabase();
            ArrayList<EnterpriseData> ents = new ArrayList<EnterpriseData>();

            if (containCloud) {
                EnterpriseData cloudEnt = new EnterpriseData();
                cloudEnt.setEntId(0);
                cloudEnt.setEntName(AppUtils.getContext().getString(R.string.tab_title_my_cloud_lib));
                ents.add(0, cloudEnt);
            }

            if (db != null && db.isOpen()) {
                Cursor entCursor = DatabaseOperator.getInstance().query("compare_ent", entColumns, "state=1",
                        null, null, db, null, null);

                if (entCursor != null) {
                    entCursor.moveToFirst();
                    while (!entCursor.isAfterLast()) {
                        int entId = entCursor.getInt(entIdColIndex);
                        String entName = entCursor.getString(entNameColIndex);
                        // membername is not read here; getEnt and getEntMemberName read that
                        // column.
                        String entAddTime = entCursor.getString(entAddTimeColIndex);
                        String property = entCursor.getString(entPropertyColIndex);
                        int addDateline = entCursor.getInt(entAddDatelineColIndex);
                        String roles = entCursor.getString(entRolesColIndex);
                        boolean enableManageMember = entCursor.getInt(entEnableManageMemberColIndex) == 1;
                        boolean enableCreateOrg = entCursor.getInt(entEnableCreateOrgColIndex) == 1;
                        boolean enablePublishNotice = entCursor.getInt(entEnablePublishNoticeColIndex) == 1;
                        boolean entAdmin = entCursor.getInt(entAdminColIndex) == 1;
                        boolean entSuperAdmin = entCursor.getInt(entSuperAdminColIndex) == 1;
                        int memberCount = entCursor.getInt(entMemberCountColIndex);
                        int state = entCursor.getInt(entStateColIndex);
                        int productId = entCursor.getInt(entProductIdColIndex);
                        int trial = entCursor.getInt(entTrialColIndex);
                        int expired = entCursor.getInt(entExpiredColIndex);
                        EnterpriseData data = new EnterpriseData(entId, entName, property, entAddTime, addDateline,
                                roles, enableManageMember, enableCreateOrg, enablePublishNotice, entAdmin, entSuperAdmin,
                                memberCount, state, productId, expired, trial);
                        ents.add(data);

                        entCursor.moveToNext();
                    }
                    entCursor.close();
                }
            }
            return ents;
        }
    }

    /**
     * Parses each compare_short_cuts row with ShortCutsListData.fromString and returns getItems()
     * of the last row that parses; rows that fail to parse are skipped, and with none the result
     * is an empty list.
     */
    public ArrayList<Object> getShortCutsRaw() {
        synchronized (lock) {
            SQLiteDatabase db = DataBaseHelper.getMountsHelper(AppUtils.getContext()).getReadableDatabase();
            ArrayList<Object> shortCuts = new ArrayList<>();
            if (db != null && db.isOpen()) {
                Cursor shortCutCursor = DatabaseOperator.getInstance().query("compare_short_cuts",
                        shortCutsColumns, null, null, null, db, null, null);

                if (shortCutCursor != null) {
                    shortCutCursor.moveToFirst();
                    while (!shortCutCursor.isAfterLast()) {
                        ShortCutsListData shortCutsListData = ShortCutsListData.fromString(shortCutCursor.getString(shortCutsIndex));
                        if (shortCutsListData != null) {
                            shortCuts = shortCutsListData.getItems();
                        }

                        shortCutCursor.moveToNext();
                    }
                    shortCutCursor.close();
                }

            }
            return shortCuts;
        }
    }

    /**
     * Prepends the shortcut to the stored list and writes it back as JSON. If compare_short_cuts
     * has no row, the loop never runs and the update matches nothing, so initShortCuts must have
     * created the row first.
     */
    public void addShortCut(ShortCutsData shortCut) {
        synchronized (lock) {
            SQLiteDatabase db = DataBaseHelper.getMountsHelper(AppUtils.getContext()).getWritableDatabase();
            ArrayList<ShortCutsData> shortCutsDataList = new ArrayList<>();
            if (db != null && db.isOpen()) {
                Cursor shortCutCursor = DatabaseOperator.getInstance().query("compare_short_cuts",
                        shortCutsColumns, null, null, null, db, null, null);
                shortCutCursor.moveToFirst();
                while (!shortCutCursor.isAfterLast()) {
                    ShortCutsListData shortCutsListData = ShortCutsListData.fromString(shortCutCursor.getString(shortCutsIndex));
                    if (shortCutsListData != null) {
                        // The list is replaced by the parsed row's getShortCuts() before the new
                        // entry is added at index 0, so the newest shortcut comes first.
                        shortCutsDataList = shortCutsListData.getShortCuts();
                    }
                    // Runs once per row, inside the loop; with the expected single row the
                    // shortcut is added once.
                    shortCutsDataList.add(0, shortCut);
                    shortCutCursor.moveToNext();
                }

                ContentValues values = new ContentValues();
                // Gson serializes the whole ShortCutsData list into the list column that the
                // readers later parse with ShortCutsListData.fromString.
                values.put("list", new com.google.gson.Gson().toJson(shortCutsDataList));
                DatabaseOperator.getInstance().update("compare_short_cuts",
                        values, null, null, db);

                shortCutCursor.close();
            }
        }
    }

    /**
     * Removes the first stored shortcut whose getValue() equals the argument's, then rewrites the
     * list as JSON for every row. With no row the update changes nothing.
     */
    public void removeShortCut(ShortCutsData shortCut) {
        synchronized (lock) {
            SQLiteDatabase db = DataBaseHelper.getMountsHelper(AppUtils.getContext()).getWritableDatabase();
            ArrayList<ShortCutsData> shortCutsDataList = new ArrayList<>();
            if (db != null && db.isOpen()) {
                Cursor shortCutCursor = DatabaseOperator.getInstance().query("compare_short_cuts",
                        shortCutsColumns, null, null, null, db, null, null);
                shortCutCursor.moveToFirst();
                while (!shortCutCursor.isAfterLast()) {
                    ShortCutsListData shortCutsListData = ShortCutsListData.fromString(shortCutCursor.getString(shortCutsIndex));
                    if (shortCutsListData != null) {
                        shortCutsDataList = shortCutsListData.getShortCuts();
                    }
                    for (ShortCutsData shortCutsData : shortCutsDataList) {
                        if (shortCutsData.getValue() == shortCut.getValue()) {
                            // break is needed: removing inside a for-each and then continuing
                            // would make the iterator throw ConcurrentModificationException. Only
                            // the first match is removed, so duplicates stay.
                            shortCutsDataList.remove(shortCutsData);
                            break;
                        }
                    }

                    shortCutCursor.moveToNext();
                }

                ContentValues values = new ContentValues();
                values.put("list", new com.google.gson.Gson().toJson(shortCutsDataList));
                DatabaseOperator.getInstance().update("compare_short_cuts",
                        values, null, null, db);

                shortCutCursor.close();
            }
        }
    }

    /**
     * Returns getCustomShortCuts() from the last parseable row; getShortCutMounts reads each
     * entry's value as a mount id.
     */
    public ArrayList<ShortCutsData> getMountShortCuts() {
        synchronized (lock) {
            SQLiteDatabase db = DataBaseHelper.getMountsHelper(AppUtils.getContext()).getReadableDatabase();
            ArrayList<ShortCutsData> shortCuts = new ArrayList<>();
            if (db != null && db.isOpen()) {
                Cursor shortCutCursor = DatabaseOperator.getInstance().query("compare_short_cuts",
                        shortCutsColumns, null, null, null, db, null, null);

                if (shortCutCursor != null) {
                    shortCutCursor.moveToFirst();
                    while (!shortCutCursor.isAfterLast()) {
                        ShortCutsListData shortCutsListData = ShortCutsListData.fromString(shortCutCursor.getString(shortCutsIndex));
                        if (shortCutsListData != null) {
                            shortCuts = shortCutsListData.getCustomShortCuts();
                        }
                        shortCutCursor.moveToNext();
                    }
                    shortCutCursor.close();

                }

            }
            return shortCuts;
        }
    }

    /**
     * Returns getSystemShortCuts() from the last parseable row; getShortCutEntIds reads each
     * entry's value as an enterprise id.
     */
    public ArrayList<ShortCutsData> getEntShortCuts() {
        synchronized (lock) {
            SQLiteDatabase db = DataBaseHelper.getMountsHelper(AppUtils.getContext()).getReadableDatabase();
            ArrayList<ShortCutsData> shortCuts = new ArrayList<>();
            if (db != null && db.isOpen()) {
                Cursor shortCutCursor = DatabaseOperator.getInstance().query("compare_short_cuts",
                        shortCutsColumns, null, null, null, db, null, null);

                if (shortCutCursor != null) {
                    shortCutCursor.moveToFirst();
                    while (!shortCutCursor.isAfterLast()) {
                        ShortCutsListData shortCutsListData = ShortCutsListData.fromString(shortCutCursor.getString(shortCutsIndex));
                        if (shortCutsListData != null) {
                            shortCuts = shortCutsListData.getSystemShortCuts();
                        }

                        shortCutCursor.moveToNext();
                    }
                    shortCutCursor.close();
                }

            }
            return shortCuts;
        }
    }

    /**
     * Lists entid of every compare_ent row with state 1, in cursor order; empty when the database
     * or cursor is unavailable.
     */
    public ArrayList<Integer> getEntIds() {
        synchronized (lock) {
            SQLiteDatabase db = DataBaseHelper.getMountsHelper(AppUtils.getContext()).getReadableDatabase();
            ArrayList<Integer> ids = new ArrayList<Integer>();
            if (db != null && db.isOpen()) {
                Cursor entCursor = DatabaseOperator.getInstance().query("compare_ent",
                        new String[]{"entid"}, "state=1", null, null, db, null, null);

                if (entCursor == null) {
                    return new ArrayList<Integer>();
                } else {
                    entCursor.moveToFirst();
                    while (!entCursor.isAfterLast()) {
                        ids.add(entCursor.getInt(0));
                        entCursor.moveToNext();
                    }
                    entCursor.close();
                }
            }
            return ids;
        }
    }

    /**
     * Builds an EnterpriseData from the compare_ent row for entId. Returns null only when the
     * query gives no cursor; when the database is closed or no row matches it returns an
     * EnterpriseData on which no setter was called.
     */
    public EnterpriseData getEnt(int entId) {
        synchronized (lock) {

            SQLiteDatabase db = DataBaseHelper.getMountsHelper(AppUtils.getContext()).getReadableDatabase();
            EnterpriseData entData = new EnterpriseData();
            if (db != null && db.isOpen()) {
                Cursor entCursor = DatabaseOperator.getInstance().query("compare_ent", entColumns,
                        "entid=" + entId, null, null, db, null, null);

                if (entCursor == null) {
                    return null;
                } else {
                    if (entCursor.moveToFirst()) {
                        String entName = entCursor.getString(entNameColIndex);
                        String entAddTime = entCursor.getString(entAddTimeColIndex);
                        String property = entCursor.getString(entPropertyColIndex);
                        int addDateline = entCursor.getInt(entAddDatelineColIndex);
                        String roles = entCursor.getString(entRolesColIndex);
                        boolean enableManageMember = entCursor.getInt(entEnableManageMemberColIndex) == 1;
                        boolean enableCreateOrg = entCursor.getInt(entEnableCreateOrgColIndex) == 1;
                        boolean enablePublishNotice = entCursor.getInt(entEnablePublishNoticeColIndex) == 1;
                        boolean entAdmin = entCursor.getInt(entAdminColIndex) == 1;
                        boolean entSuperAdmin = entCursor.getInt(entSuperAdminColIndex) == 1;
                        String memberName = entCursor.getString(entMemberNameColIndex);
                        int memberCount = entCursor.getInt(entMemberCountColIndex);
                        int state = entCursor.getInt(entStateColIndex);
                        int productId = entCursor.getInt(entProductIdColIndex);
                        int trial = entCursor.getInt(entTrialColIndex);
                        int expired = entCursor.getInt(entExpiredColIndex);
                        // The id comes from the argument rather than the cursor; they are equal
                        // because the query selected entid=entId.
                        entData.setEntId(entId);
                        entData.setEntName(entName);
                        entData.setProperty(property);
                        entData.setAddTime(entAddTime);
                        entData.setAddDateline(addDateline);
                        entData.setRoles(roles);
                        entData.setEnableManageMember(enableManageMember);
                        entData.setEnableCreateOrg(enableCreateOrg);
                        entData.setEnablePublishNotice(enablePublishNotice);
                        entData.setEntAdmin(entAdmin);
                        entData.setEntSuperAdmin(entSuperAdmin);
                        entData.setMemberCount(memberCount);
                        entData.setMemberName(memberName);
                        entData.setState(state);
                        entData.setProductId(productId);
                        entData.setTrial(trial);
                        entData.setExpired(expired);
                    }

                    entCursor.close();
                }
            }
            return entData;
        }
    }

    /**
     * Looks up an enterprise id by exact name with the name bound as a parameter; returns 0 when
     * nothing matches or the cursor is null.
     */
    public int getEntIdByName(String entName) {
        synchronized (lock) {

            SQLiteDatabase db = DataBaseHelper.getMountsHelper(AppUtils.getContext()).getReadableDatabase();
            int entId = 0;
            if (db != null && db.isOpen()) {
                Cursor entCursor = DatabaseOperator.getInstance().query("compare_ent", entColumns,
                        "entname=?", new String[]{String.valueOf(entName)}, null, db, null, null);

                if (entCursor == null) {
                    return 0;
                } else {
                    if (entCursor.moveToFirst()) {
                        entId = entCursor.getInt(entIdColIndex);
                    }

                    entCursor.close();
                }
            }
            return entId;
        }
    }

    /**
     * Parses the stored roles string by loading it into a temporary EnterpriseData and asking for
     * getRoleList(); returns an empty list when the enterprise row is missing.
     */
    public ArrayList<EntRoleData> getEntRoles(int entId) {
        synchronized (lock) {

            SQLiteDatabase db = DataBaseHelper.getMountsHelper(AppUtils.getContext()).getReadableDatabase();
            EnterpriseData entData;
            ArrayList<EntRoleData> roleList = new ArrayList<>();
            if (db != null && db.isOpen()) {
                Cursor entCursor = DatabaseOperator.getInstance().query("compare_ent", entColumns,
                        "entid=" + entId, null, null, db, null, null);

                if (entCursor != null) {
                    if (entCursor.moveToFirst()) {
                        entData = new EnterpriseData();
                        String roles = entCursor.getString(entRolesColIndex);
                        entData.setRoles(roles);
                        roleList = entData.getRoleList();
                    }
                    entCursor.close();
                }
            }
            return roleList;
        }
    }


    /**
     * Returns the enterprise's membername column, "" when there is no row, and null if the stored
     * value is SQL NULL, since Cursor.getString returns null for NULL.
     */
    public String getEntMemberName(int entId) {
        synchronized (lock) {

            SQLiteDatabase db = DataBaseHelper.getMountsHelper(AppUtils.getContext()).getReadableDatabase();
            String memberName = "";
            if (db != null && db.isOpen()) {
                Cursor entCursor = DatabaseOperator.getInstance().query("compare_ent", entColumns,
                        "entid=" + entId, null, null, db, null, null);
                if (entCursor != null) {
                    if (entCursor.getCount() > 0 && entCursor.moveToFirst()) {
                        memberName = entCursor.getString(entMemberNameColIndex);
                    }
                    entCursor.close();
                }
            }
            return memberName;
        }
    }

    /**
     * Maps role id to role name for the enterprise, plus key -1 for the owner label from
     * resources. -1 is put after the loop, so it replaces any stored role whose id is -1.
     */
    public SparseArray<String> getEntRoleNames(int entId, Context context) {
        SparseArray<String> names = new SparseArray<>();
        ArrayList<EntRoleData> entRoleDatas = getEntRoles(entId);
        for (EntRoleData entRoleData : entRoleDatas) {
            names.put(entRoleData.getId(), entRoleData.getName());
        }
        names.put(-1, context.getString(R.string.lib_setting_owner_text));
        return names;
    }

    /**
     * 搜索团队
     */
    public ArrayList<MountInfo2> searchMountsByOrgName(String orgName, int limit) {
        // Searches compare_mounts for org names containing orgName anywhere, e.g. "des" becomes
        // the pattern "%des%", returning at most limit rows. Owner id, group count, role ids and
        // storage point are not read here, unlike fillMount.
        synchronized (lock) {

            SQLiteDatabase db = DataBaseHelper.getMountsHelper(AppUtils.getContext()).getReadableDatabase();
            // limit is concatenated as a number while the pattern is bound to the ? placeholder.
            String querySql = "SELECT " + DateUtil.join(mountColumns, ",") + " FROM compare_mounts WHERE orgname  LIKE ? LIMIT " + limit;
            Cursor mountCursor = DatabaseOperator.getInstance().rawQuery(querySql, new String[]{"%" + orgName + "%"}, db);

            ArrayList<MountInfo2> mounts = new ArrayList<MountInfo2>();
            if (mountCursor != null) {
                if (mountCursor.getCount() > 0) {
                    mountCursor.moveToFirst();
                    while (!mountCursor.isAfterLast()) {
                        MountInfo2 mountInfo = new MountInfo2();
                        mountInfo.setMountId(mountCursor.getInt(mountIdIndex));
                        mountInfo.setMemberName(mountCursor.getString(nameIndex));
                        mountInfo.setOrgName(mountCursor.getString(orgNameIndex));
                        mountInfo.setOrgId(mountCursor.getInt(orgIdIndex));
                        mountInfo.setSizeTotal(mountCursor.getLong(totalIndex));
                        mountInfo.setSizeUse(mountCursor.getLong(useIndex));
                        mountInfo.setSizeOrgUse(mountCursor.getLong(orgUseIndex));
                        mountInfo.setSizeOrgTotal(mountCursor.getLong(orgTotalIndex));
                        mountInfo.setOrgLogoUrl(mountCursor.getString(orgLogUrlIndex));
                        mountInfo.setOrgDescription(mountCursor.getString(orgDescriptionIndex));
                        mountInfo.setMemberType(mountCursor.getInt(memberTypeIndex));
                        mountInfo.setProperty(mountCursor.getString(propertyIndex), true);
                        mountInfo.setOrgType(mountCursor.getInt(orgTypeIndex));
                        mountInfo.setAddDateline(mountCursor.getLong(addDatelineIndex));
                        mountInfo.setEntId(mountCursor.getInt(entIdIndex));
                        mountInfo.setMemberCount(mountCursor.getInt(memberCountIndex));
                        mounts.add(mountInfo);

                        mountCursor.moveToNext();
                    }
                }
                mountCursor.close();
            }
            return mounts;
        }
    }

    /**
     * Copies the compare_mounts row for mountId into the caller's object and returns true when
     * found; on false the object is left untouched. Storage point is not copied.
     */
    public boolean fillMount(int mountId, MountInfo2 mountInfo) {
        synchronized (lock) {

            SQLiteDatabase db = DataBaseHelper.getMountsHelper(AppUtils.getContext()).getReadableDatabase();
            Cursor mountCursor = DatabaseOperator.getInstance().query("compare_mounts", mountColumns,
                    "mountid =" + mountId, null, null, db, null, null);
            boolean isFind = false;
            if (mountCursor != null) {
                if (mountCursor.getCount() > 0 && mountCursor.moveToFirst()) {
                    mountInfo.setMountId(mountId);
                    mountInfo.setMemberName(mountCursor.getString(nameIndex));
                    mountInfo.setOrgName(mountCursor.getString(orgNameIndex));
                    mountInfo.setOrgId(mountCursor.getInt(orgIdIndex));
                    mountInfo.setSizeTotal(mountCursor.getLong(totalIndex));
                    mountInfo.setSizeUse(mountCursor.getLong(useIndex));
                    mountInfo.setSizeOrgUse(mountCursor.getLong(orgUseIndex));
                    mountInfo.setSizeOrgTotal(mountCursor.getLong(orgTotalIndex));
                    mountInfo.setOrgLogoUrl(mountCursor.getString(orgLogUrlIndex));
                    mountInfo.setOrgDescription(mountCursor.getString(orgDescriptionIndex));
                    mountInfo.setMemberType(mountCursor.getInt(memberTypeIndex));
                    mountInfo.setProperty(mountCursor.getString(propertyIndex), true);
                    mountInfo.setOrgType(mountCursor.getInt(orgTypeIndex));
                    mountInfo.setAddDateline(mountCursor.getLong(addDatelineIndex));
                    mountInfo.setEntId(mountCursor.getInt(entIdIndex));
                    mountInfo.setMemberCount(mountCursor.getInt(memberCountIndex));
                    mountInfo.setOwnerMemberId(mountCursor.getInt(ownMemberIdIndex));
                    mountInfo.setGroupCount(mountCursor.getInt(groupCountIndex));
                    mountInfo.setRoleIds(mountCursor.getString(roleIdsIndex));

                    isFind = true;
                }
                mountCursor.close();
            }

            return isFind;
        }
    }

    /**
     * Writes the shortcut list string inside a transaction; an exception is logged and, because
     * setTransactionSuccessful was not reached, endTransaction rolls the write back.
     */
    public void initShortCuts(String list) {
        synchronized (lock) {

            SQLiteDatabase db = DataBaseHelper.getMountsHelper(AppUtils.getContext())
                    .getWritableDatabase();
            if (db != null && db.isOpen()) {
                db.beginTransaction();
                try {
                    saveShortCutsToDb(list, db);

                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    Logger.error("MountDataBaseManager", "initShortCutsTable:" + e.getMessage());
                } finally {
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * Reconciles compare_mounts with a fresh list. Stored mounts equal to an incoming one are left
     * alone, those with the same mount id but different content are rewritten, and those with no
     * incoming counterpart are deleted. The caller's list is modified: unchanged entries are
     * removed from it.
     */
    public void initMounts(ArrayList<MountInfo2> mounts) {
        synchronized (lock) {

            SQLiteDatabase db = DataBaseHelper.getMountsHelper(AppUtils.getContext())
                    .getWritableDatabase();
            // Reads every stored mount before the transaction starts; the comparison below uses
            // MountInfo2.equals.
            ArrayList<MountInfo2> mysMounts = queryMounts(null, null);

            //查看数据库有多少相同数据
            ArrayList<MountInfo2> samUser = new ArrayList<MountInfo2>();
            // Each stored mount is dropped from mysMounts on its first incoming match, either
            // equal (kept as unchanged in samUser) or same id (to be rewritten). Whatever remains
            // afterwards has no incoming counterpart. Example: stored 1, 2, 3 and incoming 1
            // (same), 2 (changed), 4 leave samUser {1} and mysMounts {3}.
            for (Iterator<MountInfo2> iterator = mysMounts.iterator(); iterator.hasNext(); ) {
                MountInfo2 mysMountInfo = iterator.next();
                for (MountInfo2 mountInfo : mounts) {
                    if (mysMountInfo.equals(mountInfo)) {
                        samUser.add(mountInfo);
                        iterator.remove();
                        break;
                    } else if (mysMountInfo.getMountId() == mountInfo.getMountId()) {
                        iterator.remove();
                        break;
                    }
                }
            }

            Logger.debug("sql", "initMountsTable:same list:" + samUser.size());

            // Strips unchanged mounts from the caller's list; in the example mounts becomes 2 and
            // 4, so 2 is updated and 4 inserted.
            for (Iterator<MountInfo2> iterator = mounts.iterator(); iterator.hasNext(); ) {
                MountInfo2 mountInfo = iterator.next();
                //获取需添加数据
                for (MountInfo2 samMountInfo : samUser) {
                    if (samMountInfo.equals(mountInfo)) {
                        iterator.remove();
                        break;
                    }
                }
            }

            if (db != null && db.isOpen()) {
                db.beginTransaction();
                try {
                    // Saves run before deletes inside one transaction, so a failure in either
                    // rolls back both and the table keeps its previous contents.
                    for (MountInfo2 mountInfo : mounts) {
                        saveMountToDb(mountInfo, db);
                    }

                    for (MountInfo2 mountInfo : mysMounts) {
                        //删除已过期数据
                        if (mountInfo != null)
                            DatabaseOperator.getInstance().delete("compare_mounts",
                                    "mountid =" + mountInfo.getMountId(), (String[]) null, db);
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    Logger.error("MountDataBaseManager", "initMountsTable:" + e.getMessage());
                } finally {
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * Sets the entsuperadmin flag to 1 or 0 only if the enterprise row exists; no row is inserted.
     */
    public void setEntSuperAdmin(boolean isAdmin, int entId) {
        synchronized (lock) {
            SQLiteDatabase db = DataBaseHelper.getMountsHelper(AppUtils.getContext()).getReadableDatabase();
            Cursor entCursor = DatabaseOperator.getInstance().query("compare_ent", null, "entid=" + entId,
                    null, null, db, null, null);
            ContentValues values = new ContentValues();
            values.put("entsuperadmin", isAdmin ? 1 : 0);
            if (entCursor != null && entCursor.getCount() != 0) {
                DatabaseOperator.getInstance().update("compare_ent", values,
                        "entid=" + entId, null, db);
            }
            if (entCursor != null)
                entCursor.close();
        }
    }

    /**
     * Upserts one compare_ent row keyed by entid, writing every column including roles, expired
     * and trial; booleans are stored as 1 or 0.
     */
    private void saveEntToDb(EnterpriseData ent, SQLiteDatabase db) {
        synchronized (lock) {
            Cursor entCursor = DatabaseOperator.getInstance().query("compare_ent", null,
                    "entid=" + ent.getEntId(), null, null, db, null, null);
            ContentValues values = new ContentValues();

            values.put("entid", ent.getEntId());
            values.put("entname", ent.getEntName());
            values.put("adddateline", ent.getAddDateline());
            values.put("addtime", ent.getAddTime());
            values.put("property", ent.getProperty());
            values.put("roles", ent.getRoles());
            values.put("enablemanagemember", ent.getEnableManageMember() ? 1 : 0);
            values.put("enablecreateorg", ent.getEnableCreateOrg() ? 1 : 0);
            values.put("enablepublishnotice", ent.getEnablePublishNotice() ? 1 : 0);
            values.put("entadmin", ent.getEntAdmin() ? 1 : 0);
            values.put("entsuperadmin", ent.getEntSuperAdmin() ? 1 : 0);
            values.put("membername", ent.getMemberName());
            values.put("membercount", ent.getMemberCount());
            values.put("state", ent.getState());
            values.put("productid", ent.getProductId());
            values.put("expired", ent.getExpired());
            values.put("trial", ent.getTrial());

            if (entCursor != null && entCursor.getCount() != 0) {
                DatabaseOperator.getInstance().update("compare_ent", values,
                        "entid=" + ent.getEntId(), null, db);
            } else {
                String columnsStr = DateUtil.join(entColumns, ",");
                DatabaseOperator.getInstance().insert("compare_ent", columnsStr, values, db);
            }

            if (entCursor != null)
                entCursor.close();
        }

    }

    /**
     * Rewrites the enterprise's roles JSON. Every stored role with the same id is removed first,
     * then ADD and UPDATE append the new role at the end while DEL adds nothing. Example: ids 1,
     * 2, 3 with UPDATE of 2 give 1, 3, 2. Nothing is written when the enterprise row is missing.
     */
    public void updateEntRole(EntRoleData entRoleData, int entId, WriteAction action) {
        synchronized (lock) {
            // getEntRoles re-enters the same lock and closes its own cursor before this method
            // runs its query.
            ArrayList<EntRoleData> roles = getEntRoles(entId);
            SQLiteDatabase db = DataBaseHelper.getMountsHelper(AppUtils.getContext()).getWritableDatabase();
            Cursor entCursor = DatabaseOperator.getInstance().query("compare_ent", null, "entid=" + entId,
                    null, null, db, null, null);

            // Using the iterator's remove rather than the list's keeps the loop valid while
            // deleting matches, and removes every duplicate of the id.
            for (Iterator<EntRoleData> iterator = roles.iterator(); iterator.hasNext(); ) {
                EntRoleData role = iterator.next();
                if (role.getId() == entRoleData.getId()) {
                    iterator.remove();
                }
            }
            switch (action) {
                case UPDATE:
                case ADD:
                    roles.add(entRoleData);
                    break;
                case DEL:
                    break;
            }

            ArrayList<Object> rolesInfo = new ArrayList<>();
            for (EntRoleData role : roles) {
                // Each role is turned into its toJsonHashMap() form before Gson serializes the
                // list, so the stored format follows that map rather than EntRoleData's fields.
                rolesInfo.add(role.toJsonHashMap());
            }
            ContentValues values = new ContentValues();
            values.put("roles", new com.google.gson.Gson().toJson(rolesInfo));

            if (entCursor != null) {
                if (entCursor.getCount() > 0)
                    DatabaseOperator.getInstance().update("compare_ent", values, "entid=" + entId, null, db);

                entCursor.close();
            }

        }

    }

    /**
     * Reconciles compare_ent with a fresh list inside one transaction. Only state 1 enterprises
     * are saved, and stored enterprises are compared only with state 1 rows, since
     * queryEnts(false) reads nothing else. The caller's list loses entries equal to stored ones.
     */
    public void initEnts(ArrayList<EnterpriseData> ents) {
        synchronized (lock) {
            SQLiteDatabase db = DataBaseHelper.getMountsHelper(AppUtils.getContext())
                    .getWritableDatabase();

            ArrayList<EnterpriseData> mysEnts = queryEnts(false);

            //查看数据库有多少相同数据
            ArrayList<EnterpriseData> samEnts = new ArrayList<>();
            // A stored enterprise leaves mysEnts when it equals an incoming one or shares its id
            // with an incoming one whose state is 1; the rest are deleted later. Example: stored
            // 10 and 11, incoming 10 (changed, state 1) and 12 (state 0) leave mysEnts {11}.
            for (Iterator<EnterpriseData> iterator = mysEnts.iterator(); iterator.hasNext(); ) {
                EnterpriseData ent = iterator.next();

                for (EnterpriseData newEnt : ents) {
                    if (ent.equals(newEnt)) {
                        samEnts.add(newEnt);
                        iterator.remove();
                    } else if (ent.getEntId() == newEnt.getEntId() && newEnt.getState() == 1) {
                        iterator.remove();
                    }
                }
            }

            // Removes enterprises that are already stored unchanged; in the example 10 and 12
            // remain, 10 is updated and 12 skipped for its state.
            for (Iterator<EnterpriseData> iterator = ents.iterator(); iterator.hasNext(); ) {
                EnterpriseData ent = iterator.next();
                for (EnterpriseData samEnt : samEnts) {
                    if (samEnt.equals(ent)) {
                        iterator.remove();
                    }
                }
            }

            if (db != null && db.isOpen()) {
                db.beginTransaction();
                try {
                    for (EnterpriseData ent : ents) {
                        if (ent.getState() == 1) {
                            saveEntToDb(ent, db);
                        }
                    }

                    // Deletes stored enterprises with no live incoming counterpart, such as 11 in
                    // the example, after the saves and in the same transaction.
                    for (EnterpriseData ent : mysEnts) {
                        //删除已过期数据
                        if (ent != null)
                            DatabaseOperator.getInstance().delete("compare_ent",
                                    "entid=" + ent.getEntId(), (String[]) null, db);
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    Logger.error("MountDataBaseManager", "initEntsTable:" + e.getMessage());
                } finally {
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * Updates name, permission flags, member name, property and state of an existing enterprise;
     * roles, member count, expired, trial and product id keep their stored values, and a missing
     * row is not inserted.
     */
    public void updateEnt(EnterpriseData enterpriseData) {
        synchronized (lock) {
            SQLiteDatabase db = DataBaseHelper.getMountsHelper(AppUtils.getContext()).getWritableDatabase();
            Cursor entCursor = DatabaseOperator.getInstance().query("compare_ent", null, "entid=" + enterpriseData.getEntId(),
                    null, null, db, null, null);
            ContentValues values = new ContentValues();
            values.put("entname", enterpriseData.getEntName());
            values.put("enablemanagemember", enterpriseData.getEnableManageMember() ? 1 : 0);
            values.put("enablecreateorg", enterpriseData.getEnableCreateOrg() ? 1 : 0);
            values.put("enablepublishnotice", enterpriseData.getEnablePublishNotice() ? 1 : 0);
            values.put("entadmin", enterpriseData.getEntAdmin() ? 1 : 0);
            values.put("entsuperadmin", enterpriseData.getEntSuperAdmin() ? 1 : 0);
            values.put("membername", enterpriseData.getMemberName());
            values.put("property", enterpriseData.getProperty());
            values.put("state", enterpriseData.getState());

            if (entCursor != null && entCursor.getCount() != 0) {
                DatabaseOperator.getInstance().update("compare_ent", values,
                        "entid=" + enterpriseData.getEntId(), null, db);
            }

            if (entCursor != null)
                entCursor.close();
        }
    }

    /**
     * Stores a new member count only when the enterprise row exists; the count is written as
     * given, without validation.
     */
    public void updateEntMemberCount(int entId, int memberCount) {
        synchronized (lock) {
            Logger.debug("MountDataBaseManager", "updateEntMemberCount: entId:" + entId + ":" + memberCount);
            SQLiteDatabase db = DataBaseHelper.getMountsHelper(AppUtils.getContext()).getReadableDatabase();
            if (db != null && db.isOpen()) {
                String where = "entid=" + entId;
                Cursor entCursor = DatabaseOperator.getInstance().query("compare_ent", new String[]{"membercount"}, where, null, null, db, null, null);
                ContentValues values = new ContentValues();
                values.put("membercount", memberCount);
                if (entCursor != null && entCursor.getCount() > 0) {
                    DatabaseOperator.getInstance().update("compare_ent", values, where, null, db);
                }

                if (entCursor != null) {
                    entCursor.close();
                }
            }
        }
    }

    /**
     * True only if the id belongs to a custom shortcut whose mount is still in compare_mounts,
     * because getShortCutMounts drops shortcuts it cannot load.
     */
    public boolean isMountShortCut(int mountId) {
        ArrayList<MountInfo2> mounts = getShortCutMounts();
        if (mounts.size() == 0)
            return false;
        for (MountInfo2 mountInfo : mounts) {
            if (mountId == mountInfo.getMountId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the system shortcut values only; it does not check that the enterprise exists in
     * compare_ent.
     */
    public boolean isEntShortCut(int entId) {
        ArrayList<Integer> ents = getShortCutEntIds();
        if (ents.size() <= 0)
            return false;
        for (int id : ents) {
            if (entId == id)
                return true;
        }
        return false;
    }

    /**
     * Resolves each custom shortcut's value as a mount id through fillMount and keeps only mounts
     * that loaded with a positive id, preserving shortcut order.
     */
    public ArrayList<MountInfo2> getShortCutMounts() {
        ArrayList<MountInfo2> result = new ArrayList<>();
        ArrayList<ShortCutsData> shortCutsDatas = getMountShortCuts();
        for (int i = 0; i < shortCutsDatas.size(); i++) {
            int mountId = shortCutsDatas.get(i).getValue();
            MountInfo2 mountInfo = new MountInfo2();
            MountDataBaseManager.getInstance().fillMount(mountId, mountInfo);
            if (mountInfo.getMountId() > 0)
                result.add(mountInfo);
        }
        return result;
    }

    /**
     * Collects the value of each system shortcut in stored order.
     */
    public ArrayList<Integer> getShortCutEntIds() {
        ArrayList<Integer> result = new ArrayList<>();
        ArrayList<ShortCutsData> shortCutsDatas = getEntShortCuts();
        for (int i = 0; i < shortCutsDatas.size(); i++) {
            result.add(shortCutsDatas.get(i).getValue());
        }
        return result;
    }

    /**
     * 更新团队名称
     */
    public void updateOrgName(int orgId, String orgName) {
        // Renames every compare_mounts row of the org, since several mounts can share one orgid;
        // the "orgname " key matches the mountColumns entry.
        synchronized (lock) {
            SQLiteDatabase db = DataBaseHelper.getMountsHelper(AppUtils.getContext()).getWritableDatabase();
            if (db != null && db.isOpen()) {
                ContentValues values = new ContentValues();
                values.put("orgname ", orgName);
                db.update("compare_mounts", values, "orgid=" + orgId, null);
            }
        }
    }

    /**
     * 更新团队 logo 地址
     */
    public void updateOrgLogUrl(int orgId, String logUrl) {
        // Updates the logo URL on every mount row of the org, calling SQLiteDatabase.update
        // directly instead of DatabaseOperator.
        synchronized (lock) {
            SQLiteDatabase db = DataBaseHelper.getMountsHelper(AppUtils.getContext()).getWritableDatabase();
            if (db != null && db.isOpen()) {
                ContentValues values = new ContentValues();
                values.put("orglogurl", logUrl);
                db.update("compare_mounts", values, "orgid=" + orgId, null);
            }
        }
    }

    /**
     * Upserts the permission for one mount and path; the path is bound as a parameter in both the
     * lookup and the update. The memberid column is not written here.
     */
    public void saveMemberFolderPermission(int mountId, String fullPath, String permission) {
        synchronized (lock) {
            SQLiteDatabase db = DataBaseHelper.getMountsHelper(AppUtils.getContext()).getWritableDatabase();
            if (db != null && db.isOpen()) {
                String where = "mountid=" + mountId + " AND fullpath= ?";
                Cursor cursor = DatabaseOperator.getInstance().query("member_folder_permission", memberFolderColumns, where, new String[]{fullPath}, null, db, null, null);

                ContentValues values = new ContentValues();
                values.put("mountid", mountId);
                values.put("fullpath", fullPath);
                values.put("permission", permission);
                if (cursor != null && cursor.getCount() > 0) {
                    DatabaseOperator.getInstance().update("member_folder_permission", values, where, new String[]{fullPath}, db);
                } else {
                    String columnsStr = DateUtil.join(memberFolderColumns, ",");
                    DatabaseOperator.getInstance().insert("member_folder_permission", columnsStr, values, db);
                }

                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Returns the stored permission for the mount and path, "" when there is no row or no open
     * database, and null when the stored value is SQL NULL.
     */
    public String getMemberFolderPermission(int mountId, String fullPath) {
        synchronized (lock) {
            SQLiteDatabase db = DataBaseHelper.getMountsHelper(AppUtils.getContext()).getReadableDatabase();
            if (db != null && db.isOpen()) {
                String where = "mountid=" + mountId + " AND fullpath= ?";
                Cursor cursor = DatabaseOperator.getInstance().query("member_folder_permission", memberFolderColumns, where, new String[]{fullPath}, null, db, null, null);

                String permission = "";
                if (cursor != null) {
                    if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                        permission = cursor.getString(memberFolderPermissionIndex);
                    }
                    cursor.close();
                }
                return permission;
            }
        }
        return "";
    }

    /**
     * Group counterpart of saveMemberFolderPermission, keyed the same way by mountid and fullpath;
     * the groudid column is not written.
     */
    public void saveGroupFolderPermission(int mountId, String fullPath, String permission) {
        synchronized (lock) {
            SQLiteDatabase db = DataBaseHelper.getMountsHelper(AppUtils.getContext()).getWritableDatabase();
            if (db != null && db.isOpen()) {
                String where = "mountid=" + mountId + " AND fullpath= ?";
                Cursor cursor = DatabaseOperator.getInstance().query("group_folder_permission", groupFolderColumns, where, new String[]{fullPath}, null, db, null, null);

                ContentValues values = new ContentValues();
                values.put("mountid", mountId);
                values.put("fullpath", fullPath);
                values.put("permission", permission);
                if (cursor != null && cursor.getCount() > 0) {
                    DatabaseOperator.getInstance().update("group_folder_permission", values, where, new String[]{fullPath}, db);
                } else {
                    String columnsStr = DateUtil.join(groupFolderColumns, ",");
                    DatabaseOperator.getInstance().insert("group_folder_permission", columnsStr, values, db);
                }

                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Reads the permission column of group_folder_permission for the mount and path, with "" as
     * the default in the same cases as the member variant.
     */
    public String getGroupFolderPermission(int mountId, String fullPath) {
        synchronized (lock) {
            SQLiteDatabase db = DataBaseHelper.getMountsHelper(AppUtils.getContext()).getReadableDatabase();
            if (db != null && db.isOpen()) {
                String where = "mountid=" + mountId + " AND fullpath= ?";
                Cursor cursor = DatabaseOperator.getInstance().query("group_folder_permission", groupFolderColumns, where, new String[]{fullPath}, null, db, null, null);

                String permission = "";
                if (cursor != null) {
                    if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                        permission = cursor.getString(groupFolderPermissionIndex);
                    }
                    cursor.close();
                }
                return permission;
            }
        }
        return "";
    }

    /**
     * Change kind passed to updateEntRole: ADD and UPDATE both append after removing the old entry
     * with the same id, and DEL only removes.
     */
    public enum WriteAction {
        ADD, UPDATE, DEL;
    }

}
