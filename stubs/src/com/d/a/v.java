// Stands in for OkHttp 2.7.5's Request and Request.Builder under their obfuscated names; hands on to com.squareup.okhttp.Request.
package com.d.a;

import com.squareup.okhttp.Request;

public class v {

    final Request request;

    v(Request request) {
        this.request = request;
    }

    public static class a_2 {

        private final Request.Builder builder = new Request.Builder();

        /**
         * url(String)
         */
        public a_2 a(String url) {
            builder.url(url);
            return this;
        }

        /**
         * headers(Headers)
         */
        public a_2 a(p headers) {
            builder.headers(headers.headers);
            return this;
        }

        /**
         * get()
         */
        public a_2 a() {
            builder.get();
            return this;
        }

        /**
         * post(RequestBody)
         */
        public a_2 a(w body) {
            builder.post(body.body);
            return this;
        }

        /**
         * put(RequestBody)
         */
        public a_2 c(w body) {
            builder.put(body.body);
            return this;
        }

        /**
         * build()
         */
        public v b() {
            return new v(builder.build());
        }
    }
}
