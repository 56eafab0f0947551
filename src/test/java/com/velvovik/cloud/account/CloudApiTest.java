/*
 * Checks how CloudApi reacts to token and signing problems. An expired access token is refreshed
 * and the call retried. A refused refresh after a 401 signs the account out and returns to the
 * start screen. A request signed with a changed device id is refused with 403 and accepted again
 * once the id is restored.
 */
package com.velvovik.cloud.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.ServerTestBase;
import com.velvovik.cloud.activitys.StartActivity;
import com.velvovik.cloud.data.MountInfoList;
import com.velvovik.library.util.DateUtil;

import org.junit.Test;

import standin.State;

public class CloudApiTest extends ServerTestBase {

    @Test
    public void expiredAccessTokenIsRefreshedAndTheCallSentAgain() throws Exception {
        signIn("alice@example.com", "alice-password");
        String old = AppSettings.getAuthToken(app);
        server.expireTokens();
        MountInfoList mounts = CloudApi.getInstance().fetchMountInfo();
        assertEquals(200, mounts.getCode());
        assertFalse(mounts.getMountInfos().isEmpty());
        String fresh = AppSettings.getAuthToken(app);
        // The refreshed token must differ from the old one and belong to member 1 on the server,
        // which shows the retried call used a newly issued token.
        assertNotEquals(old, fresh);
        assertEquals(1, server.memberOfToken(fresh));
    }

    @Test
    public void refusedRefreshAfterA401SignsOut() throws Exception {
        signIn("alice@example.com", "alice-password");
        State state = server.getState();
        // Clearing every issued token while holding the state's lock leaves the refresh nothing
        // valid to use, so the 401 cannot be recovered from.
        synchronized (state) {
            state.tokens.clear();
        }
        assertEquals(401, CloudApi.getInstance().fetchMountInfo().getCode());
        assertFalse(AppSettings.hasAccount(app));
        waitForStart(StartActivity.class);
    }

    @Test
    public void requestSignedWithAnotherSecretIsRefused() {
        // deviceId is a static field visible to every test, so it is restored in finally even when
        // the assertion fails; the last login shows the restored value is accepted again.
        String secret = AppSettings.deviceId;
        try {
            AppSettings.deviceId = secret + "x";
            assertEquals(403, CloudApi.getInstance().login("alice@example.com", DateUtil.encodePassword("alice-password")).getCode());
        } finally {
            AppSettings.deviceId = secret;
        }
        assertEquals(200, CloudApi.getInstance().login("alice@example.com", DateUtil.encodePassword("alice-password")).getCode());
    }
}
