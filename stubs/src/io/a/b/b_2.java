// Stands in for socket.io-client 0.9.0's IO and IO.Options under their obfuscated names; hands on to io.socket.client.IO.
package io.a.b;

import io.socket.client.IO;

import java.net.URISyntaxException;

public class b_2 {

    /**
     * socket(String, Options)
     */
    public static e a(String uri, a_2 opts) throws URISyntaxException {
        return new e(IO.socket(uri, opts.toOptions()));
    }

    public static class a_2 {
        /** forceNew */
        public boolean a;
        /** reconnection */
        public boolean c;
        /** reconnectionDelay */
        public long e;
        /** path */
        public String o;

        IO.Options toOptions() {
            IO.Options options = new IO.Options();
            options.forceNew = a;
            options.reconnection = c;
            options.reconnectionDelay = e;
            options.path = o;
            return options;
        }
    }
}
