// Stands in for the WeChat SDK's BaseResp (com.tencent.mm.sdk.openapi).
package com.tencent.mm.sdk.openapi;

/**
 * Has only errCode, without the SDK's errStr and transaction.
 */
public class BaseResp {
    /** 0 is OK */
    public int errCode;
}
