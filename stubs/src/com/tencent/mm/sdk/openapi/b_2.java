// Stands in for the WeChat SDK's BaseResp (com.tencent.mm.sdk.openapi, obfuscated name).
package com.tencent.mm.sdk.openapi;

public class b_2 {
    /** errCode: 0 is OK */
    public int a;
}
