// Part of the stand-in for the chat server: the socket.io host (namespace /dialog), its events and the test hooks.
package standin.chat;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.ConnectListener;
import com.corundumstudio.socketio.listener.DataListener;
import com.corundumstudio.socketio.listener.DisconnectListener;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;
import standin.State;

/**
 * The chat server the app finds through /1/account/servers (type m-dialog). socket.io lives on
 * /chat/socket.io, namespace /dialog; the chat REST calls are served on the same port under
 * /chat/ (see ChatRest). Tokens and signs are those of the cloud API stand-in it is attached to.
 *
 * Start from a test: {@code ChatServer chat = ChatServer.attach(api);} after {@code api.start()}.
 */
public class ChatServer {

    public static final String PATH = "chat";
    public static final String NAMESPACE = "/dialog";

    /** Token missing, unknown or expired: the app refreshes its token and reconnects. */
    public static final int ERROR_TOKEN = 40101;
    public static final int ERROR_BAD_REQUEST = 40000;
    public static final int ERROR_BAD_SIGN = 40301;
    public static final int ERROR_NOT_MEMBER = 40300;
    public static final int ERROR_NOT_FOUND = 40400;
    /** The other member is disabled in the enterprise. */
    public static final int ERROR_MEMBER_DISABLED = 40314;
    /** The other member has left the enterprise. */
    public static final int ERROR_MEMBER_QUIT = 40315;

    /** Events sent before the namespace CONNECT ack reach client 0.9.0 in the wrong form. */
    private static final long CONNECTED_DELAY_MS = 100;

    private static final Gson GSON = new Gson();

    private final StandInServer api;
    private final ChatState state = new ChatState();
    private final int requestedPort;
    private int port;
    private SocketIOServer server;
    private ScheduledExecutorService timer;
    /** Live sockets per member. */
    private final Map<Integer, List<SocketIOClient>> sockets = new HashMap<>();
    /** Accepted connections per member since the start. */
    private final Map<Integer, Integer> connections = new HashMap<>();

    public ChatServer(StandInServer api, int port) {
        this.api = api;
        this.requestedPort = port;
        state.setNames(new ChatState.Names() {
            @Override
            public String nameOf(int memberId) {
                return memberName(memberId);
            }
        });
    }

    /**
     * Starts a chat server on a free loopback port and makes the API stand-in name it in
     * /1/account/servers.
     */
    public static ChatServer attach(StandInServer api) {
        ChatServer chat = new ChatServer(api, 0);
        chat.start();
        api.setDialogServers(chat.serverList());
        chat.postDialogFiles();
        chat.postEvents();
        chat.postReminders();
        return chat;
    }

    // ---------------------------------------------------------------- life cycle

