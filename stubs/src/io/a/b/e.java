// Stands in for socket.io-client 0.9.0's Socket under its obfuscated name; hands on to io.socket.client.Socket.
package io.a.b;

import io.a.c.a_2;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.IdentityHashMap;
import java.util.Map;

public class e {

    private final Socket socket;
    private final Map<a_2.a_3, Emitter.Listener> listeners = new IdentityHashMap<a_2.a_3, Emitter.Listener>();

    e(Socket socket) {
        this.socket = socket;
    }

    /**
     * on(String, Listener)
     */
    public e a(String event, a_2.a_3 fn) {
        socket.on(event, listenerFor(fn));
        return this;
    }

    /**
     * emit(String, Object...)
     */
    public e a(String event, Object... args) {
        socket.emit(event, args);
        return this;
    }

    /**
     * off(String, Listener)
     */
    public e c(String event, a_2.a_3 fn) {
        Emitter.Listener listener;
        synchronized (listeners) {
            listener = listeners.get(fn);
        }
        if (listener != null) {
            socket.off(event, listener);
        }
        return this;
    }

    /**
     * connect()
     */
    public e b() {
        socket.connect();
        return this;
    }

    /**
     * close()
     */
    public e c() {
        socket.close();
        return this;
    }

    /**
     * disconnect()
     */
    public e d() {
        socket.disconnect();
        return this;
    }

    /**
     * connected()
     */
    public boolean e() {
        return socket.connected();
    }

    private Emitter.Listener listenerFor(final a_2.a_3 fn) {
        synchronized (listeners) {
            Emitter.Listener listener = listeners.get(fn);
            if (listener == null) {
                listener = new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        fn.a(args);
                    }
                };
                listeners.put(fn, listener);
            }
            return listener;
        }
    }
}
