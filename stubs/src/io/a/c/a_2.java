// Stands in for socket.io-client 0.9.0's Emitter under its obfuscated name, for its Listener type (a_3); io.a.b.e hands it on.
package io.a.c;

public class a_2 {

    public interface a_3 {
        /**
         * call(Object...)
         */
        void a(Object... args);
    }
}