    public synchronized void start() {
        timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "chat-standin-timer");
                t.setDaemon(true);
                return t;
            }
        });
        RuntimeException last = null;
        for (int attempt = 0; attempt < 5; attempt++) {
            int p = requestedPort != 0 ? requestedPort : freePort();
            SocketIOServer s = create(p);
            try {
                s.startAsync().syncUninterruptibly();
                server = s;
                port = p;
                return;
            } catch (RuntimeException e) {
                last = e;
                s.stop();
                if (requestedPort != 0) {
                    break;
                }
            }
        }
        throw new IllegalStateException("chat stand-in: cannot listen", last);
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
        if (timer != null) {
            timer.shutdownNow();
            timer = null;
        }
        synchronized (sockets) {
            sockets.clear();
        }
    }

    public int getPort() {
        return port;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + port;
    }

    public ChatState getState() {
        return state;
    }

    StandInServer getApi() {
        return api;
    }

    /** The answer of /1/account/servers for type m-dialog: this server. */
    public JsonArray serverList() {
        JsonObject o = new JsonObject();
        o.addProperty("hostname", "127.0.0.1");
        o.addProperty("hostname-in", "127.0.0.1");
        o.addProperty("port", String.valueOf(port));
        o.addProperty("path", PATH);
        o.addProperty("https", "0");
        o.addProperty("sign", "");
        JsonArray list = new JsonArray();
        list.add(o);
        return list;
    }

    private SocketIOServer create(int p) {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(p);
        config.setContext("/" + PATH + "/socket.io");
        config.getSocketConfig().setReuseAddress(true);
        SocketIOServer s = new SocketIOServer(config);
        s.setPipelineFactory(new ChatRest.Pipeline(new ChatRest(this)));
        SocketIONamespace ns = s.addNamespace(NAMESPACE);
        ns.addConnectListener(new ConnectListener() {
            @Override
            public void onConnect(SocketIOClient client) {
                onSocketConnect(client);
            }
        });
        ns.addDisconnectListener(new DisconnectListener() {
            @Override
            public void onDisconnect(SocketIOClient client) {
                removeSocket(client);
            }
        });
        ns.addEventListener("sendMessage", Object.class, new DataListener<Object>() {
            @Override
            public void onData(SocketIOClient client, Object data, AckRequest ack) {
                onSendMessage(client, toJson(data));
            }
        });
        ns.addEventListener("setDialogRead", Object.class, new DataListener<Object>() {
            @Override
            public void onData(SocketIOClient client, Object data, AckRequest ack) {
                onSetDialogRead(client, toJson(data));
            }
        });
        return s;
    }

    private static int freePort() {
        ServerSocket probe = null;
        try {
            probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
            return probe.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException("chat stand-in: no free port", e);
        } finally {
            if (probe != null) {
                try {
                    probe.close();
                } catch (IOException e) {
                    // closed anyway
                }
            }
        }
    }

    // ---------------------------------------------------------------- accounts (from the API stand-in)

    /** The member of a live token, or 0. */
    int memberOfToken(String token) {
        return token == null || token.isEmpty() ? 0 : api.memberOfToken(token);
    }

    boolean signOk(Map<String, String> params) {
        return api.checkSign(params, Collections.<String>emptyList());
    }

    String memberName(int memberId) {
        State st = api.getState();
        synchronized (st) {
            State.Member m = st.members.get(memberId);
            return m == null ? "" : m.name;
        }
    }

    /**
     * 0 when the member may be written to in the enterprise, else 40314 (disabled) or 40315 (no
     * longer in it). Enterprises the API stand-in does not know are not checked.
     */
    int entMemberError(int entId, int memberId) {
        State st = api.getState();
        synchronized (st) {
            if (entId <= 0 || !st.ents.containsKey(entId)) {
                return 0;
            }
            for (State.EntMember em : st.entMembers) {
                if (em.ent == entId && em.member == memberId) {
                    return em.state == 1 ? 0 : ERROR_MEMBER_DISABLED;
                }
            }
            return ERROR_MEMBER_QUIT;
        }
    }

    // ---------------------------------------------------------------- sockets

    private void onSocketConnect(final SocketIOClient client) {
        String token = client.getHandshakeData().getSingleUrlParam("token");
        String dateline = client.getHandshakeData().getSingleUrlParam("dateline");
        String sign = client.getHandshakeData().getSingleUrlParam("sign");
        Map<String, String> params = new LinkedHashMap<>();
        params.put("token", token);
        params.put("dateline", dateline);
        params.put("sign", sign);
        final int member = memberOfToken(token);
        int error = 0;
        if (member == 0) {
            error = ERROR_TOKEN;
        } else if (token == null || dateline == null || sign == null || !signOk(params)) {
            error = ERROR_BAD_SIGN;
        }
        if (error != 0) {
            final JsonObject err = new JsonObject();
            err.addProperty("error_code", error);
            err.addProperty("error_msg", error == ERROR_TOKEN ? "invalid or expired token" : "bad sign");
            final boolean close = error != ERROR_TOKEN;
            later(new Runnable() {
                @Override
                public void run() {
                    if (client.isChannelOpen()) {
                        client.sendEvent("err", err.toString());
                    }
                    // A token error leaves the socket open but deaf: the app refreshes its token
                    // and builds a new socket 10 s later. Closing it would make the client
                    // reconnect at once with the old token, again and again.
                    if (!close) {
                        return;
                    }
                    later(new Runnable() {
                        @Override
                        public void run() {
                            client.disconnect();
                        }
                    }, 2 * CONNECTED_DELAY_MS);
                }
            }, CONNECTED_DELAY_MS);
            return;
        }
        client.set("member", member);
        client.set("token", token);
        synchronized (sockets) {
            List<SocketIOClient> list = sockets.get(member);
            if (list == null) {
                list = new ArrayList<>();
                sockets.put(member, list);
            }
            list.add(client);
            connections.put(member, connectionCount(member) + 1);
        }
        final JsonObject payload = new JsonObject();
        payload.addProperty("member_id", member);
        later(new Runnable() {
            @Override
            public void run() {
                // Not client.isChannelOpen(): a polling client's channel is closed between polls,
                // and the event waits for its next poll. Only a socket that has left is skipped.
                boolean live;
                synchronized (sockets) {
                    live = sockets.containsKey(member) && sockets.get(member).contains(client);
                }
                if (live) {
                    client.sendEvent("connected", payload.toString());
                }
            }
        }, CONNECTED_DELAY_MS);
    }

    private void removeSocket(SocketIOClient client) {
        Integer member = client.get("member");
        if (member == null) {
            return;
        }
        synchronized (sockets) {
            List<SocketIOClient> list = sockets.get(member);
            if (list != null) {
                for (int i = list.size() - 1; i >= 0; i--) {
                    if (list.get(i).getSessionId().equals(client.getSessionId())) {
                        list.remove(i);
                    }
                }
                if (list.isEmpty()) {
                    sockets.remove(member);
                }
            }
        }
    }

    /** How many sockets the member has open now. */
    public int socketCount(int member) {
        synchronized (sockets) {
            List<SocketIOClient> list = sockets.get(member);
            return list == null ? 0 : list.size();
        }
    }

    /** How many connections of the member were accepted since the start. */
    public int connectionCount(int member) {
        synchronized (sockets) {
            Integer count = connections.get(member);
            return count == null ? 0 : count;
        }
    }

    /** The member of a socket whose token is still live, or 0. */
    private int liveMember(SocketIOClient client) {
        Integer member = client.get("member");
        String token = client.get("token");
        if (member == null || memberOfToken(token) != member) {
            return 0;
        }
        return member;
    }

    /** Sends the event to every socket of the members, except the socket with session except. */
    void deliver(Collection<Integer> members, String event, JsonObject payload, UUID except) {
        List<SocketIOClient> targets = new ArrayList<>();
        synchronized (sockets) {
            for (Integer m : members) {
                List<SocketIOClient> list = sockets.get(m);
                if (list == null) {
                    continue;
                }
                for (SocketIOClient c : list) {
                    if (except == null || !except.equals(c.getSessionId())) {
                        targets.add(c);
                    }
                }
            }
        }
        String text = payload.toString();
        for (SocketIOClient c : targets) {
            c.sendEvent(event, text);
        }
    }

    private void sendError(SocketIOClient client, int code, String msg, String sessionId) {
        JsonObject err = new JsonObject();
        err.addProperty("error_code", code);
        err.addProperty("error_msg", msg);
        if (sessionId != null && !sessionId.isEmpty()) {
            err.addProperty("session_id", sessionId);
        }
        client.sendEvent("err", err.toString());
    }

    private void onSendMessage(SocketIOClient client, JsonObject req) {
        String sessionId = str(req, "session_id");
        int member = liveMember(client);
        if (member == 0) {
            sendError(client, ERROR_TOKEN, "invalid or expired token", sessionId);
            return;
        }
        JsonObject message;
        List<Integer> members;
        synchronized (state) {
            ChatState.Dialog d;
            String dialogId = str(req, "dialog_id");
            if (!dialogId.isEmpty()) {
                d = state.dialog(dialogId);
                if (d == null && dialogId.startsWith("private:")) {
                    // A private dialog the app made itself exists on the server from its first message.
                    int[] p = ChatState.parsePrivateCreator(dialogId.substring("private:".length()));
                    if (p != null && (p[0] == member || p[1] == member)) {
                        d = state.privateDialog(p[0], p[1], p[2]);
                    }
                }
                if (d == null) {
                    sendError(client, ERROR_NOT_FOUND, "dialog not found", sessionId);
                    return;
                }
            } else if (req.has("dialog_member")) {
                d = createFromRequest(member, req);
                if (d == null) {
                    sendError(client, ERROR_BAD_REQUEST, "bad dialog", sessionId);
                    return;
                }
            } else {
                sendError(client, ERROR_BAD_REQUEST, "no dialog_id", sessionId);
                return;
            }
            if (!d.members.containsKey(member)) {
                sendError(client, ERROR_NOT_MEMBER, "not a member of the dialog", sessionId);
                return;
            }
            int entError = entMemberError(d.entId, member);
            if (entError == 0 && "private".equals(d.type)) {
                for (Integer other : d.members.keySet()) {
                    if (other != member) {
                        entError = entMemberError(d.entId, other);
                    }
                }
            }
            if (entError != 0) {
                sendError(client, entError, entError == ERROR_MEMBER_QUIT ? "member left the enterprise"
                        : "member disabled", sessionId);
                return;
            }
            ChatState.Message m = state.addMessage(d, member, str(req, "act"), str(req, "content"),
                    req.get("file"), str(req, "property"), req.get("metadata"), req.get("permission"));
            message = ChatState.messageJson(m);
            members = new ArrayList<>(d.members.keySet());
        }
        JsonObject response = new JsonObject();
        response.addProperty("session_id", sessionId);
        response.add("result", message);
        client.sendEvent("response", response.toString());
        deliver(members, "message", message, client.getSessionId());
    }

    /** A dialog the app names by dialog_member, dialog_type, dialog_creator and dialog_ent_id. */
    private ChatState.Dialog createFromRequest(int member, JsonObject req) {
        List<Integer> ids = new ArrayList<>();
        JsonElement list = req.get("dialog_member");
        if (list != null && list.isJsonArray()) {
            for (JsonElement e : list.getAsJsonArray()) {
                try {
                    ids.add(e.getAsInt());
                } catch (RuntimeException ex) {
                    // not an id
                }
            }
        }
        if (!ids.contains(member)) {
            ids.add(member);
        }
        String type = str(req, "dialog_type");
        String creator = str(req, "dialog_creator");
        int entId = 0;
        try {
            entId = req.has("dialog_ent_id") ? req.get("dialog_ent_id").getAsInt() : 0;
        } catch (RuntimeException e) {
            // left at 0
        }
        if (type.isEmpty()) {
            return null;
        }
        if ("private".equals(type)) {
            int[] p = ChatState.parsePrivateCreator(creator);
            if (p == null || ids.size() > 2) {
                return null;
            }
            return state.privateDialog(p[0], p[1], p[2]);
        }
        String id = type + ":" + (creator.isEmpty() ? String.valueOf(state.tick()) : creator);
        return state.createDialog(id, type, "", entId, creator, ids);
    }

    private void onSetDialogRead(SocketIOClient client, JsonObject req) {
        String sessionId = str(req, "session_id");
        int member = liveMember(client);
        if (member == 0) {
            sendError(client, ERROR_TOKEN, "invalid or expired token", sessionId);
            return;
        }
        String dialogId = str(req, "dialog_id");
        synchronized (state) {
            ChatState.Dialog d = state.dialog(dialogId);
            if (d == null) {
                sendError(client, ERROR_NOT_FOUND, "dialog not found", sessionId);
                return;
            }
            if (!d.members.containsKey(member)) {
                sendError(client, ERROR_NOT_MEMBER, "not a member of the dialog", sessionId);
                return;
            }
            ChatState.Message upTo = null;
            String messageId = str(req, "message_id");
            if (!messageId.isEmpty()) {
                for (ChatState.Message m : d.messages) {
                    if (m.id.equals(messageId)) {
                        upTo = m;
                    }
                }
                if (upTo == null) {
                    sendError(client, ERROR_NOT_FOUND, "message not found", sessionId);
                    return;
                }
            }
            state.markRead(d, member, upTo);
        }
        JsonObject payload = new JsonObject();
        payload.addProperty("dialog_id", dialogId);
        deliver(Collections.singletonList(member), "dialogRead", payload, client.getSessionId());
    }

    // ---------------------------------------------------------------- test hooks

    /**
     * Creates a dialog (or adds members to an existing one) and returns it as its first member
     * sees it. A null id makes one: "private:a&b&ent" for type private with two members, else
     * type + ":" + creator (or a fresh number when creator is empty). Nothing is sent to sockets;
     * the app learns of it from its next message or sync.
     */
    public JsonObject createDialog(String id, String type, String name, int entId, String creator,
                                   List<Integer> members) {
        synchronized (state) {
            ChatState.Dialog d;
            if (id == null && "private".equals(type) && members != null && members.size() == 2) {
                d = state.privateDialog(members.get(0), members.get(1), entId);
                if (name != null && !name.isEmpty()) {
                    d.name = name;
                }
            } else {
                if (id == null) {
                    id = type + ":" + (creator == null || creator.isEmpty() ? String.valueOf(state.tick()) : creator);
                }
                d = state.createDialog(id, type, name, entId, creator, members);
            }
            int viewer = d.members.isEmpty() ? 0 : d.members.keySet().iterator().next();
            return state.dialogJson(d, viewer);
        }
    }

    public void addDialogMember(String dialogId, int member) {
        synchronized (state) {
            ChatState.Dialog d = state.dialog(dialogId);
            if (d == null) {
                throw new IllegalArgumentException("no dialog " + dialogId);
            }
            state.createDialog(dialogId, d.type, d.name, d.entId, d.creator, Collections.singletonList(member));
        }
    }

    /** A message from a member (0 for the system), delivered live to every member's sockets. */
    public JsonObject injectMessage(String dialogId, int sender, String act, String content, JsonObject metadata) {
        return injectMessage(dialogId, sender, act, content, null, null, metadata, null);
    }

    public JsonObject injectMessage(String dialogId, int sender, String act, String content, JsonArray file,
                                    String property, JsonObject metadata, JsonArray permission) {
        JsonObject message;
        List<Integer> members;
        synchronized (state) {
            ChatState.Dialog d = state.dialog(dialogId);
            if (d == null) {
                throw new IllegalArgumentException("no dialog " + dialogId);
            }
            ChatState.Message m = state.addMessage(d, sender, act, content, file, property, metadata, permission);
            message = ChatState.messageJson(m);
            members = new ArrayList<>(d.members.keySet());
        }
        deliver(members, "message", message, null);
        return message;
    }

    /** A file message's "file" field for one node of a library, as the app sends it. */
    public static JsonArray fileJson(State.Node n) {
        JsonObject file = new JsonObject();
        file.addProperty("mount_id", n.mount);
        file.addProperty("hash", n.hash);
        file.addProperty("filename", n.fullpath.substring(n.fullpath.lastIndexOf('/') + 1));
        file.addProperty("filehash", n.filehash);
        file.addProperty("hid", n.hid);
        file.addProperty("filesize", n.filesize);
        file.addProperty("dir", n.dir);
        file.addProperty("fullpath", n.fullpath);
        JsonArray files = new JsonArray();
        files.add(file);
        return files;
    }

    /**
     * A file uploaded into a dialog's library is posted to the dialog as a file message from the
     * member who uploaded it.
     */
    void postDialogFiles() {
        State st = api.getState();
        synchronized (st) {
            st.dialogFiles = new State.DialogFileListener() {
                @Override
                public void committed(State.Library lib, State.Node n, int member) {
                    synchronized (state) {
                        if (state.dialog(lib.dialog) == null) {
                            return;
                        }
                    }
                    JsonArray files = fileJson(n);
                    JsonObject metadata = new JsonObject();
                    metadata.addProperty("filehash", n.filehash);
                    metadata.addProperty("sender_name", memberName(member));
                    injectMessage(lib.dialog, member, "message", "", files, "", metadata, null);
                }
            };
        }
    }

    /**
     * A change that concerns a member (a library renamed, the member added to one, ...) is posted
     * as a system message with the change's act and metadata in the member's own sys_in: dialog.
     */
    void postEvents() {
        State st = api.getState();
        synchronized (st) {
            st.events = new State.EventListener() {
                @Override
                public void event(final int member, final String act, final JsonObject metadata) {
                    // Told under the cloud state's lock: the chat state is taken on the timer thread.
                    later(new Runnable() {
                        @Override
                        public void run() {
                            String id = "sys_in:" + member;
                            synchronized (state) {
                                if (state.dialog(id) == null) {
                                    state.createDialog(id, "sys_in", "", 0, "", Collections.singletonList(member));
                                }
                            }
                            injectMessage(id, 0, act, "", metadata);
                        }
                    }, 0);
                }
            };
        }
    }

    /**
     * A member mentioned in a file's remark gets a message about the file from the member who
     * wrote it, in the member's own remind: dialog, with the member's rights on the file.
     */
    void postReminders() {
        final State st = api.getState();
        synchronized (st) {
            st.reminders = new State.RemindListener() {
                @Override
                public void remind(final int member, State.Library lib, State.Node n, final State.Remark r) {
                    // Read under the cloud state's lock; posted on the timer thread, as postEvents does.
                    final int ent = lib.ent;
                    final JsonArray files = fileJson(n);
                    final JsonObject metadata = new JsonObject();
                    metadata.addProperty("filehash", n.filehash);
                    metadata.addProperty("sender_name", memberName(r.member));
                    final JsonArray permission = new JsonArray();
                    for (String p : st.permissions(n.mount, n.fullpath, member)) {
                        permission.add(p);
                    }
                    later(new Runnable() {
                        @Override
                        public void run() {
                            String id = "remind:" + member;
                            synchronized (state) {
                                if (state.dialog(id) == null) {
                                    state.createDialog(id, "remind", "", ent, String.valueOf(member),
                                            Collections.singletonList(member));
                                }
                            }
                            injectMessage(id, r.member, "message", r.message, files, "", metadata, permission);
                        }
                    }, 0);
                }
            };
        }
    }

    /** Closes every socket of the member, as a server restart or a network cut does. */
    public void dropSockets(int member) {
        List<SocketIOClient> list;
        synchronized (sockets) {
            list = sockets.containsKey(member) ? new ArrayList<>(sockets.get(member)) : new ArrayList<SocketIOClient>();
        }
        for (SocketIOClient c : list) {
            c.disconnect();
        }
    }

    /** Removes a message and tells every member's sockets (deleteMessage). False when not found. */
    public boolean deleteMessage(String dialogId, String messageId) {
        List<Integer> members;
        synchronized (state) {
            ChatState.Dialog d = state.dialog(dialogId);
            if (d == null || state.removeMessage(d, messageId) == null) {
                return false;
            }
            members = new ArrayList<>(d.members.keySet());
        }
        JsonObject payload = new JsonObject();
        payload.addProperty("dialog_id", dialogId);
        payload.addProperty("message_id", messageId);
        deliver(members, "deleteMessage", payload, null);
        return true;
    }

    // ---------------------------------------------------------------- helpers

    private void later(Runnable r, long delayMs) {
        ScheduledExecutorService t = timer;
        if (t != null && !t.isShutdown()) {
            t.schedule(r, delayMs, TimeUnit.MILLISECONDS);
        }
    }

    /** The app emits a JSON text; a client may also send an object (a Map here). */
    static JsonObject toJson(Object data) {
        try {
            JsonElement e = data instanceof String ? JsonParser.parseString((String) data) : GSON.toJsonTree(data);
            if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
                e = JsonParser.parseString(e.getAsString());
            }
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException ex) {
            return new JsonObject();
        }
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) {
            return "";
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    // ---------------------------------------------------------------- main

    /**
     * java standin.chat.ChatServer --port P [--chat-port Q] [--seed seed.json] [--data DIR]
     * [--secret S] [--lenient-sign]: the cloud API stand-in on P with this chat server beside it.
     */
    public static void main(String[] args) throws Exception {
        int apiPort = 0;
        int chatPort = 0;
        String seedJson = null;
        File data = null;
        String secret = null;
        boolean lenient = false;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("--port") && i + 1 < args.length) {
                apiPort = Integer.parseInt(args[++i]);
            } else if (a.equals("--chat-port") && i + 1 < args.length) {
                chatPort = Integer.parseInt(args[++i]);
            } else if (a.equals("--seed") && i + 1 < args.length) {
                seedJson = new String(Files.readAllBytes(new File(args[++i]).toPath()), StandardCharsets.UTF_8);
            } else if (a.equals("--data") && i + 1 < args.length) {
                data = new File(args[++i]);
            } else if (a.equals("--secret") && i + 1 < args.length) {
                secret = args[++i];
            } else if (a.equals("--lenient-sign")) {
                lenient = true;
            } else {
                System.err.println("usage: ChatServer --port P [--chat-port Q] [--seed seed.json] [--data DIR]"
                        + " [--secret S] [--lenient-sign]");
                System.exit(2);
            }
        }
        final StandInServer api = new StandInServer(apiPort, seedJson, data);
        if (secret != null) {
            api.setSecret(secret);
        }
        api.setLenientSign(lenient);
        api.start();
        final ChatServer chat = new ChatServer(api, chatPort);
        chat.start();
        api.setDialogServers(chat.serverList());
        chat.postDialogFiles();
        chat.postEvents();
        chat.postReminders();
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                chat.stop();
                api.stop();
            }
        }));
        System.out.println("stand-in server listening on " + api.getBaseUrl());
        System.out.println("stand-in chat server listening on " + chat.getBaseUrl() + "/" + PATH);
    }
}
