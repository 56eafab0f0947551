// Stands in for the WeChat SDK's IWXAPI (com.tencent.mm.sdk.openapi, obfuscated name).
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface d {

    /**
     * registerApp(String)
     */
    boolean a(String appId);

    /**
     * handleIntent(Intent, IWXAPIEventHandler)
     */
    boolean a(Intent intent, e handler);

    /**
     * sendReq(BaseReq)
     */
    boolean a(a_2 req);
}
