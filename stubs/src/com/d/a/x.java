// Stands in for OkHttp 2.7.5's Response under its obfuscated name; hands on to com.squareup.okhttp.Response.
package com.d.a;

import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

public class x {

    final Response response;
    private y body;

    x(Response response) {
        this.response = response;
    }

    /**
     * code()
     */
    public int c() {
        return response.code();
    }

    /**
     * isSuccessful()
     */
    public boolean d() {
        return response.isSuccessful();
    }

    /**
     * header(String)
     */
    public String a(String name) {
        return response.header(name);
    }

    /**
     * body()
     */
    public synchronized y h() {
        if (body == null) {
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                return null;
            }
            body = new y(responseBody);
        }
        return body;
    }
}
