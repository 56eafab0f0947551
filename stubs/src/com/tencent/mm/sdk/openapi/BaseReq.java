// Stands in for the WeChat SDK's BaseReq (com.tencent.mm.sdk.openapi).
package com.tencent.mm.sdk.openapi;

public class BaseReq {
    public String transaction;
}
