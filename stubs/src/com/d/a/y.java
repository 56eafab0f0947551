// Stands in for OkHttp 2.7.5's ResponseBody under its obfuscated name; hands on to com.squareup.okhttp.ResponseBody.
package com.d.a;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.io.InputStream;

public class y {

    private final ResponseBody body;

    y(ResponseBody body) {
        this.body = body;
    }

    /**
     * contentLength()
     */
    public long b() throws IOException {
        return body.contentLength();
    }

    /**
     * byteStream()
     */
    public InputStream d() throws IOException {
        return body.byteStream();
    }

    /**
     * string()
     */
    public String f() throws IOException {
        return body.string();
    }

    public void close() throws IOException {
        body.close();
    }
}
