// Stands in for the WeChat SDK's SendMessageToWX (com.tencent.mm.sdk.openapi).
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {

    public static class Req extends BaseReq {
        public WXMediaMessage message;
        /** 0 is a chat, 1 the timeline */
        public int scene;
    }
}
