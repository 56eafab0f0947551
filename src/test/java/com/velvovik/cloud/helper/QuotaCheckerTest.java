/*
 * Checks QuotaChecker's device limit with sign-in answers built as OauthData reads them: two
 * devices pass without any broadcast, three fail and send one with the action
 * BroadcastActions.ACTION_BROADCAST.
 */
package com.velvovik.cloud.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.velvovik.cloud.data.OauthData;
import com.velvovik.cloud.manager.BroadcastActions;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuotaCheckerTest {

    @Test
    public void thirdDeviceIsOverTheLimitAndAnnounced() {
        assertTrue(QuotaChecker.getInstance().isWithinLimit(tokenAnswer(2)));
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
        assertFalse(QuotaChecker.getInstance().isWithinLimit(tokenAnswer(3)));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the latest broadcast is checked; the list was empty before the failing call.
        assertEquals(BroadcastActions.ACTION_BROADCAST, sent.get(sent.size() - 1).getAction());
    }

    private static OauthData tokenAnswer(int deviceCount) {
        Bundle bundle = new Bundle();
        // Status 200 with a JSON body carrying both tokens and device_count, the only value that
        // differs between the passing and the failing answer.
        bundle.putInt("code", 200);
        bundle.putString("response", "{\"access_token\":\"a\",\"refresh_token\":\"r\",\"device_count\":" + deviceCount + "}");
        return OauthData.fromBundle(bundle);
    }
}
