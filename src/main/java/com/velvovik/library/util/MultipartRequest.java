/*
 * Collects form fields and file parts in an OkHttp MultipartBuilder; build() then POSTs them
 * synchronously through one shared client and packs the status and body into a Bundle.
 */
package com.velvovik.library.util;

import android.os.Bundle;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * A multipart/form-data POST. build() sends it and answers like the other requests: a Bundle with
 * the HTTP status as "code" and the body as "response".
 */
public class MultipartRequest {
    /**
     * One client serves all instances and shares its connection pool; the static block sets its
     * timeouts once for all of them: 15 s to connect, 60 s for each read and write.
     */
    private static final OkHttpClient client = new OkHttpClient();

    static {
        client.setConnectTimeout(15, TimeUnit.SECONDS);
        client.setReadTimeout(60, TimeUnit.SECONDS);
        client.setWriteTimeout(60, TimeUnit.SECONDS);
    }

    private final String url;
    /**
     * Used only for the Accept-Charset header.
     */
    private final String charset;
    private final MultipartBuilder builder = new MultipartBuilder().type(MultipartBuilder.FORM);

    public MultipartRequest(String url, String charset) throws IOException {
        this.url = url;
        this.charset = charset;
    }

    public void addField(String name, String value) {
        // A null value is sent as an empty field.
        builder.addFormDataPart(name, value == null ? "" : value);
    }

    /**
     * The stream is read to its end here.
     */
    public void addFile(String name, InputStream is, String fileName) throws IOException {
        // The whole stream is copied into memory first, so a part's size is bounded by the heap;
        // every file part is sent as application/octet-stream whatever its name.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DateUtil.copy(is, os);
        builder.addFormDataPart(name, fileName,
                RequestBody.create(MediaType.parse("application/octet-stream"), os.toByteArray()));
    }

    public Bundle build() throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .header("Accept-Charset", charset)
                .post(builder.build())
                .build();
        // execute blocks the calling thread until the response arrives, so this must run off the
        // main thread; an HTTP error status does not throw and is reported in "code".
        Response response = client.newCall(request).execute();
        Bundle bundle = new Bundle();
        bundle.putInt("code", response.code());
        // string() reads the whole body into memory; a network failure while reading throws
        // IOException to the caller.
        bundle.putString("response", response.body().string());
        return bundle;
    }
}
