package com.velvovik.cloud.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velvovik.cloud.data.DialogMessageData;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.cloud.data.FilePermission;
import com.velvovik.cloud.data.MemberData;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the sharing jobs rest on: folder permission bits and @mention encoding. */
@RunWith(RobolectricTestRunner.class)
public class SharingRulesTest {

    @Test
    public void folderPermissionBitsFollowTheKeysGiven() throws Exception {
        FilePermission p = FilePermission.fromCollectionJson(
                new JSONObject("{\"permisson\": [\"file_preview\", \"file_read\"], \"collection_type\": \"\"}"));
        assertTrue(p.canPreview());
        assertTrue(p.canDownload());
        assertFalse(p.canWrite());
        assertFalse(p.canDelete());
        assertFalse(p.canLink());

        FilePermission q = FilePermission.fromJsonArray("[\"file_write\", \"file_link\", \"file_delete\"]");
        assertTrue(q.canEdit());
        assertTrue(q.canShareLink());
        assertTrue(q.canDelete());
        assertFalse(q.canRead());
    }

    @Test
    public void anEntryReadBackFromTheDatabaseKeepsItsFolderPermission() {
        FileData3 file = new FileData3();
        file.setProperty("{\"permisson\": [\"file_preview\"], \"collection_type\": \"\"}");
        assertTrue(file.getFolderPermission().canPreview());
        assertFalse(file.getFolderPermission().canDelete());
    }

    @Test
    public void mentionsOfChosenMembersAndRepliesAreEncodedOthersStayPlain() {
        MemberData bob = new MemberData();
        bob.setMemberId(2);
        bob.setName("Bob Example");
        ArrayList<MemberData> members = new ArrayList<MemberData>();
        members.add(bob);
        assertEquals("[@ id=2]@Bob Example[/@] please read",
                DialogMessageData.encodeMentions("@Bob Example\u0001please read", members, null));
        assertEquals("@Carol  hi", DialogMessageData.encodeMentions("@Carol\u0001 hi", members, null));

        HashMap<String, Integer> reply = new HashMap<String, Integer>();
        reply.put("Bob Example", 2);
        assertEquals("Reply[@ id=2]@Bob Example[/@]: thanks",
                DialogMessageData.encodeMentions("Reply@Bob Example:\u0001thanks", null, reply));
    }
}
