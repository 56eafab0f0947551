// Stands in for OkHttp 2.7.5's OkHttpClient under its obfuscated name; hands on to com.squareup.okhttp.OkHttpClient.
package com.d.a;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class t {

    private final OkHttpClient client;
    private final List<r> interceptors = new CopyOnWriteArrayList<r>();

    public t() {
        client = new OkHttpClient();
        client.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                v request = new v(chain.request());
                return new ChainAdapter(chain, new ArrayList<r>(interceptors), 0, request).a(request).response;
            }
        });
    }

    /**
     * newCall(Request)
     */
    public e a(v request) {
        return new e(client.newCall(request.request));
    }

    /**
     * interceptors(): the application interceptors, run in order before the request goes out.
     */
    public List<r> u() {
        return interceptors;
    }

    private static class ChainAdapter implements r.a_2 {
        private final Interceptor.Chain chain;
        private final List<r> list;
        private final int index;
        private final v request;

        ChainAdapter(Interceptor.Chain chain, List<r> list, int index, v request) {
            this.chain = chain;
            this.list = list;
            this.index = index;
            this.request = request;
        }

        @Override
        public v a() {
            return request;
        }

        @Override
        public x a(v request) throws IOException {
            if (index < list.size()) {
                return list.get(index).a(new ChainAdapter(chain, list, index + 1, request));
            }
            return new x(chain.proceed(request.request));
        }
    }
}
