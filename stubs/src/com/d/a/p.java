// Stands in for OkHttp 2.7.5's Headers and Headers.Builder under their obfuscated names; hands on to com.squareup.okhttp.Headers.
package com.d.a;

import com.squareup.okhttp.Headers;

public class p {

    final Headers headers;

    p(Headers headers) {
        this.headers = headers;
    }

    public static class a_2 {

        private final Headers.Builder builder = new Headers.Builder();

        /**
         * add(String, String)
         */
        public a_2 a(String name, String value) {
            builder.add(name, value);
            return this;
        }

        /**
         * build()
         */
        public p a() {
            return new p(builder.build());
        }
    }
}
