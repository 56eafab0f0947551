/*
 * Fetches library, group and enterprise member data through CloudApi and hands the results back as
 * lists or stores them. The library, group and common-member calls check for a null response and
 * then for code 200, and throw DataException with the server error code otherwise.
 * fetchMembersByIds instead returns quietly on failure. Common contacts go into ContactCache and
 * dialog members into ChatDataBaseManager. Nothing else is stored. The class is a lazily created
 * singleton with a private constructor.
 */
package com.velvovik.cloud.manager;

import android.text.TextUtils;

import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.data.DialogMember;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.GroupListData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.data.MemberInfo2;
import com.velvovik.cloud.data.MemberListData;
import com.velvovik.cloud.data.MemberListData2;
import com.velvovik.cloud.data.MountInfo;
import com.velvovik.cloud.data.MountInfo2;
import com.velvovik.cloud.data.MountListData;
import com.velvovik.library.exception.DataException;
import com.velvovik.library.util.Logger;

import java.util.ArrayList;

public class ContactMemberFetcher {
    private ContactMemberFetcher() {

    }

    public static ContactMemberFetcher getInstance() {
        return ContactMemberFetcherHolder.INSTANCE;
    }

    /**
     * A null mountInfo returns an empty list without any request. The members are requested by the
     * library's org id. Each MemberInfo2 is copied field by field into a new MemberData, and its
     * role id becomes the library role id.
     */
    public ArrayList<MemberData> getMembersInLibrary(MountInfo2 mountInfo, int entId) throws DataException {
        ArrayList<MemberData> memberDatas = new ArrayList<>();
        if (null != mountInfo) {
            Logger.e("ContactMemberFetcher", "getMembersInLibrary:" + mountInfo.getMountId());
            MemberListData2 memberListData2 = CloudApi.getInstance().fetchLibraryMembersPage(mountInfo.getOrgId(), entId, true, true);
            if (null == memberListData2) {
                throw new DataException("getMembersInLibrary memberListData null");
            }
            if (memberListData2.getCode() != 200) {
                throw new DataException("getMembersInLibrary errorcode:" + memberListData2.getErrorCode());
            }

            if (memberListData2.getMembers().size() > 0) {
                for (MemberInfo2 memberInfo2 : memberListData2.getMembers()) {
                    MemberData memberData = new MemberData();
                    memberData.setEntId(memberInfo2.getEntId());
                    memberData.setMemberId(memberInfo2.getMemberId());
                    memberData.setMemberLetter(memberInfo2.getMemberLetter());
                    memberData.setMountId(memberInfo2.getMountId());
                    memberData.setName(memberInfo2.getName());
                    memberData.setEmail(memberInfo2.getEmail());
                    memberData.setMemberType(memberInfo2.getMemberType());
                    memberData.setState(memberInfo2.getState());
                    memberData.setRoleArr(memberInfo2.getRoleArr());
                    memberData.setLibraryRoleId(memberInfo2.getRoleId());
                    memberDatas.add(memberData);
                }
            }
        }
        return memberDatas;
    }

    /**
     * Unlike getMembersInLibrary, mountInfo must not be null here, because the log line reads its
     * mount id first.
     */
    public ArrayList<GroupData> getGroupsInLibrary(MountInfo2 mountInfo) throws DataException {
        Logger.e("ContactMemberFetcher", "getGroupsInLibrary:" + mountInfo.getMountId());
        ArrayList<GroupData> groupDatas = new ArrayList<>();
        // A library with entId of 0 or less has no groups to ask for and yields an empty list.
        if (mountInfo.getEntId() > 0) {
            MountListData groupListData = CloudApi.getInstance().fetchLibraryGroups(mountInfo.getOrgId(), true);
            if (null == groupListData) {
                throw new DataException("getGroupsInLibrary RelativeGroupListData null");
            }
            if (groupListData.getCode() != 200) {
                throw new DataException("getGroupsInLibrary errorcode:" + groupListData.getErrorCode());
            }
            if (groupListData.getMounts().size() > 0) {
                // Groups arrive as MountInfo entries. The group id is copied into id and the role
                // id into level.
                for (MountInfo group : groupListData.getMounts()) {
                    GroupData groupData = new GroupData();
                    groupData.setEntId(group.getEntId());
                    groupData.setId(group.getGroupId());
                    groupData.setName(group.getName());
                    groupData.setCount(group.getCount());
                    groupData.setLevel(group.getRoleId());
                    groupData.setPath(group.getPath());
                    groupDatas.add(groupData);
                }
            }
        }
        return groupDatas;
    }

