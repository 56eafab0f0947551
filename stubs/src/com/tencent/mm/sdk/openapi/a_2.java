// Stands in for the WeChat SDK's BaseReq (com.tencent.mm.sdk.openapi, obfuscated name).
package com.tencent.mm.sdk.openapi;

public class a_2 {
    /** transaction */
    public String a;
}
