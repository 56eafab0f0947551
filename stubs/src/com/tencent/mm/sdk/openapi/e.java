// Stands in for the WeChat SDK's IWXAPIEventHandler (com.tencent.mm.sdk.openapi, obfuscated name).
package com.tencent.mm.sdk.openapi;

public interface e {

    /**
     * onReq(BaseReq)
     */
    void a(a_2 req);

    /**
     * onResp(BaseResp)
     */
    void a(b_2 resp);
}
