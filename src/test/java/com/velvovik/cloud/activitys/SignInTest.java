package com.velvovik.cloud.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.velvovik.cloud.R;
import com.velvovik.cloud.ServerTestBase;
import com.velvovik.cloud.authenticator.AuthenticatorActivity;

import java.util.concurrent.Callable;

import org.junit.Test;

public class SignInTest extends ServerTestBase {

    @Test
    public void signsInAndShowsTheHomeScreen() throws Exception {
        final MainViewActivity main = signIn("alice@example.com", "alice-password");
        assertTrue(main.findViewById(R.id.pager).isShown());
    }
}
