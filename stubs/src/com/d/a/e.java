// Stands in for OkHttp 2.7.5's Call under its obfuscated name; hands on to com.squareup.okhttp.Call.
package com.d.a;

import com.squareup.okhttp.Call;

import java.io.IOException;

public class e {

    private final Call call;

    e(Call call) {
        this.call = call;
    }

    /**
     * execute()
     */
    public x a() throws IOException {
        return new x(call.execute());
    }
}
