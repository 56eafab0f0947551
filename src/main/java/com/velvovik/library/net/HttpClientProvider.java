/*
 * Sends blocking HTTP requests through one shared OkHttp client and reports each result as a
 * Bundle. execute() builds a GET with query parameters or a form-encoded POST or PUT. request()
 * builds one whose body is empty. Both add headers through addHeaders() and hand the builder to
 * call(), which runs it on the calling thread. A bad URL, an I/O failure or a bad argument each
 * end in an empty Bundle, so callers test for the "code" key. getClient() returns a separate,
 * unconfigured client that none of these methods use.
 */
package com.velvovik.library.net;

import android.os.Bundle;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.velvovik.library.util.Logger;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Every request answers with a Bundle holding the HTTP status as int "code" and the body as String
 * "response". When the request fails before a reply arrives, the Bundle is empty.
 */
public class HttpClientProvider {
    private static final String TAG = "HttpClientProvider";
    /**
     * Every request sent from this class goes through this client; its timeouts are set once in
     * the static block below, before any call can use it.
     */
    private static final OkHttpClient client = new OkHttpClient();

    static {
        // 15 s to connect, and 30 s for each read and each write; a stall past these fails with an
        // IOException, which call() turns into an empty Bundle.
        client.setConnectTimeout(15, TimeUnit.SECONDS);
        client.setReadTimeout(30, TimeUnit.SECONDS);
        client.setWriteTimeout(30, TimeUnit.SECONDS);
    }

    /**
     * A new client on every call, because callers add interceptors to the one they get.
     */
    public static OkHttpClient getClient() {
        return new OkHttpClient();
    }

    static OkHttpClient getHttpClient() {
        return client;
    }

    /**
     * GET sends params in the query string; POST and PUT send them form-encoded in the body.
     * headers may be null.
     */
    public static Bundle execute(String url, HttpMethod method, Map<String, String> params, Map<String, String> headers) {
        Request.Builder builder = new Request.Builder();
        // GET carries params in the URL, so the string is parsed here; HttpUrl.parse() returns
        // null rather than throwing for a malformed or non-http URL.
        if (method == HttpMethod.GET) {
            HttpUrl httpUrl = HttpUrl.parse(url);
            if (httpUrl == null) {
                Logger.error(TAG, "execute(): bad url " + url);
                return new Bundle();
            }
            HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // Entries with a null value are dropped, not sent as empty parameters; form
                    // fields and headers follow the same rule.
                    if (entry.getValue() != null) {
                        urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
                    }
                }
            }
            builder.url(urlBuilder.build()).get();
        } else {
            // Any method other than GET gets a form body, built even when params is null or empty.
            FormEncodingBuilder form = new FormEncodingBuilder();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (entry.getValue() != null) {
                        form.add(entry.getKey(), entry.getValue());
                    }
                }
            }
            RequestBody body = form.build();
            // Request.Builder.url(String) throws IllegalArgumentException for a malformed URL;
            // catching it keeps the empty-Bundle result.
            try {
                builder.url(url);
            } catch (IllegalArgumentException e) {
                Logger.error(TAG, "execute(): bad url " + url);
                return new Bundle();
            }
            if (method == HttpMethod.PUT) {
                builder.put(body);
            } else {
                builder.post(body);
            }
        }
        addHeaders(builder, headers);
        return call(builder);
    }

    /**
     * A request that carries its data in headers only; params is not used and is null at every
     * call. A POST is sent with an empty body.
     */
    public static Bundle request(String url, HttpMethod method, Map<String, String> params, Map<String, String> headers) {
        Request.Builder builder = new Request.Builder();
        try {
            builder.url(url);
        } catch (IllegalArgumentException e) {
            Logger.error(TAG, "request(): bad url " + url);
            return new Bundle();
        }
        if (method == HttpMethod.GET) {
            builder.get();
        } else if (method == HttpMethod.PUT) {
            // OkHttp will not build a PUT or POST without a body, so an empty one with no content
            // type is given.
            builder.put(RequestBody.create(null, new byte[0]));
        } else {
            builder.post(RequestBody.create(null, new byte[0]));
        }
        addHeaders(builder, headers);
        return call(builder);
    }

    /**
     * header() replaces any value already set under that name; a null map adds nothing.
     */
    private static void addHeaders(Request.Builder builder, Map<String, String> headers) {
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (entry.getValue() != null) {
                    builder.header(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Runs the request synchronously, so it must not run on the main thread. The status is stored
     * before the body is read, so a failing body read still leaves "code" set.
     */
    static Bundle call(Request.Builder builder) {
        Bundle bundle = new Bundle();
        try {
            Response response = client.newCall(builder.build()).execute();
            bundle.putInt("code", response.code());
            // string() reads the whole body into memory and closes it; non-2xx replies are read
            // the same way, so callers check "code" themselves.
            bundle.putString("response", response.body().string());
        } catch (IOException e) {
            Logger.error(TAG, "call(): Exception is: " + e.toString());
        } catch (IllegalArgumentException e) {
            Logger.error(TAG, "call(): Exception is: " + e.toString());
        }
        return bundle;
    }
}
