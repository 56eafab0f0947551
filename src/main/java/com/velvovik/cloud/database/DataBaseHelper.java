/*
 * Serves several separate SQLite database files from one SQLiteOpenHelper subclass, and decides
 * which schema to build or migrate by checking which file name the database path contains. Static
 * getters create one helper per file on first use, using double-checked locking on the class
 * monitor. The per-user compare and dialog-message files are kept in SparseArrays keyed by user
 * id. onCreate builds the current schema for a new file, and onUpgrade applies column additions or
 * rebuilds for listed pairs of old and new versions. closeAll closes every cached helper, each
 * under the lock of the manager tied to that database, and clears the references so the next
 * getter call opens a new helper.
 */
package com.velvovik.cloud.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.manager.ChatDataBaseManager;
import com.velvovik.cloud.manager.ContactCache;
import com.velvovik.cloud.manager.DownloadManager;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.manager.SyncCache;
import com.velvovik.library.util.Logger;

/**
 * Each instance wraps one database file. The name given to the constructor is also what onCreate
 * and onUpgrade test with String.contains, and the first matching name in their if-chains decides
 * the schema. A path that contains none of the names below gets no tables at all.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

    /**
     * File names used both to build paths and to pick a schema. The compare and dialog-message
     * names follow a per-user directory, the file-sync, mounts and member names follow
     * AppSettings.getUserDir(), and the provider name is used on its own.
     */
    static final String DATABASE_COMPARE_NAME = "compare.db";
    static final String DATABASE_FILE_SYNC_NAME = "file_sync.db";
    static final String DATABASE_MOUNTS_NAME = "mounts.db";
    static final String DATABASE_PROVIDER_NAME = "provider.db";
    static final String DATABASE_MEMBER_NAME = "member.db";
    static final String DATABASE_DIALOG_MESSAGE_NAME = "dialogmessage.db";

    /**
     * Cached helpers. They are volatile so that the unlocked first null check in each getter sees
     * an instance another thread has fully published.
     */
    private static volatile DataBaseHelper providerInstance;
    /**
     * Maps user id to that user's compare.db helper. The map is created on first use and set back
     * to null by closeAll.
     */
    private static volatile SparseArray<DataBaseHelper> compareInstances;
    private static volatile DataBaseHelper fileSyncInstance;
    private static volatile DataBaseHelper mountsInstance;
    private static volatile DataBaseHelper legacyInstance;
    private static volatile DataBaseHelper memberInstance;
    /**
     * Maps user id to that user's dialogmessage.db helper, with the same lifecycle as
     * compareInstances.
     */
    private static volatile SparseArray<DataBaseHelper> dialogMessageInstances;

    /**
     * Returns the single helper for provider.db at schema version 8 and creates it on the first
     * call. The name has no directory part, so SQLiteOpenHelper resolves it in the app's default
     * database directory.
     */
    public static DataBaseHelper getProviderHelper(Context context) {
        if (providerInstance == null) {
            synchronized (DataBaseHelper.class) {
                // Checked again under the lock, because another thread may have created the helper
                // while this one waited.
                if (providerInstance == null) {
                    providerInstance = new DataBaseHelper(context, DATABASE_PROVIDER_NAME, null, 8);
                }
            }
        }
        return providerInstance;
    }

    /**
     * Returns the helper for one user's dialogmessage.db at version 1, creating it on first
     * request. onCreate gives these files only a compare_sync table, and onUpgrade has no branch
     * for this name.
     */
    public static DataBaseHelper getDialogMessageHelper(Context context, int userId) {
        // Reads the volatile field once, so the rest of the call works with a single map even if
        // closeAll sets the field to null in between.
        SparseArray<DataBaseHelper> map = dialogMessageInstances;
        if (map == null) {
            synchronized (DataBaseHelper.class) {
                // Read again under the lock so that two first callers end up sharing one map.
                map = dialogMessageInstances;
                if (map == null) {
                    map = new SparseArray<>();
                    dialogMessageInstances = map;
                }
            }
        }

        // The lookup under the class lock stops two callers that race for the same user from each
        // creating a helper, and a map that closeAll drops meanwhile is not read again.
        synchronized (DataBaseHelper.class) {
            DataBaseHelper instance = map.get(userId);
            if (instance == null) {
                // The context only matters when the helper is created. Later calls for the same
                // user get the cached helper whatever context they pass.
                instance = new DataBaseHelper(context, AppSettings.getUserDirById(userId) + DATABASE_DIALOG_MESSAGE_NAME, 1);
                map.put(userId, instance);
            }
            return instance;
        }
    }

    /**
     * Returns one user's compare.db helper at version 7, using the same map-then-locked-lookup
     * pattern as getDialogMessageHelper. For user 5, for example, the path is
     * AppSettings.getUserDirById(5) followed by "compare.db".
     */
    public static DataBaseHelper getCompareHelper(Context context, int userId) {
        SparseArray<DataBaseHelper> map = compareInstances;
        if (map == null) {
            synchronized (DataBaseHelper.class) {
                map = compareInstances;
                if (map == null) {
                    map = new SparseArray<>();
                    compareInstances = map;
                }
            }
        }

        // The locked lookup has the same purpose as in getDialogMessageHelper: one helper per user
        // id even when callers race.
        synchronized (DataBaseHelper.class) {
            DataBaseHelper instance = map.get(userId);
            if (instance == null) {
                instance = new DataBaseHelper(context, AppSettings.getUserDirById(userId) + DATABASE_COMPARE_NAME, 7);
                map.put(userId, instance);
            }
            return instance;
        }
    }

    /**
     * Returns the single file_sync.db helper at version 2. AppSettings.getUserDir() is read only
     * when the helper is created, so the path stays fixed until closeAll clears the field.
     */
    public static DataBaseHelper getFileSyncHelper(Context context) {
        if (fileSyncInstance == null) {
            synchronized (DataBaseHelper.class) {
                if (fileSyncInstance == null) {
                    fileSyncInstance = new DataBaseHelper(context, AppSettings.getUserDir() + DATABASE_FILE_SYNC_NAME, 2);
                }
            }
        }
        return fileSyncInstance;
    }

    /**
     * Returns the single mounts.db helper at version 20, with its path built from
     * AppSettings.getUserDir() when it is created.
     */
    public static DataBaseHelper getMountsHelper(Context context) {
        if (mountsInstance == null) {
            synchronized (DataBaseHelper.class) {
                if (mountsInstance == null) {
                    mountsInstance = new DataBaseHelper(context, AppSettings.getUserDir() + DATABASE_MOUNTS_NAME, 20);
                }
            }
        }
        return mountsInstance;
    }

    /**
     * Returns the single member.db helper at version 9, with its path built from
     * AppSettings.getUserDir() when it is created.
     */
    public static DataBaseHelper getMemberHelper(Context context) {
        if (memberInstance == null) {
            synchronized (DataBaseHelper.class) {
                if (memberInstance == null) {
                    memberInstance = new DataBaseHelper(context, AppSettings.getUserDir() + DATABASE_MEMBER_NAME, 9);
                }
            }
        }
        return memberInstance;
    }

    private DataBaseHelper(Context context, String name,
                           SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Lets callers open any file and version outside the cached getters. Such a helper is not
     * stored in a static field, so closeAll does not close it.
     */
    public DataBaseHelper(Context context, String name, int version) {
        this(context, name, null, version);
    }

    /**
     * SQLiteOpenHelper calls this only when a file is first created. It builds the newest layout
     * directly, so a new file never passes through onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.e("DataBaseHelper", "onCreate");

        if (db.getPath().contains(DATABASE_COMPARE_NAME)) {
            createCompareTables(db);
        } else if (db.getPath().contains(DATABASE_FILE_SYNC_NAME)) {
            createFileSyncTable(db);
        } else if (db.getPath().contains(DATABASE_MOUNTS_NAME)) {
            // mounts.db gets six tables: compare_mounts, compare_mounts_relative, compare_ent,
            // compare_short_cuts and the two folder-permission tables. The first four calls do not
            // catch exceptions, so a failing statement throws out of onCreate, while the
            // permission tables handle their own errors.
            createCompareMountsTable(db);
            createCompareMountsRelativeTable(db);
            createCompareEntTable(db);
            createCompareShortCutsTable(db);
            createMemberFolderPermissionTables(db);
        } else if (db.getPath().contains(DATABASE_PROVIDER_NAME)) {
            createProviderTables(db);
        } else if (db.getPath().contains(DATABASE_MEMBER_NAME)) {
            // Each member-table method catches its own exception and returns false, and onCreate
            // ignores that result. A failure in one table therefore does not stop the rest from
            // being created.
            createMemberTable(db);
            createGroupTable(db);
            createMemberInGroupTable(db);
            createMemberInLibraryTable(db);
            createGroupInLibraryTable(db);
            createCommonContactTable(db);
        } else if (db.getPath().contains(DATABASE_DIALOG_MESSAGE_NAME)) {
            // createCompareSyncTable has no try/catch, so an error here reaches SQLiteOpenHelper.
            createCompareSyncTable(db);
        }
    }

    /**
     * Only exact (old, new) pairs listed here change anything. Any other pair matches no branch
     * and does nothing, and SQLiteOpenHelper still records the new version once this method
     * returns.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (db.getPath().contains(DATABASE_PROVIDER_NAME)) {
            // The exact pairs come first. The range branch further down reaches version 8 from
            // anywhere between 2 and 6 by running cumulative steps.
            if (oldVersion == 2 && newVersion == 5) {
                rebuildAccountTable(db);
                addNetinfoFileVersion(db);
                addNetinfoCreateDateline(db);
            } else if (oldVersion == 4 && newVersion == 5) {
                addNetinfoCreateDateline(db);
            } else if (oldVersion == 3 && newVersion == 5) {
                addNetinfoFileVersion(db);
                addNetinfoCreateDateline(db);
            } else if (oldVersion == 5 && newVersion == 6) {
                addNetinfoErrorDescription(db);
            } else if (oldVersion == 6 && newVersion == 7) {
                addNetinfoDialogId(db);
            } else if (oldVersion == 5 && newVersion == 7) {
                addNetinfoErrorDescription(db);
                addNetinfoDialogId(db);
            } else if (oldVersion == 7 && newVersion == 8) {
                addNetinfoEntId(db);
            } else if (oldVersion >= 2 && oldVersion <= 6 && newVersion == 8) {
                if (oldVersion == 2) {
                    rebuildAccountTable(db);
                }
                if (oldVersion <= 3) {
                    addNetinfoFileVersion(db);
                }
                if (oldVersion <= 4) {
                    addNetinfoCreateDateline(db);
                }
                if (oldVersion <= 5) {
                    addNetinfoErrorDescription(db);
                }
                addNetinfoDialogId(db);
                addNetinfoEntId(db);
            }
        } else if (db.getPath().contains(DATABASE_COMPARE_NAME)) {
            if (oldVersion == 2 && newVersion == 5) {
                addCompareSyncType(db);
                addCompareSyncFileUrlAndPhotoDateline(db);
                addCompareSyncProperty(db);
            } else if (oldVersion == 4 && newVersion == 5) {
                addCompareSyncProperty(db);
            } else if (oldVersion >= 2 && oldVersion <= 6 && newVersion == 7) {
                // Any old version from 2 to 6 lands here when the target is 7. Rows in the
                // previous compare_sync are not copied into the new table.
                recreateCompareSync(db);
            } else if (oldVersion == 3 && newVersion == 5) {
                addCompareSyncFileUrlAndPhotoDateline(db);
                addCompareSyncProperty(db);
            }
        } else if (db.getPath().contains(DATABASE_MOUNTS_NAME)) {
            // From 8, this branch runs every column addition up to the version 18 layout. When the
            // target is 20, it then also runs the 18-to-19 and 19-to-20 steps.
            if (oldVersion == 8 && (newVersion == 18 || newVersion == 20)) {
                // alterCompareTablesV8 catches its own errors, but the calls after it do not. A
                // failing ALTER in those calls, such as a column that already exists, throws out
                // of onUpgrade.
                alterCompareTablesV8(db);//add column
                addCompareMountsMemberFlags(db);
                addCompareEntMemberInitFlag(db);
                addCompareEntSuperAdmin(db);
                addCompareMountsOwnerAndGroupCount(db);
                addCompareMountsRoleIds(db);
                addCompareEntMemberCount(db);
                addCompareMountsStoragePoint(db);
                addCompareEntState(db);
                // The steps must run in order: 18-to-19 adds productid, then 19-to-20 adds trial
                // and expired.
                if (newVersion == 20) {
                    upgradeMount18to19(db);
                    upgradeMount19to20(db);
                }
            } else if (oldVersion == 18 && newVersion == 20) {
                upgradeMount18to19(db);
                upgradeMount19to20(db);
            } else if (oldVersion == 18 && newVersion == 19) {
                upgradeMount18to19(db);
            } else if (oldVersion == 19 && newVersion == 20) {
                upgradeMount19to20(db);
            }
        } else if (db.getPath().contains(DATABASE_MEMBER_NAME)) {
            // member.db: reaching version 9 also creates common_contact, which onCreate builds for
            // new files. This gives upgraded and new files the same table set.
            if (oldVersion == 7 && newVersion == 8) {
                upgradeMember7to8(db);
            } else if (oldVersion == 7 && newVersion == 9) {
                upgradeMember7to8(db);
                upgradeMember8to9(db);
                createCommonContactTable(db);
            } else if (oldVersion == 8 && newVersion == 9) {
                upgradeMember8to9(db);
                createCommonContactTable(db);
            }
        } else if (db.getPath().contains(DATABASE_FILE_SYNC_NAME)) {
            // file_sync 1 to 2 adds the dateline column that createFileSyncTable already includes
            // for new files.
            if (oldVersion == 1 && newVersion == 2) {
                addFileSyncDateline(db);
            }
        }
    }

    /**
     * Adds compare_sync.type with default 0. Any SQLiteException is printed and swallowed so the
     * remaining upgrade steps still run.
     */
    void addCompareSyncType(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE compare_sync ADD COLUMN type INTEGER default 0;");
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both ALTERs share one try, so if the first one fails the second is skipped.
     */
    void addCompareSyncFileUrlAndPhotoDateline(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE compare_sync ADD COLUMN file_url varchar[1000];");
            db.execSQL("ALTER TABLE compare_sync ADD COLUMN photo_dateline bigint;");
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The column is declared varchar[300] here and varchar[400] in the full layouts. SQLite
     * ignores declared lengths, so both accept text of any size.
     */
    void addCompareSyncProperty(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE compare_sync ADD COLUMN property varchar[300];");
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces compare_sync with the version 7 layout. DROP and CREATE share one try, so if the
     * DROP fails (for example, the table is missing) the CREATE is skipped as well.
     */
    void recreateCompareSync(SQLiteDatabase db) {
        try {
            db.execSQL("DROP TABLE compare_sync;");

            // Keep this column list identical to the ones in createCompareTables and
            // createCompareSyncTable. That way a file reaching version 7 by upgrade has the same
            // columns as one created new.
            String tableStatement = "CREATE TABLE compare_sync("
                    + "path varchar[1000] COLLATE NOCASE,"
                    + "parent varchar[1000] COLLATE NOCASE,"
                    + "filename varchar[40],"
                    + "dir  int, "
                    + "filehash char[40],"
                    + "filesize bigint,"
                    + "uuidhash char[40],"
                    + "lasttime bigint,"
                    + "lastid int,"
                    + "lastname varchar[50],"
                    + "creatortime bigint,"
                    + "creatorid int,"
                    + "creatorname varchar[50],"
                    + "lock int,"
                    + "locktime bigint,"
                    + "lockid int,"
                    + "lockname varchar[50],"
                    + "status int,"
                    + "version int,"
                    + "diskversion int,"
                    + "actlast bigint,"
                    + "share int,"
                    + "publish INTEGER default 0,"
                    + "type INTEGER default 0,"
                    + "file_url varchar[1000],"
                    + "photo_dateline bigint,"
                    + "property varchar[400],"
                    + "PRIMARY KEY " + "(path));";

            db.execSQL(tableStatement);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds netinfo.file_version. An error is printed and swallowed, so a column that is already
     * present does not stop later steps.
     */
    void addNetinfoFileVersion(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE netinfo ADD COLUMN file_version TEXT;");
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds netinfo.createdateline with default 0, so existing rows read as 0.
     */
    void addNetinfoCreateDateline(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE netinfo ADD COLUMN createdateline BIGINT default 0;");
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds netinfo.error_description. It is used by the 5-to-6, 5-to-7 and cumulative paths to
     * version 8.
     */
    void addNetinfoErrorDescription(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE netinfo ADD COLUMN error_description VARCHAR[200];");
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds netinfo.dialogid. Every provider path that ends at version 7 or 8 from below 7 runs it.
     */
    void addNetinfoDialogId(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE netinfo ADD COLUMN dialogid VARCHAR[50];");
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds netinfo.entid with default 0. It is used only by paths that end at version 8.
     */
    void addNetinfoEntId(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE netinfo ADD COLUMN entid int default 0;");
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds account by copying it into account_backup, dropping it, recreating it and copying
     * back. Any SQLiteException is swallowed with no log, so a failure leaves whatever tables
     * exist at that moment.
     */
    void rebuildAccountTable(SQLiteDatabase db) {
        try {
            String backUpSql = "CREATE TABLE account_backup(" +
                    "_id," +
                    "domain," +
                    "name," +
                    "account_id" + "); ";
            // The backup is created and filled before the DROP so the existing rows are kept
            // somewhere while account is rebuilt.
            db.execSQL(backUpSql);

            db.execSQL("INSERT INTO account_backup " +
                    "SELECT " +
                    "_id," +
                    "domain," +
                    "name," +
                    "account_id " +
                    "FROM account; ");

            db.execSQL("DROP TABLE account; ");

            String accountSql = "CREATE TABLE account(" +
                    "_id," +
                    "domain," +
                    "name," +
                    "account_id" + "); ";
            db.execSQL(accountSql);

            db.execSQL("INSERT INTO account " +
                    "SELECT " +
                    "_id," +
                    "domain," +
                    "name " +
                    "FROM account_backup; ");

            // Removes the temporary copy once account has been refilled.
            db.execSQL("DROP TABLE account_backup;");
        } catch (SQLiteException e) {

        }
    }

    void addFileSyncDateline(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE file_sync ADD COLUMN dateline bigint;");
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * uripath is the primary key, so each content URI has at most one file_sync row.
     */
    private void createFileSyncTable(SQLiteDatabase db) {
        try {
            String tableStatement = "CREATE TABLE file_sync("
                    + "uripath varchar[500],"
                    + "member_id int,"
                    + "mount_id int,"
                    + "path varchar[50],"
                    + "filedate char[40],"
                    + "filesize bigint,"
                    + "status int,"
                    + "dateline bigint,"
                    + "PRIMARY KEY " + "(uripath));";
            db.execSQL(tableStatement);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates compare_share, compare_version and compare_sync in one try. If any statement fails,
     * the later tables are not created, and the error is swallowed with no log.
     */
    private void createCompareTables(SQLiteDatabase db) {
        try {
            // COLLATE NOCASE on the path key makes SQLite treat ASCII case variants such as "A/b"
            // and "a/B" as the same key.
            String tableStatement = "CREATE TABLE compare_share("
                    + "path varchar[1000] COLLATE NOCASE,"
                    + "dirdir int, "
                    + "type int,"
                    + "local int,"
                    + "org int,"
                    + "PRIMARY KEY " + "(path));";
            db.execSQL(tableStatement);

            tableStatement = "CREATE TABLE compare_version("
                    + "path varchar[1000] COLLATE NOCASE,"
                    + "versionversion int,"
                    + "dateline bigint,"
                    + "changekey char[40],"
                    + "local int,"
                    + "org int,"
                    + "synctype int,"
                    + "PRIMARY KEY " + "(path));";
            db.execSQL(tableStatement);

            tableStatement = "CREATE TABLE compare_sync("
                    + "path varchar[1000] COLLATE NOCASE,"
                    + "parent varchar[1000] COLLATE NOCASE,"
                    + "filename varchar[40],"
                    + "dir  int, "
                    + "filehash char[40],"
                    + "filesize bigint,"
                    + "uuidhash char[40],"
                    + "lasttime bigint,"
                    + "lastid int,"
                    + "lastname varchar[50],"
                    + "creatortime bigint,"
                    + "creatorid int,"
                    + "creatorname varchar[50],"
                    + "lock int,"
                    + "locktime bigint,"
                    + "lockid int,"
                    + "lockname varchar[50],"
                    + "status int,"
                    + "version int,"
                    + "diskversion int,"
                    + "actlast bigint,"
                    + "share int,"
                    + "publish INTEGER default 0,"
                    + "type INTEGER default 0,"
                    + "file_url varchar[1000],"
                    + "photo_dateline bigint,"
                    + "property varchar[400],"
                    + "PRIMARY KEY " + "(path));";
            db.execSQL(tableStatement);
        } catch (SQLiteException e) {

        }
    }

    /**
     * Same compare_sync layout as in createCompareTables, but with no try/catch, so a failure
     * propagates to onCreate.
     */
    private void createCompareSyncTable(SQLiteDatabase db) {
        String tableStatement = "CREATE TABLE compare_sync("
                + "path varchar[1000] COLLATE NOCASE,"
                + "parent varchar[1000] COLLATE NOCASE,"
                + "filename varchar[40],"
                + "dir  int, "
                + "filehash char[40],"
                + "filesize bigint,"
                + "uuidhash char[40],"
                + "lasttime bigint,"
                + "lastid int,"
                + "lastname varchar[50],"
                + "creatortime bigint,"
                + "creatorid int,"
                + "creatorname varchar[50],"
                + "lock int,"
                + "locktime bigint,"
                + "lockid int,"
                + "lockname varchar[50],"
                + "status int,"
                + "version int,"
                + "diskversion int,"
                + "actlast bigint,"
                + "share int,"
                + "publish INTEGER default 0,"
                + "type INTEGER default 0,"
                + "file_url varchar[1000],"
                + "photo_dateline bigint,"
                + "property varchar[400],"
                + "PRIMARY KEY " + "(path));";
        db.execSQL(tableStatement);
    }

    /**
     * compare_mounts is keyed by mountid. It already contains the columns that the version 8
     * upgrade chain adds, so new and upgraded files converge.
     */
    private void createCompareMountsTable(SQLiteDatabase db) {
        String mountsStatement = "CREATE TABLE compare_mounts("
                + "mountid  int,"
                + "name varchar[100],"
                + "orgid int,"
                + "orgname  varchar[100],"
                + "membercount int,"
                + "use bigint,"
                + "total bigint,"
                + "orguse bigint,"
                + "orgtotal bigint,"
                + "orgdescription varchar[500],"
                + "orgfind int,"
                + "orglogurl varchar[200],"
                + "membertype int,"
                + "orgbackground varchar[200],"
                + "property varchar[4000],"
                + "orgtype INTEGER default 0,"
                + "adddateline bigint default 0,"
                + "entid int default 0,"
                + "allownotify int default 1,"
                + "memberinitflag int default 0,"
                + "memberdifferdateline bigint default 0,"
                + "ownmemberid int default 0,"
                + "groupcount int default 0,"
                + "roleids varchar[500],"
                + "storagepoint varchar[500],"
                + "PRIMARY KEY (mountid )" +
                ");";
        db.execSQL(mountsStatement);
    }

    /**
     * Holds parent/sub pairs with no key, so the same pair can be stored more than once.
     */
    private void createCompareMountsRelativeTable(SQLiteDatabase db) {
        String tableStatement = "CREATE TABLE compare_mounts_relative ("
                + "parent int,"
                + "sub int);";
        db.execSQL(tableStatement);
    }

    /**
     * compare_ent is keyed by entid. It includes productid from the 18-to-19 step and trial and
     * expired from the 19-to-20 step.
     */
    private void createCompareEntTable(SQLiteDatabase db) {
        String entStatement = "CREATE TABLE compare_ent("
                + "entid int," + "entname varchar[100],"
                + "addtime varchar[30]," + "property varchar[4000],"
                + "adddateline int default 0," + "roles varchar[1000],"
                + "enablemanagemember int default 0,"
                + "enablecreateorg int default 0,"
                + "enablepublishnotice int default 0,"
                + "membername varchar[50],"
                + "entadmin int default 0,"
                + "entmemberinitflag int default 0,"
                + "membercount int default 0,"
                + "entsuperadmin int default 0,"
                + "state int default 0,"
                + "productid int default 0,"
                + "expired int default 0,"
                + "trial int default 0,"
                + "PRIMARY KEY (entid)" + ");";

        db.execSQL(entStatement);
    }

    /**
     * A single list column with no key. The table layout itself does not limit it to one row.
     */
    private void createCompareShortCutsTable(SQLiteDatabase db) {
        String shortCutsStatement = "CREATE TABLE compare_short_cuts("
                + "list varchar[4000]" + ");";
        db.execSQL(shortCutsStatement);
    }

    /**
     * The five ALTERs share one try. After the first failure, the rest are skipped and the error
     * is printed.
     */
    private void alterCompareTablesV8(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE compare_mounts ADD COLUMN membercount  int;");
            db.execSQL("ALTER TABLE compare_ent ADD COLUMN enablemanagemember int default 0;");
            db.execSQL("ALTER TABLE compare_ent ADD COLUMN enablecreateorg int default 0;");
            db.execSQL("ALTER TABLE compare_ent ADD COLUMN enablepublishnotice int default 0;");
            db.execSQL("ALTER TABLE compare_ent ADD COLUMN entadmin int default 0;");
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * This and the following column helpers have no try/catch, so a failing ALTER throws out of
     * onUpgrade.
     */
    private void addCompareMountsMemberFlags(SQLiteDatabase db) {
        String sqlStr = "ALTER TABLE compare_mounts ADD COLUMN memberinitflag  INTEGER default 0;";
        db.execSQL(sqlStr);

        sqlStr = "ALTER TABLE compare_mounts ADD COLUMN memberdifferdateline  INTEGER default 0;";
        db.execSQL(sqlStr);
    }

    private void addCompareEntMemberInitFlag(SQLiteDatabase db) {
        String sqlStr = "ALTER TABLE compare_ent ADD COLUMN entmemberinitflag  INTEGER default 0;";
        db.execSQL(sqlStr);
    }

    private void addCompareEntSuperAdmin(SQLiteDatabase db) {
        String sqlStr = "ALTER TABLE compare_ent ADD COLUMN entsuperadmin  INTEGER default 0;";
        db.execSQL(sqlStr);
    }

    private void addCompareMountsOwnerAndGroupCount(SQLiteDatabase db) {
        String sqlStr = "ALTER TABLE compare_mounts ADD COLUMN ownmemberid int default 0;";
        db.execSQL(sqlStr);

        sqlStr = "ALTER TABLE compare_mounts ADD COLUMN groupcount int default 0;";
        db.execSQL(sqlStr);

        // This step also alters compare_ent, not only compare_mounts.
        sqlStr = "ALTER TABLE compare_ent ADD COLUMN membername  VARCHAR[50];";
        db.execSQL(sqlStr);
    }

    private void addCompareMountsRoleIds(SQLiteDatabase db) {
        String sqlStr = "ALTER TABLE compare_mounts ADD COLUMN roleids  VARCHAR[500];";
        db.execSQL(sqlStr);
    }

    private void addCompareEntMemberCount(SQLiteDatabase db) {
        String sqlStr = "ALTER TABLE compare_ent ADD COLUMN membercount int default 0;";
        db.execSQL(sqlStr);
    }

    private void addCompareMountsStoragePoint(SQLiteDatabase db) {
        String sqlStr = "ALTER TABLE compare_mounts ADD COLUMN storagepoint VARCHAR[50];";
        db.execSQL(sqlStr);
    }

    private void addCompareEntState(SQLiteDatabase db) {
        String sqlStr = "ALTER TABLE compare_ent ADD COLUMN state int default 0;";
        db.execSQL(sqlStr);
    }

    /**
     * Adds compare_ent.productid with default 0.
     */
    private void upgradeMount18to19(SQLiteDatabase db) {
        Logger.e("DataBaseHelper", "updateMount18to19");
        String ent = "ALTER TABLE compare_ent ADD COLUMN productid int default 0;";
        db.execSQL(ent);
    }

    /**
     * Adds compare_ent.trial and compare_ent.expired, both with default 0.
     */
    private void upgradeMount19to20(SQLiteDatabase db) {
        Logger.e("DataBaseHelper", "updateMount18to19");
        String ent = "ALTER TABLE compare_ent ADD COLUMN trial int default 0;";
        db.execSQL(ent);

        ent = "ALTER TABLE compare_ent ADD COLUMN expired int default 0;";
        db.execSQL(ent);
    }

    /**
     * Any Exception, such as a duplicate outid column, is caught and turned into false. onUpgrade
     * ignores the returned value.
     */
    private boolean upgradeMember7to8(SQLiteDatabase db) {
        Logger.e("DataBaseHelper", "updateMember7to8:");
        boolean result = true;
        try {
            String member = "ALTER TABLE contact_member ADD COLUMN outid  varchar[200];";
            db.execSQL(member);
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Both ALTERs share one try, so if the first fails, contact_group.child is not added.
     */
    private boolean upgradeMember8to9(SQLiteDatabase db) {
        Logger.e("DataBaseHelper", "updateMember8to9:");
        boolean result = true;
        try {
            String member = "ALTER TABLE contact_member_in_library ADD COLUMN roleids  varchar[500];";
            db.execSQL(member);
            member = "ALTER TABLE contact_group ADD COLUMN child int default 0;";
            db.execSQL(member);
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * provider.db holds netinfo and account. Each create call throws on failure.
     */
    void createProviderTables(SQLiteDatabase db) {
        createNetinfoTable(db);
        createAccountTable(db);
    }

    /**
     * The UNIQUE (uri,_data) ON CONFLICT REPLACE clause means inserting a row with an existing uri
     * and _data pair deletes the old row and inserts the new one under a new _id. The column list
     * already includes every column the provider upgrades add up to version 8.
     */
    private void createNetinfoTable(SQLiteDatabase db) {
        String netInfo = " CREATE TABLE netinfo ( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "uri TEXT NOT NULL, " +
                "_data TEXT NOT NULL," +
                "lastmodify INTEGER," +
                "mimetype TEXT," +
                "status INTEGER default 1 ," +
                "title TEXT," +
                "filehash TEXT," +
                "current INTEGER default 0, " +
                "total INTEGER," +
                "operation INTEGER default 0," +
                "mount_id INTEGER, " +
                "server_path TEXT, " +
                "type INTEGER," +
                "visible INTEGER default 0," +
                "sync INTEGER default 0," +
                "account TEXT NOT NULL," +
                "upload_server TEXT," +
                "upload_session TEXT," +
                "data_type INTEGER default 0," +
                "file_version TEXT," +
                "createdateline BIGINT default 0," +
                "error_description VARCHAR[200]," +
                "dialogid VARCHAR[50]," +
                "entid INTEGER default 0, " +
                "UNIQUE (uri,_data) ON CONFLICT REPLACE" + " ) ";
        db.execSQL(netInfo);
    }

    /**
     * A second row with the same domain and name replaces the earlier one because of the REPLACE
     * conflict clause.
     */
    private void createAccountTable(SQLiteDatabase db) {
        String account = " CREATE TABLE account ( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "domain TEXT," +
                "name TEXT, " +
                "UNIQUE (domain,name) ON CONFLICT REPLACE" + " ) ";
        db.execSQL(account);
    }

    /**
     * The composite key (id, entid) allows the same member id once for each entid value.
     */
    private boolean createMemberTable(SQLiteDatabase db) {
        Logger.e("DataBaseHelper", "createMemberTable:");
        boolean result = true;
        try {
            String member = "CREATE TABLE contact_member(" +
                    "entid int ," +
                    "id int," +
                    "name varchar[50]," +
                    "title varchar[50]," +
                    "letter varchar[50]," +
                    "email varchar[100]," +
                    "phone varchar[50]," +
                    "property varchar[4000] ," +
                    "state int," +
                    "outid varchar[200]," +
                    "PRIMARY KEY (id,entid));";
            db.execSQL(member);
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * The composite key (id, entid) allows each group id once for each entid value.
     */
    private boolean createGroupTable(SQLiteDatabase db) {
        Logger.e("DataBaseHelper", "createGroupTable");
        boolean result = true;

        try {
            String group = "CREATE TABLE contact_group(" +
                    "entid int ," +
                    "id int ," +
                    "name varchar[100]," +
                    "parentid int," +
                    "code varchar[2000]," +
                    "count int," +
                    "child int," +
                    "property varchar[4000]," +
                    "PRIMARY KEY (id,entid));";
            db.execSQL(group);
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Each row links one member to one group. The triple (id, memberid, entid) must be unique.
     */
    private boolean createMemberInGroupTable(SQLiteDatabase db) {
        Logger.e("DataBaseHelper", "createMemberInGroupTable");
        boolean result = true;

        try {
            String group = "CREATE TABLE contact_member_in_group(" +
                    "entid int ," +
                    "id int," +
                    "memberid int," +
                    "PRIMARY KEY (id,memberid,entid));";
            db.execSQL(group);
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * The key (mountid, memberid, entid) allows one row per member for each mount and entid.
     */
    private boolean createMemberInLibraryTable(SQLiteDatabase db) {
        Logger.e("DataBaseHelper", "createMemberInLibraryTable");
        boolean result = true;

        try {
            String memberInLibrary = "CREATE TABLE contact_member_in_library(" +
                    "entid int ," +
                    "mountid int," +
                    "memberid int," +
                    "membertype int," +
                    "roleid int," +
                    "roleids varchar[500]," +
                    "state int," +
                    "addtime bigint," +
                    "property varchar[4000]," +
                    "PRIMARY KEY (mountid,memberid,entid));";
            db.execSQL(memberInLibrary);
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * The key (mountid, entid, groupid) allows one row per group for each mount and entid.
     */
    private boolean createGroupInLibraryTable(SQLiteDatabase db) {
        Logger.e("DataBaseHelper", "createGroupInLibraryTable:");

        boolean result = true;

        try {
            String groupInLibrary = "CREATE TABLE contact_group_in_library(" +
                    "entid int ," +
                    "mountid int ," +
                    "groupid int," +
                    "roleid int," +
                    "path varchar[4000]," +
                    "property varchar[4000]," +
                    "PRIMARY KEY (mountid,entid,groupid));";
            db.execSQL(groupInLibrary);
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * Keyed by (memberid, entid). It is created both in onCreate and when member.db is upgraded to
     * 9.
     */
    private boolean createCommonContactTable(SQLiteDatabase db) {
        Logger.e("DataBaseHelper", "createCommonMemberTable:");
        boolean result = true;

        try {
            String contact = "CREATE TABLE common_contact(" +
                    "entid int ," +
                    "memberid int," +
                    "outid varchar[200]," +
                    "userid int," +
                    "membername varchar[50]," +
                    "membertitle varchar[50]," +
                    "memberemail varchar[100]," +
                    "memberphone varchar[50]," +
                    "memberletter varchar[50]," +
                    "state int," +
                    "PRIMARY KEY (memberid,entid));";
            db.execSQL(contact);
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * The two tables are created in separate try blocks, so a failure on the first does not stop
     * the second. The result is false if either one fails. Both are keyed by (mountid, fullpath),
     * so each path in a mount holds one row, and memberid or groudid is not part of the key.
     */
    private boolean createMemberFolderPermissionTables(SQLiteDatabase db) {
        boolean result = true;

        try {
            String folders = "CREATE TABLE member_folder_permission(" +
                    "mountid int ," +
                    "fullpath char[4000] ," +
                    "memberid int ," +
                    "permission char[4000] ," +
                    "PRIMARY KEY (mountid,fullpath));";
            db.execSQL(folders);
        } catch (Exception e) {
            result = false;
        }

        try {
            String folders = "CREATE TABLE group_folder_permission(" +
                    "mountid int ," +
                    "fullpath char[4000] ," +
                    "groudid int ," +
                    "permission char[4000] ," +
                    "PRIMARY KEY (mountid,fullpath));";
            db.execSQL(folders);
        } catch (Exception e) {
            result = false;

        }

        return result;
    }

    /**
     * Closes every cached helper while holding the lock of the manager that uses that database. A
     * manager that guards its own database work with the same lock therefore never sees its helper
     * closed mid-operation. Setting each field to null makes the next getter call build a new
     * helper.
     */
    public static void closeAll() {
        synchronized (MountDataBaseManager.getInstance().getLock()) {
            if (mountsInstance != null) {
                mountsInstance.close();
                mountsInstance = null;
            }
        }

        // Each per-user helper is closed under that user's SyncCache lock, and only then is the
        // whole map dropped.
        if (compareInstances != null) {
            for (int i = 0; i < compareInstances.size(); i++) {
                int userId = compareInstances.keyAt(i);
                // keyAt(i) gives the user id of the i-th entry, and get(userId) fetches that same
                // entry's helper.
                synchronized (SyncCache.getInstance(userId).getLock()) {
                    compareInstances.get(userId).close();
                }
            }

            compareInstances = null;
        }

        // Dialog-message helpers are also closed under the SyncCache lock for their user id.
        if (dialogMessageInstances != null) {
            for (int i = 0; i < dialogMessageInstances.size(); i++) {
                int userId = dialogMessageInstances.keyAt(i);
                synchronized (SyncCache.getInstance(userId).getLock()) {
                    dialogMessageInstances.get(userId).close();
                }
            }

            dialogMessageInstances = null;
        }

        // file_sync.db is closed under the DownloadManager lock.
        synchronized (DownloadManager.getInstance().getLock()) {
            if (fileSyncInstance != null) {
                fileSyncInstance.close();
                fileSyncInstance = null;
            }
        }

        synchronized (ChatDataBaseManager.getInstance().getLock()) {
            if (legacyInstance != null) {
                legacyInstance.close();
                legacyInstance = null;
            }
        }

        // member.db is closed under the ContactCache lock.
        synchronized (ContactCache.getInstance().getLock()) {
            if (memberInstance != null) {
                memberInstance.close();
                memberInstance = null;
            }
        }
    }
}
