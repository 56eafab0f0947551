// Stands in for the WeChat SDK's WXAPIFactory (com.tencent.mm.sdk.openapi, obfuscated name): the stand-in WeChat takes each request and answers it at once, as WeChat does, by starting the app's wxapi.WXEntryActivity with the response.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

public class i {

    private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
    private static final String EXTRA_TRANSACTION = "_wxapi_baseresp_transaction";

    /**
     * createWXAPI(Context, String)
     */
    public static d a(Context context, String appId) {
        return a(context, appId, false);
    }

    /**
     * createWXAPI(Context, String, boolean checkSignature)
     */
    public static d a(final Context context, String appId, boolean checkSignature) {
        return new d() {
            @Override
            public boolean a(String id) {
                return true;
            }

            @Override
            public boolean a(Intent intent, e handler) {
                if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                    return false;
                }
                b_2 resp = new b_2();
                resp.a = intent.getIntExtra(EXTRA_ERR_CODE, -1);
                handler.a(resp);
                return true;
            }

            @Override
            public boolean a(a_2 req) {
                String packageName = context.getPackageName();
                Intent answer = new Intent();
                answer.setClassName(packageName, packageName + ".wxapi.WXEntryActivity");
                answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                answer.putExtra(EXTRA_ERR_CODE, 0);
                answer.putExtra(EXTRA_TRANSACTION, req.a);
                context.startActivity(answer);
                return true;
            }
        };
    }
}
