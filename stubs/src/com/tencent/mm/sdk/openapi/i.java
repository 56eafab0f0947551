// Stands in for the WeChat SDK's WXAPIFactory (com.tencent.mm.sdk.openapi, obfuscated name): WeChat is not on this device, so the API registers and sends nothing.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

public class i {

    /**
     * createWXAPI(Context, String)
     */
    public static d a(Context context, String appId) {
        return a(context, appId, false);
    }

    /**
     * createWXAPI(Context, String, boolean checkSignature)
     */
    public static d a(Context context, String appId, boolean checkSignature) {
        return new d() {
            @Override
            public boolean a(String id) {
                return false;
            }

            @Override
            public boolean a(Intent intent, e handler) {
                return false;
            }

            @Override
            public boolean a(a_2 req) {
                return false;
            }
        };
    }
}
