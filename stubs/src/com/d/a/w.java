// Stands in for OkHttp 2.7.5's RequestBody under its obfuscated name; hands on to com.squareup.okhttp.RequestBody.
package com.d.a;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

public class w {

    final RequestBody body;

    private w(RequestBody body) {
        this.body = body;
    }

    /**
     * create(MediaType, String)
     */
    public static w a(s contentType, String content) {
        return new w(RequestBody.create(mediaType(contentType), content));
    }

    /**
     * create(MediaType, byte[], int, int)
     */
    public static w a(s contentType, byte[] content, int offset, int byteCount) {
        return new w(RequestBody.create(mediaType(contentType), content, offset, byteCount));
    }

    private static MediaType mediaType(s contentType) {
        return contentType == null ? null : contentType.mediaType;
    }
}
