// Stands in for OkHttp 2.7.5's MediaType under its obfuscated name; hands on to com.squareup.okhttp.MediaType.
package com.d.a;

import com.squareup.okhttp.MediaType;

public class s {

    final MediaType mediaType;

    private s(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * parse(String): null when the string is no media type.
     */
    public static s a(String string) {
        MediaType mediaType = MediaType.parse(string);
        return mediaType == null ? null : new s(mediaType);
    }
}
