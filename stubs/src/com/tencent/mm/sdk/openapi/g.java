// Stands in for the WeChat SDK's SendMessageToWX (com.tencent.mm.sdk.openapi, obfuscated name).
package com.tencent.mm.sdk.openapi;

public class g {

    /**
     * SendMessageToWX.Req
     */
    public static class a_2 extends com.tencent.mm.sdk.openapi.a_2 {
        /** message */
        public WXMediaMessage b;
        /** scene: 0 is a chat, 1 the timeline */
        public int c;
    }
}
