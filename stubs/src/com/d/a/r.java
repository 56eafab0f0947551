// Stands in for OkHttp 2.7.5's Interceptor and Interceptor.Chain under their obfuscated names; run by t.
package com.d.a;

import java.io.IOException;

public interface r {

    /**
     * intercept(Chain)
     */
    x a(a_2 chain) throws IOException;

    interface a_2 {

        /**
         * request()
         */
        v a();

        /**
         * proceed(Request)
         */
        x a(v request) throws IOException;
    }
}
