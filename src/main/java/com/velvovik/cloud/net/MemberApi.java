/*
 * Singleton for blocking member requests. getMembers turns one page of a library's members from
 * CloudApi into MemberData, and throws RequestException when the response is missing or its code
 * is not 200.
 */
package com.velvovik.cloud.net;

import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.data.MemberInfo2;
import com.velvovik.cloud.data.MemberListData2;
import com.velvovik.cloud.data.MountInfo2;
import com.velvovik.library.exception.RequestException;

import java.util.ArrayList;

/**
 * Blocking member requests; call them off the UI thread.
 */
public class MemberApi {
    private static final MemberApi instance = new MemberApi();

    private MemberApi() {
    }

    public static MemberApi getInstance() {
        return instance;
    }

    /**
     * One page of the library's members from offset; throws when the request fails.
     */
    public ArrayList<MemberData> getMembers(MountInfo2 library, int offset) throws RequestException {
        // library must not be null, since its org id selects the members.
        MemberListData2 data = CloudApi.getInstance().fetchLibraryMembersPage(library.getOrgId(), offset, true, false);
        if (data == null) {
            throw new RequestException("getMembers memberListData null");
        }
        if (data.getCode() != 200) {
            // Example: any code other than 200 ends here, with the response's error code in the
            // message.
            throw new RequestException("getMembers errorcode:" + data.getErrorCode());
        }
        // A successful answer without a member list gives null, not an empty list, so callers must
        // check for null.
        if (data.getMembers() == null) {
            return null;
        }
        return MemberInfo2.toMemberDataList(data.getMembers());
    }
}
