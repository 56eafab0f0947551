package com.velvovik.cloud.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.velvovik.cloud.R;
import com.velvovik.library.util.ToastUtils;
import com.tencent.mm.sdk.openapi.a_2;
import com.tencent.mm.sdk.openapi.b_2;
import com.tencent.mm.sdk.openapi.d;
import com.tencent.mm.sdk.openapi.e;
import com.tencent.mm.sdk.openapi.i;

/**
 * 微信
 */
public class WXEntryActivity extends Activity implements e {

    private final String TAG = "WXEntryActivity";
    private d wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        wxApi = i.a(this, "YOUR_WECHAT_APP_ID", false);
        wxApi.a(getIntent(), this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void a(b_2 resp) {
        // Only a code of 0 shows the success toast; every other code closes without a message.
        switch (resp.a) {
            case 0:
                ToastUtils.show(R.string.shared_successfully);
                break;
        }
        // The activity closes after any response, so it never stays on screen.
        finish();
    }

    @Override
    public void a(a_2 req) {
    }
}
