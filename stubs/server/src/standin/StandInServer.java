// Part of the stand-in for the cloud servers: the program, its HTTP listener and the dispatch to each area.
package standin;

import com.google.gson.JsonArray;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Usage: java -cp classes:gson.jar standin.StandInServer --port P --seed seed.json
 * [--data DIR] [--secret S] [--lenient-sign]
 */
public class StandInServer {

    /** No token and no sign (update check, blobs, images, the upload host). */
    public static final int AUTH_NONE = 0;
    /** A sign but no token (OAuth, config source, regist, findpassword). */
    public static final int AUTH_SIGN = 1;
    /** Token and sign. */
    public static final int AUTH_TOKEN = 2;

    static class Route {
        final int auth;
        final List<String> signExclude;
        final Handler handler;

        Route(int auth, List<String> signExclude, Handler handler) {
            this.auth = auth;
            this.signExclude = signExclude;
            this.handler = handler;
        }
    }

    final State state;
    private final int requestedPort;
    private HttpServer server;
    private ExecutorService executor;
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, Handler> prefixes = new HashMap<>();
    private boolean lenientSign;
    private String secretOverride;
    /** What /1/account/servers answers for type m-dialog; null means this server itself. */
    private JsonArray dialogServers;

    public StandInServer(int port, File seedFile) throws IOException {
        this(port, seedFile == null ? null : new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8));
    }

    public StandInServer(int port, String seedJson) {
        this(port, seedJson, null);
    }

    /** With a data dir, state is kept in DIR/state.json and DIR/blobs; an existing state wins over the seed. */
    public StandInServer(int port, String seedJson, File dataDir) {
        this.requestedPort = port;
        State loaded = null;
        if (dataDir != null && new File(dataDir, "state.json").exists()) {
            try {
                loaded = State.load(dataDir);
            } catch (Exception e) {
                System.err.println("standin: cannot read " + dataDir + "/state.json: " + e);
            }
        }
        if (loaded == null) {
            loaded = new State();
            loaded.dataDir = dataDir;
            if (seedJson != null) {
                Seeder.apply(loaded, seedJson);
            }
        }
        state = loaded;
        // The empty file is always known, so an empty upload commits at once.
        state.putBlob(new byte[0]);
        new AuthApi(this).register();
        new AccountApi(this).register();
        new LibraryApi(this).register();
        new FileApi(this).register();
        new UploadApi(this).register();
        new ContactApi(this).register();
        new PermissionApi(this).register();
        addPrefix("/_admin/", new Handler() {
            @Override
            public Resp handle(Req req) {
                return admin(req);
            }
        });
    }

    // ---------------------------------------------------------------- life cycle

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 50);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        synchronized (state) {
            state.save();
        }
    }

    public int getPort() {
        return server == null ? requestedPort : server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public State getState() {
        return state;
    }

    public void setLenientSign(boolean lenient) {
        this.lenientSign = lenient;
    }

    public void setSecret(String secret) {
        this.secretOverride = secret;
    }

    public String getSecret() {
        return secretOverride != null ? secretOverride : state.secret;
    }

    /** The chat server list (ServerInfo objects); an empty array switches chat off in the app. */
    public void setDialogServers(JsonArray servers) {
        this.dialogServers = servers;
    }

    public JsonArray getDialogServers() {
        if (dialogServers != null) {
            return dialogServers;
        }
        JsonArray list = new JsonArray();
        list.add(Json.obj("hostname", "127.0.0.1", "hostname-in", "127.0.0.1", "port", String.valueOf(getPort()),
                "path", "chat", "https", "0", "sign", ""));
        return list;
    }

    /** The member a live access token belongs to, or 0. */
    public int memberOfToken(String token) {
        synchronized (state) {
            State.Token t = state.liveToken(token);
            return t == null ? 0 : t.member;
        }
    }

    /** Checks a sign the way the app makes it, with this server's secret. */
    public boolean checkSign(Map<String, String> params, List<String> exclude) {
        return Sign.verify(params, exclude, getSecret());
    }

    /** Adds the accounts, enterprises, libraries and files of a seed (same format as the seed file). */
    public void seed(String seedJson) {
        synchronized (state) {
            Seeder.apply(state, seedJson);
            state.save();
        }
    }

    // ---------------------------------------------------------------- dispatch

    public void addRoute(String path, int auth, Handler handler) {
        routes.put(path, new Route(auth, Collections.<String>emptyList(), handler));
    }

    public void addRoute(String path, int auth, List<String> signExclude, Handler handler) {
        routes.put(path, new Route(auth, signExclude, handler));
    }

    /** Serves every path that starts with prefix (the longest prefix wins); the handler checks what it needs. */
    public void addPrefix(String prefix, Handler handler) {
        prefixes.put(prefix, handler);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Resp resp;
        try {
            Req req = new Req(exchange);
            resp = dispatch(req);
        } catch (Exception e) {
            e.printStackTrace();
            resp = Resp.error(50000, "server error: " + e);
        }
        send(exchange, resp);
    }

    Resp dispatch(Req req) throws Exception {
        Route route = routes.get(req.path);
        if (route != null) {
            synchronized (state) {
                Resp denied = check(req, route);
                if (denied != null) {
                    return denied;
                }
                Resp resp = route.handler.handle(req);
                state.save();
                return resp;
            }
        }
        String best = null;
        for (String prefix : prefixes.keySet()) {
            if (req.path.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        if (best != null) {
            return prefixes.get(best).handle(req);
        }
        return Resp.error(40400, "not found: " + req.path);
    }

    private Resp check(Req req, Route route) {
        if (route.auth == AUTH_NONE) {
            return null;
        }
        if (!Sign.verify(req.params, route.signExclude, getSecret())) {
            if (lenientSign) {
                System.err.println("standin: sign mismatch on " + req.path + " (lenient, let through)");
            } else {
                return Resp.error(40301, "bad sign");
            }
        }
        if (route.auth == AUTH_TOKEN) {
            State.Token t = state.liveToken(req.p("token"));
            if (t == null) {
                return Resp.error(40100, "invalid or expired token");
            }
            req.token = t;
            State.Device d = state.devices.get(t.device);
            if (d != null) {
                d.last_activity = State.now();
            }
        }
        return null;
    }

    static void send(HttpExchange exchange, Resp resp) throws IOException {
        if (resp.contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", resp.contentType);
        }
        for (Map.Entry<String, String> h : resp.headers.entrySet()) {
            exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
        byte[] body = resp.status == 304 || resp.status == 204 ? new byte[0] : resp.body;
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(resp.status, -1);
        } else {
            exchange.sendResponseHeaders(resp.status, body.length > 0 ? body.length : -1);
            if (body.length > 0) {
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        }
        exchange.close();
    }

    // ---------------------------------------------------------------- admin

    /** Makes every access token issued so far expired (refresh tokens stay good). */
    public void expireTokens() {
        synchronized (state) {
            for (State.Token t : state.tokens.values()) {
                t.dateline = State.now() - t.expires_in - 1;
            }
            state.save();
        }
    }

    /**
     * POST /_admin/seed with a seed JSON body adds to the state; POST /_admin/expire_tokens makes
     * the access tokens issued so far expired. Both answer {"ok":1}.
     */
    private Resp admin(Req req) {
        if (req.path.equals("/_admin/expire_tokens") && req.method.equals("POST")) {
            expireTokens();
            return Resp.ok(Json.obj("ok", 1));
        }
        if (req.path.equals("/_admin/seed") && req.method.equals("POST")) {
            try {
                seed(new String(req.body, StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                return Resp.error(40000, "bad seed: " + e.getMessage());
            }
            return Resp.ok(Json.obj("ok", 1));
        }
        return Resp.error(40400, "not found: " + req.path);
    }

    // ---------------------------------------------------------------- main

    public static void main(String[] args) throws Exception {
        int port = 0;
        File seed = null;
        File data = null;
        String secret = null;
        boolean lenient = false;
        List<String> list = new ArrayList<>(Arrays.asList(args));
        for (int i = 0; i < list.size(); i++) {
            String a = list.get(i);
            if (a.equals("--port") && i + 1 < list.size()) {
                port = Integer.parseInt(list.get(++i));
            } else if (a.equals("--seed") && i + 1 < list.size()) {
                seed = new File(list.get(++i));
            } else if (a.equals("--data") && i + 1 < list.size()) {
                data = new File(list.get(++i));
            } else if (a.equals("--secret") && i + 1 < list.size()) {
                secret = list.get(++i);
            } else if (a.equals("--lenient-sign")) {
                lenient = true;
            } else {
                System.err.println("usage: StandInServer --port P [--seed seed.json] [--data DIR] [--secret S] [--lenient-sign]");
                System.exit(2);
            }
        }
        String seedJson = seed == null ? null : new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8);
        final StandInServer s = new StandInServer(port, seedJson, data);
        if (secret != null) {
            s.setSecret(secret);
        }
        s.setLenientSign(lenient);
        s.start();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("stand-in server listening on " + s.getBaseUrl());
    }
}