    /**
     * The server list is copied into a fresh list. A null response or a code other than 200 throws
     * instead.
     */
    public ArrayList<MemberData> getGroupMembers(int mountId, int groupId, int entId) throws DataException {
        ArrayList<MemberData> memberDatas = new ArrayList<>();
        MemberListData memberListData = CloudApi.getInstance().fetchGroupMembers(groupId, mountId, entId, 0, "", 0);
        if (null == memberListData) {
            throw new DataException("getRootGroupMembers MemberListData null");
        }
        if (memberListData.getCode() != 200) {
            throw new DataException("getRootGroupMembers errorcode:" + memberListData.getErrorCode());
        }
        memberDatas.addAll(memberListData.getList());
        return memberDatas;
    }

    /**
     * Returns the server's own group list, not a copy.
     */
    public ArrayList<GroupData> getRootGroups(int mountId, int entId) throws DataException {
        GroupListData groupListData = CloudApi.getInstance().fetchGroups(entId, mountId);
        if (null == groupListData) {
            throw new DataException("getRootGroupMembers MemberListData null");
        }
        if (groupListData.getCode() != 200) {
            throw new DataException("getRootGroupMembers errorcode:" + groupListData.getErrorCode());
        }
        // 499 groups are returned. 500 or more give null, so callers must handle a null result.
        if (groupListData.getGroups().size() < 500) {
            return groupListData.getGroups();
        } else{
            return null;
        }
    }

    public void loadCommonMembers() throws DataException {
        MemberListData memberListData = CloudApi.getInstance().fetchTopMembers(true);
        if (null == memberListData) {
            throw new DataException("getCommonMembers commonContact null");
        }
        if (memberListData.getCode() != 200) {
            throw new DataException("getCommonMembers errorcode:" + memberListData.getErrorCode());
        }
        // Nothing is returned. The top members are saved into ContactCache, and a failure throws
        // before the cache is touched.
        ContactCache.getInstance().saveCommonContacts(memberListData.getList());
    }

    /**
     * Resolves the given members in pages of 500 and stores every fetched MemberData for the
     * dialog in one call at the end.
     */
    public void fetchMembersByIds(String dialogId, int entId, ArrayList<DialogMember> dialogMembers) {
        if (dialogMembers.size() == 0) {
            return;
        }
        // Each id is prefixed with a comma: ids 3 and 7 give ",3,7", and the first character is
        // cut off below to leave "3,7".
        String ids = "";
        for (DialogMember dialogMember : dialogMembers) {
            ids += ("," + dialogMember.getMemberId());
        }
        if (TextUtils.isEmpty(ids)) {
            return;
        }

        ids = ids.substring(1);
        int start = 0;
        final int LIMIT = 500;
        ArrayList<MemberData> memberDatas = new ArrayList<>();
        MemberListData memberListData;
        // fetch page by page until a page comes back shorter than the limit
        while (true) {
            // The same id string goes with every page, and only the start offset changes: 0, then
            // 500, then 1000.
            memberListData = CloudApi.getInstance().fetchEntMembers(entId, start, ids);
            // A failed page returns at once, and the pages already fetched are dropped without
            // being saved.
            if (memberListData == null || memberListData.getCode() != 200) {
                return;
            }
            memberDatas.addAll(memberListData.getList());
            // Example: 1200 matches give pages of 500, 500 and 200, and the 200 ends the loop.
            // With exactly 1000 matches, a third request at start 1000 is needed to see a short
            // page.
            if (memberListData.getList().size() < LIMIT) {
                break;
            }
            start += LIMIT;

            // A 100 ms pause between page requests. An interrupt is only printed, and the loop
            // goes on.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        ChatDataBaseManager.getInstance().addDialogMembers(dialogId, memberDatas);
    }

    private static class ContactMemberFetcherHolder {
        private static final ContactMemberFetcher INSTANCE = new ContactMemberFetcher();
    }
}
