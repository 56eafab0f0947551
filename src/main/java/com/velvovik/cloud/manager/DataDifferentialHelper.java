/*
 * Applies server change messages about the account, enterprises, orgs, groups and roles to the
 * local mount and chat databases and app settings, then tells the UI to refresh.
 * dealDifferentialData picks a handler by the message's act; handlers write locally and either set
 * dirty flags or queue org ids in pendingOrgs, and runPendingActions turns those into broadcasts
 * and background reloads. A batch flushes flags once at the end and collapses expire/renew to the
 * newest per enterprise, while socket messages apply expire/renew at once and flush after each
 * message.
 */
package com.velvovik.cloud.manager;

import android.os.AsyncTask;
import android.util.SparseArray;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.account.OfflineCache;
import com.velvovik.cloud.activitys.FileListActivity;
import com.velvovik.cloud.activitys.LibMemberActivity;
import com.velvovik.cloud.data.AccountInfoData;
import com.velvovik.cloud.data.DialogMessageData;
import com.velvovik.cloud.data.EnterpriseData;
import com.velvovik.cloud.data.EntRoleData;
import com.velvovik.cloud.data.MountInfo2;
import com.velvovik.cloud.fragmentitem.ContactFragment;
import com.velvovik.cloud.fragmentitem.DialogFragment;
import com.velvovik.cloud.fragmentitem.LibraryFragment;
import com.velvovik.cloud.fragmentitem.SettingFragment;
import com.velvovik.library.exception.ApiException;
import com.velvovik.library.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理差异数据类
 */
public class DataDifferentialHelper {

    private DataDifferentialHelper() {
    }

