/*
 * Receives results from the WeChat SDK. onCreate builds the API object and passes it the launching
 * intent, which routes a response to onResp; onResp shows a success toast for code 0 and then
 * closes the activity.
 */
package com.velvovik.cloud.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.velvovik.cloud.R;
import com.velvovik.library.util.ToastUtils;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private final String TAG = "WXEntryActivity";
    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        wxApi.handleIntent(getIntent(), this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only error code 0 shows a toast; every other code closes the activity with no message.
        switch (resp.errCode) {
            case 0:
                ToastUtils.show(R.string.shared_successfully);
                break;
        }
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }
}