    public static DataDifferentialHelper getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        /**
         * Created when getInstance first touches the holder class, which the JVM initializes once.
         */
        private static final DataDifferentialHelper INSTANCE = new DataDifferentialHelper();
    }

    private static final String TAG = "DataDifferentialHelper";
    /**
     * Library list refresh needed; not cleared while entJoined or groupsChanged is set, so it is
     * still sent by a later call.
     */
    private boolean listChanged;
    /**
     * Contact list refresh needed.
     */
    private boolean needEntRefresh;
    /**
     * Asks for a background reload of enterprises and mounts; cleared only when that reload
     * finishes.
     */
    private boolean entJoined;
    /**
     * Asks for a background mount reload; cleared as soon as the reload is started.
     */
    private boolean groupsChanged;
    private boolean memberChanged;
    private boolean dialogPending;

    /**
     * True while the reload task runs; flags asking for a reload stay set meanwhile and wait for a
     * later runPendingActions.
     */
    private boolean syncRunning;
    /**
     * Org ids whose library info is fetched one by one; the list is also the lock for its own use
     * and is held by the reload task. Duplicates are not merged, so an org queued twice is fetched
     * twice.
     */
    private final ArrayList<OrgGroupTask> pendingOrgs = new ArrayList<OrgGroupTask>();
    /**
     * Maps enterprise id to the batch expire or renew action that applyDelayedActions writes.
     */
    private final SparseArray<DelayedAction> delayedActions = new SparseArray<DelayedAction>();

    /**
     * Handles each message with isSocket false, so nothing is broadcast per message; delayed
     * actions are applied before runPendingActions because they set flags it consumes. E.g. three
     * modify_org messages give one library refresh, not three.
     */
    public void processDifferentials(ArrayList<DialogMessageData> messages) {
        for (DialogMessageData messageData : messages) {
            dealDifferentialData(messageData, false);
        }
        applyDelayedActions();
        runPendingActions();
    }

    /**
     * Synchronized on the helper, so messages are handled one at a time. Metadata that fails to
     * parse is logged and the message dropped without a flush; an unknown act changes nothing but
     * still flushes on the socket path.
     */
    public synchronized void dealDifferentialData(DialogMessageData messageData, boolean isSocket) {
        Logger.debug(TAG, "dealDataDifferentialData:isSocket:" + isSocket);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(messageData.getMetadataJson());
        } catch (JSONException e) {
            Logger.error(TAG, "json parse exception:");
        }
        if (jsonObject == null) {
            return;
        }
        switch (messageData.getAct()) {
            case "modify_member":
                modifyMember(jsonObject);
                break;
            case "modify_member_ent":
                modifyMemberEnt(jsonObject);
                break;
            case "join_ent":
                joinEnt(jsonObject);
                break;
            case "modify_ent":
                modifyEnt(jsonObject);
                break;
            case "modify_ent_member":
                modifyEntMember(jsonObject);
                break;
            case "quit_ent":
                quitEnt(jsonObject);
                break;
            case "join_group":
                joinGroup(jsonObject);
                break;
            case "quit_group":
                quitGroup(jsonObject);
                break;
            case "modify_org":
                modifyOrg(jsonObject);
                break;
            case "join_org":
                joinOrg(jsonObject);
                break;
            case "quit_org":
                quitOrg(jsonObject);
                break;
            case "del_org":
                deleteOrg(jsonObject);
                break;
            case "modify_org_role":
                modifyOrgRole(jsonObject);
                break;
            case "modify_org_state":
                modifyOrgState(jsonObject);
                break;
            case "modify_ent_role":
                modifyEntRole(jsonObject);
                break;
            case "del_ent_role":
                deleteEntRole(jsonObject);
                break;
            case "add_ent_role":
                addEntRole(jsonObject);
                break;
            case "join_org_group":
                joinOrgGroup(jsonObject);
                break;
            case "quit_org_group":
                quitOrgGroup(jsonObject);
                break;
            case "modify_org_group_role":
                modifyOrgGroupRole(jsonObject);
                break;
            case "ent_expired":
                // 这两条 action 需要特殊处理
                if (isSocket) {
                    expireEnt(jsonObject);
                } else {
                    // In a batch the action is recorded with its dateline and applied later, so an
                    // expire at 100 and a renew at 200 for one enterprise end renewed, whatever
                    // their order in the batch.
                    delayExpire(jsonObject, messageData.getDateline());
                }
                break;
            case "ent_renew":
                if (isSocket) {
                    renewEnt(jsonObject);
                } else {
                    delayRenew(jsonObject, messageData.getDateline());
                }
                break;
        }
        // On the socket path pending flags are flushed after every message.
        if (isSocket) {
            runPendingActions();
        }
    }

    /**
     * Each flag is cleared right after its broadcast. The reload task and the per-org fetch task
     * run off the main thread, and the fetch task calls this method again when done.
     */
    private void runPendingActions() {
        if (dialogPending) {
            DialogFragment.sendRefreshBroadcast(GKApplication.getInstance());
            dialogPending = false;
        }
        if (needEntRefresh) {
            ContactFragment.broadcastUpdate(GKApplication.getInstance());
            needEntRefresh = false;
        }
        if (memberChanged) {
            SettingFragment.sendUpdateBroadcast(GKApplication.getInstance());
            memberChanged = false;
        }
        if (listChanged && !entJoined && !groupsChanged) {
            LibraryFragment.sendRefreshBroadcast(GKApplication.getInstance(), true);
            listChanged = false;
        }
        if ((entJoined || groupsChanged) && !syncRunning) {
            // Clearing the queue here means the per-org fetch below finds it empty, so a full
            // reload takes the place of any queued org fetches.
            synchronized (pendingOrgs) {
                pendingOrgs.clear();
            }
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // Holding the queue lock during the network calls makes any handler that
                    // queues an org id wait until the reload is done.
                    synchronized (pendingOrgs) {
                        syncRunning = true;
                        try {
                            if (entJoined) {
                                CloudApi.getInstance().initEnterprise();
                            }
                            // An ApiException from either call is logged, and the refresh
                            // broadcasts in onPostExecute still run.
                            CloudApi.getInstance().initMount();
                        } catch (ApiException e) {
                            Logger.error(TAG, e.getErrorMessage());
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    // Runs on the main thread. entJoined is cleared only here, so while the reload
                    // runs it keeps the direct library refresh above held back.
                    syncRunning = false;
                    if (entJoined) {
                        ContactFragment.broadcastUpdate(GKApplication.getInstance());
                        DialogFragment.sendRefreshBroadcast(GKApplication.getInstance());
                    }
                    LibraryFragment.sendRefreshBroadcast(GKApplication.getInstance(), true);
                    entJoined = false;
                }
            }.execute();
            // Unlike entJoined this is cleared at launch; a groups change arriving during the
            // reload sets it again but waits while syncRunning is true.
            groupsChanged = false;
        }
        // Fetches each queued org's library info; only responses with code 200 are saved and
        // announced by mount id to the file list and member screens. A 100 ms pause separates
        // fetches, and the whole queue is cleared afterwards, failed ids included.
        if (pendingOrgs.size() > 0) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    synchronized (pendingOrgs) {
                        for (OrgGroupTask task : pendingOrgs) {
                            MountInfo2 mountInfo = CloudApi.getInstance().fetchLibraryInfo(0, task.orgId);
                            if (mountInfo != null && mountInfo.getCode() == 200) {
                                // The member type is set to the EDITOR ordinal before saving,
                                // whatever the response held.
                                mountInfo.setMemberType(MountInfo2.MemberRole.EDITOR.ordinal());
                                MountDataBaseManager.getInstance().saveMount(mountInfo);
                                FileListActivity.sendMountUpdateBroadcast(GKApplication.getInstance(), mountInfo.getMountId());
                                LibMemberActivity.sendMountUpdateBroadcast(mountInfo.getMountId(), GKApplication.getInstance());
                            }
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        pendingOrgs.clear();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    // Raises the list and contact flags and flushes again on the main thread; the
                    // queue is now empty, so no new fetch starts unless ids were queued meanwhile.
                    listChanged = true;
                    needEntRefresh = true;
                    runPendingActions();
                }
            }.execute();
        }
    }

    /**
     * Adopts the joined enterprise as current only when none is set (id 0); entJoined is set
     * either way so the reload loads enterprises and mounts.
     */
    private void joinEnt(JSONObject jsonObject) {
        Logger.debug(TAG, "doActJoinEnt:" + jsonObject);
        if (AppSettings.getEntId(GKApplication.getInstance()) == 0) {
            EnterpriseData enterpriseData = EnterpriseData.fromJson(jsonObject);
            if (enterpriseData != null) {
                int entId = enterpriseData.getEntId();
                AppSettings.setEntId(GKApplication.getInstance(), entId);
            }
        }
        entJoined = true;
    }

    /**
     * The contact refresh is raised only for the current enterprise: with current id 7, a change
     * to enterprise 9 just refreshes the library list.
     */
    private void modifyEnt(JSONObject jsonObject) {
        Logger.debug(TAG, "doActJoinEnt:" + jsonObject);
        EnterpriseData enterpriseData = EnterpriseData.fromJson(jsonObject);
        if (enterpriseData != null) {
            MountDataBaseManager.getInstance().updateEnt(enterpriseData);
            listChanged = true;
            if (enterpriseData.getEntId() == AppSettings.getEntId(GKApplication.getInstance())) {
                needEntRefresh = true;
            }
        }
    }

    private void modifyOrgGroupRole(JSONObject jsonObject) {
        synchronized (pendingOrgs) {
            Logger.debug(TAG, "doActModifyOrgGroupRole:" + jsonObject);
            int orgId = jsonObject.optInt("org_id");
            // optInt gives 0 for a missing org_id, so the > 0 test skips such messages.
            if (orgId > 0) {
                pendingOrgs.add(new OrgGroupTask(orgId));
            }
        }
    }

    private void joinOrgGroup(JSONObject jsonObject) {
        synchronized (pendingOrgs) {
            Logger.debug(TAG, "doActJoinOrgGroup:" + jsonObject);
            int orgId = jsonObject.optInt("org_id");
            if (orgId > 0) {
                pendingOrgs.add(new OrgGroupTask(orgId));
            }
        }
    }

    /**
     * Without an update_fields array the message is ignored. A state of 1 acts like joinEnt, 0
     * removes the enterprise as a kick that keeps its dialogs, and a missing state reads as -1 and
     * does nothing. A change to group_ids or member_space asks for a mount reload.
     */
    private void modifyEntMember(JSONObject jsonObject) {
        Logger.debug(TAG, "doActModifyEntMember:" + jsonObject);
        JSONArray array = jsonObject.optJSONArray("update_fields");
        if (array == null) {
            return;
        }
        ArrayList<String> fields = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            fields.add(array.optString(i));
        }
        if (fields.contains("state")) {
            int state = jsonObject.optInt("state", -1);
            int entId = jsonObject.optInt("ent_id");
            if (state == 1) {
                if (AppSettings.getEntId(GKApplication.getInstance()) == 0) {
                    AppSettings.setEntId(GKApplication.getInstance(), entId);
                }
                entJoined = true;
            } else if (state == 0) {
                removeEnt(entId, true);
                listChanged = true;
                needEntRefresh = true;
            }
        }
        if (fields.contains("group_ids")) {
            groupsChanged = true;
        }
        if (fields.contains("member_space")) {
            groupsChanged = true;
        }
    }

    /**
     * Queues the org id parsed from the mount info for a library fetch.
     */
    private synchronized void joinOrg(JSONObject jsonObject) {
        synchronized (pendingOrgs) {
            Logger.debug(TAG, "doActJoinOrg:" + jsonObject);
            MountInfo2 mountInfo = MountInfo2.fromJson(jsonObject);
            if (mountInfo != null) {
                int orgId = mountInfo.getOrgId();
                if (orgId > 0) {
                    pendingOrgs.add(new OrgGroupTask(orgId));
                }
            }
        }
    }

    /**
     * Removes the enterprise with its chat dialogs; the refresh flags are raised even when parsing
     * fails.
     */
    private void quitEnt(JSONObject jsonObject) {
        Logger.debug(TAG, "doActQuitEnt:" + jsonObject);
        EnterpriseData enterpriseData = EnterpriseData.fromJson(jsonObject);
        if (enterpriseData != null) {
            removeEnt(enterpriseData.getEntId(), false);
        }
        listChanged = true;
        needEntRefresh = true;
    }

    /**
     * With isKick true the enterprise's chat dialogs are kept; its mounts and enterprise row go in
     * both cases.
     */
    private void removeEnt(int entId, boolean isKick) {
        MountDataBaseManager.getInstance().deleteMountsByEntId(entId);
        MountDataBaseManager.getInstance().deleteEntById(entId);
        if (!isKick) {
            ChatDataBaseManager.getInstance().deleteEntDialogs(entId);
            ChatDataBaseManager.getInstance().clearEntDialogs(entId);
        }
        // Switch to the first remaining enterprise, or none, when the removed one was current
        if (entId != AppSettings.getEntId(GKApplication.getInstance())) {
            return;
        }
        ArrayList<Integer> entIds = MountDataBaseManager.getInstance().getEntIds();
        if (entIds.size() > 0) {
            // E.g. ids [3, 9] left make 3 current.
            AppSettings.setEntId(GKApplication.getInstance(), entIds.get(0));
        } else {
            AppSettings.setEntId(GKApplication.getInstance(), 0);
        }
    }

    /**
     * Add and delete only write the role; unlike modifyEntRole they raise no flag, so no refresh
     * follows.
     */
    private void addEntRole(JSONObject jsonObject) {
        Logger.debug(TAG, "doActAddEntRole:" + jsonObject);
        EntRoleData entRoleData = EntRoleData.create(jsonObject);
        if (entRoleData != null) {
            int entId = jsonObject.optInt("ent_id");
            MountDataBaseManager.getInstance().updateEntRole(entRoleData, entId, MountDataBaseManager.WriteAction.ADD);
        }
    }

    private void modifyEntRole(JSONObject jsonObject) {
        Logger.debug(TAG, "doActModifyEntRole:" + jsonObject);
        EntRoleData entRoleData = EntRoleData.create(jsonObject);
        if (entRoleData != null) {
            int entId = jsonObject.optInt("ent_id");
            MountDataBaseManager.getInstance().updateEntRole(entRoleData, entId, MountDataBaseManager.WriteAction.UPDATE);
            // A role change asks for a mount reload.
            groupsChanged = true;
        }
    }

    private void deleteEntRole(JSONObject jsonObject) {
        Logger.debug(TAG, "doActDelEntRole:" + jsonObject);
        EntRoleData entRoleData = EntRoleData.create(jsonObject);
        if (entRoleData != null) {
            int entId = jsonObject.optInt("ent_id");
            MountDataBaseManager.getInstance().updateEntRole(entRoleData, entId, MountDataBaseManager.WriteAction.DEL);
        }
    }

    /**
     * Only flags a mount reload; the payload is just logged.
     */
    private void joinGroup(JSONObject jsonObject) {
        Logger.debug(TAG, "doActJoinGroup:" + jsonObject);
        groupsChanged = true;
    }

    /**
     * Clears chat dialogs for each listed mount id, with non-numeric entries read as 0; the dialog
     * and reload flags are raised even when mount_ids is absent.
     */
    private void quitGroup(JSONObject jsonObject) {
        Logger.debug(TAG, "doActQuitGroup:" + jsonObject);
        JSONArray array = jsonObject.optJSONArray("mount_ids");
        if (array != null) {
            ArrayList<Integer> mountIds = new ArrayList<Integer>();
            for (int i = 0; i < array.length(); i++) {
                mountIds.add(array.optInt(i));
            }
            if (mountIds.size() > 0) {
                for (int mountId : mountIds) {
                    ChatDataBaseManager.getInstance().clearMountDialogs(mountId);
                }
            }
        }
        dialogPending = true;
        groupsChanged = true;
    }

    /**
     * Saves the parsed mount; the refresh flags are raised even when parsing fails.
     */
    private void modifyOrg(JSONObject jsonObject) {
        Logger.debug(TAG, "doActModifyOrg:" + jsonObject);
        MountInfo2 mountInfo = MountInfo2.fromJson(jsonObject);
        if (mountInfo != null) {
            MountDataBaseManager.getInstance().saveMount(mountInfo);
        }
        listChanged = true;
        needEntRefresh = true;
    }

    /**
     * Deletes the org's mounts and clears dialogs of the mount id given in the message; deleteOrg
     * does the same local work.
     */
    private void quitOrg(JSONObject jsonObject) {
        Logger.debug(TAG, "doActQuitOrg:" + jsonObject);
        int orgId = jsonObject.optInt("org_id");
        int mountId = jsonObject.optInt("mount_id");
        MountDataBaseManager.getInstance().deleteMountsByOrgId(orgId);
        ChatDataBaseManager.getInstance().clearMountDialogs(mountId);
        listChanged = true;
        dialogPending = true;
    }

    private void deleteOrg(JSONObject jsonObject) {
        Logger.debug(TAG, "doActDelOrg:" + jsonObject);
        int orgId = jsonObject.optInt("org_id");
        int mountId = jsonObject.optInt("mount_id");
        MountDataBaseManager.getInstance().deleteMountsByOrgId(orgId);
        ChatDataBaseManager.getInstance().clearMountDialogs(mountId);
        listChanged = true;
        dialogPending = true;
    }

    /**
     * Queues the parsed org id for a fresh library fetch.
     */
    private void modifyOrgRole(JSONObject jsonObject) {
        synchronized (pendingOrgs) {
            Logger.debug(TAG, "doActModifyOrgRole:" + jsonObject);
            MountInfo2 groupInfo2 = MountInfo2.fromJson(jsonObject);
            if (groupInfo2 != null) {
                int orgId = groupInfo2.getOrgId();
                if (orgId > 0) {
                    pendingOrgs.add(new OrgGroupTask(orgId));
                }
            }
        }
    }

    /**
     * A missing state reads as 0 and is handled as disabled; values other than 0 and 1 are
     * ignored.
     */
    private void modifyOrgState(JSONObject jsonObject) {
        Logger.debug(TAG, "doActModifyOrgState:" + jsonObject);
        int orgId = jsonObject.optInt("org_id");
        int state = jsonObject.optInt("state");
        if (state == 0) {
            // The mount is looked up before its rows are deleted, since its mount id is needed to
            // clear dialogs afterwards.
            MountInfo2 mountInfo2 = MountDataBaseManager.getInstance().getMountByOrgId(orgId);
            MountDataBaseManager.getInstance().deleteMountsByOrgId(orgId);
            ChatDataBaseManager.getInstance().clearMountDialogs(mountInfo2.getMountId());
            listChanged = true;
            dialogPending = true;
        } else if (state == 1) {
            synchronized (pendingOrgs) {
                // A re-enabled org is fetched again through the queue.
                pendingOrgs.add(new OrgGroupTask(orgId));
                listChanged = true;
            }
        }
    }

    private void quitOrgGroup(JSONObject jsonObject) {
        Logger.debug(TAG, "doActQuitOrgGroup:" + jsonObject);
        int orgId = jsonObject.optInt("org_id");
        if (orgId > 0) {
            // Looked up before the delete for the same reason as in modifyOrgState.
            MountInfo2 mountInfo = MountDataBaseManager.getInstance().getMountByOrgId(orgId);
            MountDataBaseManager.getInstance().deleteMountsByOrgId(orgId);
            ChatDataBaseManager.getInstance().clearMountDialogs(mountInfo.getMountId());
            listChanged = true;
            dialogPending = true;
        }
    }

    /**
     * Overwrites the cached account's id, name, email and phone with the message values, missing
     * ones included as optInt/optString defaults, and saves it offline; nothing happens when no
     * account info is loaded.
     */
    private void modifyMember(JSONObject jsonObject) {
        Logger.debug(TAG, "doModifyMember:" + jsonObject);
        int memberId = jsonObject.optInt("member_id");
        String name = jsonObject.optString("name");
        String email = jsonObject.optString("email");
        String phone = jsonObject.optString("phone");

        AccountInfoData accountInfoData = CloudApi.getInstance().getAccountInfo();
        if (accountInfoData != null) {
            accountInfoData.setEmail(email);
            accountInfoData.setMemberId(memberId);
            accountInfoData.setMemberName(name);
            accountInfoData.setMemberPhone(phone);
            OfflineCache.saveAccountInfo(accountInfoData);
            memberChanged = true;
        }
    }

    /**
     * Applied at once on the socket path; no refresh flag is raised here or in renewEnt, so no
     * broadcast follows.
     */
    private void expireEnt(JSONObject jsonObject) {
        Logger.debug(TAG, "doModifyExpired:" + jsonObject);
        int entId = jsonObject.optInt("ent_id");
        MountDataBaseManager.getInstance().updateEntExpired(entId, true);
    }

    private void renewEnt(JSONObject jsonObject) {
        Logger.debug(TAG, "doModifyRenew" + jsonObject);
        int entId = jsonObject.optInt("ent_id");
        MountDataBaseManager.getInstance().updateEntExpired(entId, false);
    }

    // Only the newest expired/renew action per enterprise is kept
    private void delayRenew(JSONObject jsonObject, long dateline) {
        Logger.debug(TAG, "preDealDelayModifyRenew" + jsonObject);
        int entId = jsonObject.optInt("ent_id");
        DelayedAction action = delayedActions.get(entId);
        // Strict >: an equal dateline keeps the first one recorded, e.g. expire at 100 then renew
        // at 100 stays expire.
        if (action == null || dateline > action.time) {
            delayedActions.put(entId, new DelayedAction(dateline, "ent_renew"));
        }

    }

    private void delayExpire(JSONObject jsonObject, long dateline) {
        Logger.debug(TAG, "preDealDelayModifyExpired:" + jsonObject);
        int entId = jsonObject.optInt("ent_id");
        DelayedAction action = delayedActions.get(entId);
        if (action == null || dateline > action.time) {
            delayedActions.put(entId, new DelayedAction(dateline, "ent_expired"));
        }

    }

    /**
     * Writes each recorded state to the enterprise's expired flag, then raises the contact,
     * library and dialog flags once if anything was recorded.
     */
    private void applyDelayedActions() {
        synchronized (delayedActions) {
            if (delayedActions.size() > 0) {
                for (int i = 0; i < delayedActions.size(); i++) {
                    int entId = delayedActions.keyAt(i);
                    DelayedAction action = delayedActions.get(entId);
                    switch (action.action) {
                        case "ent_expired":
                            MountDataBaseManager.getInstance().updateEntExpired(entId, true);
                            break;
                        case "ent_renew":
                            MountDataBaseManager.getInstance().updateEntExpired(entId, false);
                            break;
                    }
                }
                needEntRefresh = true;
                listChanged = true;
                dialogPending = true;
            }
        }
    }

    /**
     * Writes the parsed enterprise without raising a flag, so no refresh follows.
     */
    private void modifyMemberEnt(JSONObject jsonObject) {
        Logger.debug(TAG, "doModifyMemberEnt:" + jsonObject);
        EnterpriseData enterpriseData = EnterpriseData.fromJson(jsonObject);
        MountDataBaseManager.getInstance().updateEnt(enterpriseData);
    }

    /**
     * time is the message dateline; action holds the act string applyDelayedActions switches on.
     */
    private static class DelayedAction {
        long time;
        String action;

        public DelayedAction(long time, String action) {
            this.time = time;
            this.action = action;
        }
    }

    private static class OrgGroupTask {
        int orgId;

        OrgGroupTask(int orgId) {
            this.orgId = orgId;
        }
    }
}
