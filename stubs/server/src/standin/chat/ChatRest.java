// Part of the stand-in for the chat server: the chat REST calls, served on the socket.io port.
package standin.chat;

import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

/**
 * Paths (under /chat, each with token and sign, in the query or a form body):
 * GET dialogs2, dialogs/read, dialogs/setting (dateline); GET dialog/{id} (dateline), PUT
 * dialog/{id} (name); GET dialog/{id}/message (dateline, size, direction up|down, filter 0|1);
 * GET dialog/{id}/messages (from_dateline, size); PUT dialog/{id}/member (top, not_disturb);
 * GET message/{id}/read/count (message_id); PUT message/{id}/favorite (favorite 1|0); POST file (ent_id, receiver, file, permission,
 * content, deadline). Test hooks without token: POST /_admin/dialog, /_admin/message,
 * /_admin/delete_message with a JSON body.
 */
@ChannelHandler.Sharable
public class ChatRest extends ChannelInboundHandlerAdapter {

    /** The socket.io pipeline with this handler in front of its authorize handler. */
    public static class Pipeline extends SocketIOChannelInitializer {
        private final ChatRest rest;

        public Pipeline(ChatRest rest) {
            this.rest = rest;
        }

        @Override
        protected void addSocketioHandlers(ChannelPipeline pipeline) {
            super.addSocketioHandlers(pipeline);
            pipeline.addBefore(AUTHORIZE_HANDLER, "chatRest", rest);
        }
    }

    static class Answer {
        final int status;
        final JsonElement body;

        Answer(int status, JsonElement body) {
            this.status = status;
            this.body = body;
        }
    }

    private final ChatServer chat;
    private final ChatState state;
    private final String prefix;
    private final String socketPrefix;

    public ChatRest(ChatServer chat) {
        this.chat = chat;
        this.state = chat.getState();
        this.prefix = "/" + ChatServer.PATH + "/";
        this.socketPrefix = "/" + ChatServer.PATH + "/socket.io";
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (!(msg instanceof FullHttpRequest)) {
            ctx.fireChannelRead(msg);
            return;
        }
        FullHttpRequest req = (FullHttpRequest) msg;
        String uri = req.uri();
        int q = uri.indexOf('?');
        String rawPath = q >= 0 ? uri.substring(0, q) : uri;
        if (rawPath.startsWith(socketPrefix)) {
            ctx.fireChannelRead(msg);
            return;
        }
        Answer answer;
        boolean keepAlive = HttpUtil.isKeepAlive(req);
        try {
            answer = serve(req, rawPath);
        } catch (RuntimeException e) {
            e.printStackTrace();
            answer = error(50000, "server error: " + e);
        } finally {
            req.release();
        }
        byte[] body = answer.body.toString().getBytes(StandardCharsets.UTF_8);
        FullHttpResponse resp = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                HttpResponseStatus.valueOf(answer.status), Unpooled.wrappedBuffer(body));
        resp.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=utf-8");
        resp.headers().set(HttpHeaderNames.CONTENT_LENGTH, body.length);
        if (keepAlive) {
            resp.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
        }
        ChannelFuture f = ctx.writeAndFlush(resp);
        if (!keepAlive) {
            f.addListener(ChannelFutureListener.CLOSE);
        }
    }

    // ---------------------------------------------------------------- dispatch

    private Answer serve(FullHttpRequest req, String rawPath) {
        String method = req.method().name();
        if (rawPath.startsWith("/_admin/")) {
            return admin(rawPath.substring("/_admin/".length()), req.content().toString(StandardCharsets.UTF_8));
        }
        if (!rawPath.startsWith(prefix)) {
            return error(40400, "not found: " + rawPath);
        }
        List<String> parts = new ArrayList<>();
        for (String s : rawPath.substring(prefix.length()).split("/")) {
            if (!s.isEmpty()) {
                parts.add(QueryStringDecoder.decodeComponent(s));
            }
        }
        Map<String, String> params = params(req);
        int member = chat.memberOfToken(params.get("token"));
        if (member == 0) {
            return error(ChatServer.ERROR_TOKEN, "invalid or expired token");
        }
        if (!chat.signOk(params)) {
            return error(ChatServer.ERROR_BAD_SIGN, "bad sign");
        }
        int n = parts.size();
        String first = n > 0 ? parts.get(0) : "";
        if (n == 1 && first.equals("dialogs2")) {
            return dialogs(member, lng(params, "dateline", 0));
        }
        if (n == 2 && first.equals("dialogs") && parts.get(1).equals("read")) {
            return list(state.readsSince(member, lng(params, "dateline", 0)));
        }
        if (n == 2 && first.equals("dialogs") && parts.get(1).equals("setting")) {
            return list(state.settingsSince(member, lng(params, "dateline", 0)));
        }
        if (n >= 2 && first.equals("dialog")) {
            String dialogId = parts.get(1);
            if (n == 2) {
                return method.equals("PUT") ? rename(member, dialogId, params) : dialog(member, dialogId);
            }
            if (n == 3 && parts.get(2).equals("message")) {
                return messages(member, dialogId, params);
            }
            if (n == 3 && parts.get(2).equals("messages")) {
                return messagesFrom(member, dialogId, params);
            }
            if (n == 3 && parts.get(2).equals("member")) {
                return memberSetting(member, dialogId, params);
            }
        }
        if (n == 4 && first.equals("message") && parts.get(2).equals("read") && parts.get(3).equals("count")) {
            return readCount(member, parts.get(1), params);
        }
        if (n == 3 && first.equals("message") && parts.get(2).equals("favorite") && method.equals("PUT")) {
            return favorite(member, parts.get(1), params);
        }
        if (n == 1 && first.equals("file")) {
            return share(member, params);
        }
        return error(40400, "not found: " + rawPath);
    }

    // ---------------------------------------------------------------- answers

    private Answer dialogs(int member, long since) {
        JsonArray list = new JsonArray();
        synchronized (state) {
            for (ChatState.Dialog d : state.dialogsSince(member, since)) {
                list.add(state.dialogJson(d, member));
            }
        }
        return list(list);
    }

    private Answer dialog(int member, String dialogId) {
        synchronized (state) {
            ChatState.Dialog d = state.dialog(dialogId);
            if (d == null) {
                return error(ChatServer.ERROR_NOT_FOUND, "dialog not found");
            }
            if (!d.members.containsKey(member)) {
                return error(ChatServer.ERROR_NOT_MEMBER, "not a member of the dialog");
            }
            // The app asks for a dialog it learns of from a message and counts that message
            // itself, so the dialog alone carries no unread count.
            JsonObject o = state.dialogJson(d, member);
            o.remove("unread_count");
            return ok(o);
        }
    }

    private Answer rename(int member, String dialogId, Map<String, String> params) {
        String name = params.get("name");
        if (name == null) {
            return error(ChatServer.ERROR_BAD_REQUEST, "no name");
        }
        JsonObject body;
        JsonObject event = new JsonObject();
        List<Integer> members;
        synchronized (state) {
            ChatState.Dialog d = state.dialog(dialogId);
            if (d == null) {
                return error(ChatServer.ERROR_NOT_FOUND, "dialog not found");
            }
            if (!d.members.containsKey(member)) {
                return error(ChatServer.ERROR_NOT_MEMBER, "not a member of the dialog");
            }
            state.rename(d, name);
            body = state.dialogJson(d, member);
            event.addProperty("dialog_id", d.id);
            event.addProperty("name", d.name);
            event.addProperty("dateline", d.dateline);
            members = new ArrayList<>(d.members.keySet());
        }
        chat.deliver(members, "dialogSetting", event, null);
        return ok(body);
    }

    private Answer memberSetting(int member, String dialogId, Map<String, String> params) {
        Long top = null;
        Integer notDisturb = null;
        try {
            if (params.containsKey("top")) {
                top = Long.parseLong(params.get("top").trim());
            }
            if (params.containsKey("not_disturb")) {
                notDisturb = Integer.parseInt(params.get("not_disturb").trim());
            }
        } catch (NumberFormatException e) {
            return error(ChatServer.ERROR_BAD_REQUEST, "bad top or not_disturb");
        }
        if (top == null && notDisturb == null) {
            return error(ChatServer.ERROR_BAD_REQUEST, "no top or not_disturb");
        }
        JsonObject setting;
        synchronized (state) {
            ChatState.Dialog d = state.dialog(dialogId);
            if (d == null) {
                return error(ChatServer.ERROR_NOT_FOUND, "dialog not found");
            }
            if (!d.members.containsKey(member)) {
                return error(ChatServer.ERROR_NOT_MEMBER, "not a member of the dialog");
            }
            setting = ChatState.settingJson(d.id, state.changeSetting(d, member, top, notDisturb));
        }
        chat.deliver(Collections.singletonList(member), "dialogSetting", setting, null);
        return ok(setting);
    }

    /** Up: the newest size before dateline; down: the oldest size after it. Filter 0 leaves out one's own. */
    private Answer messages(int member, String dialogId, Map<String, String> params) {
        long dateline = lng(params, "dateline", 0);
        int size = (int) lng(params, "size", 20);
        boolean down = "down".equals(params.get("direction"));
        int skip = "0".equals(params.get("filter")) ? member : Integer.MIN_VALUE;
        synchronized (state) {
            ChatState.Dialog d = state.dialog(dialogId);
            if (d == null) {
                return error(ChatServer.ERROR_NOT_FOUND, "dialog not found");
            }
            if (!d.members.containsKey(member)) {
                return error(ChatServer.ERROR_NOT_MEMBER, "not a member of the dialog");
            }
            List<ChatState.Message> list = down ? state.messagesAfter(d, dateline, size, skip)
                    : state.messagesBefore(d, dateline, size, skip);
            return list(ChatState.messagesJson(list));
        }
    }

    private Answer messagesFrom(int member, String dialogId, Map<String, String> params) {
        long from = lng(params, "from_dateline", 0);
        int size = (int) lng(params, "size", 10);
        synchronized (state) {
            ChatState.Dialog d = state.dialog(dialogId);
            if (d == null) {
                return error(ChatServer.ERROR_NOT_FOUND, "dialog not found");
            }
            if (!d.members.containsKey(member)) {
                return error(ChatServer.ERROR_NOT_MEMBER, "not a member of the dialog");
            }
            return list(ChatState.messagesJson(state.newestAfter(d, from, size)));
        }
    }

    /** The message id is in the path; message_id in the params is the same id. */
    private Answer readCount(int member, String pathId, Map<String, String> params) {
        String messageId = params.containsKey("message_id") ? params.get("message_id") : pathId;
        synchronized (state) {
            ChatState.Message m = state.message(messageId);
            ChatState.Dialog d = m == null ? null : state.dialog(m.dialogId);
            if (d == null) {
                return error(ChatServer.ERROR_NOT_FOUND, "message not found");
            }
            if (!d.members.containsKey(member)) {
                return error(ChatServer.ERROR_NOT_MEMBER, "not a member of the dialog");
            }
            int read = state.readCount(d, m);
            int others = d.members.containsKey(m.sender) ? d.members.size() - 1 : d.members.size();
            JsonObject o = new JsonObject();
            o.addProperty("message_id", m.id);
            o.addProperty("read_count", read);
            o.addProperty("unread_count", others - read);
            return ok(o);
        }
    }

    /** Collects (favorite=1) or uncollects a message for the calling member. */
    private Answer favorite(int member, String messageId, Map<String, String> params) {
        synchronized (state) {
            ChatState.Message m = state.message(messageId);
            ChatState.Dialog d = m == null ? null : state.dialog(m.dialogId);
            if (d == null) {
                return error(ChatServer.ERROR_NOT_FOUND, "message not found");
            }
            if (!d.members.containsKey(member)) {
                return error(ChatServer.ERROR_NOT_MEMBER, "not a member of the dialog");
            }
            if ("1".equals(params.get("favorite"))) {
                m.favorite.add(member);
            } else {
                m.favorite.remove(member);
            }
            return ok(ChatState.messageJson(m));
        }
    }

    /** One message per receiver, in the private dialog of sender and receiver; a bare array back. */
    private Answer share(int member, Map<String, String> params) {
        int entId = (int) lng(params, "ent_id", 0);
        List<Integer> receivers = new ArrayList<>();
        try {
            JsonElement r = JsonParser.parseString(params.containsKey("receiver") ? params.get("receiver") : "[]");
            if (r.isJsonArray()) {
                for (JsonElement e : r.getAsJsonArray()) {
                    receivers.add(e.getAsInt());
                }
            }
        } catch (RuntimeException e) {
            return error(ChatServer.ERROR_BAD_REQUEST, "bad receiver");
        }
        if (receivers.isEmpty()) {
            return error(ChatServer.ERROR_BAD_REQUEST, "no receiver");
        }
        for (Integer receiver : receivers) {
            int entError = chat.entMemberError(entId, receiver);
            if (entError != 0) {
                return error(entError, entError == ChatServer.ERROR_MEMBER_QUIT ? "member left the enterprise"
                        : "member disabled");
            }
        }
        String content;
        try {
            // The app sends the note URL-encoded.
            content = java.net.URLDecoder.decode(params.containsKey("content") ? params.get("content") : "",
                    StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return error(ChatServer.ERROR_BAD_REQUEST, "bad content");
        }
        JsonObject metadata = new JsonObject();
        metadata.addProperty("sender_name", chat.memberName(member));
        // The share's end (seconds, -1 for none) goes with each message: past it, the app shows a
        // shared folder as expired.
        metadata.addProperty("deadline", lng(params, "deadline", -1));
        JsonArray out = new JsonArray();
        List<Object[]> deliveries = new ArrayList<>();
        synchronized (state) {
            for (Integer receiver : receivers) {
                ChatState.Dialog d = state.privateDialog(member, receiver, entId);
                ChatState.Message m = state.addMessage(d, member, "message", content,
                        text(params.get("file")), "", metadata.deepCopy(), text(params.get("permission")));
                JsonObject json = ChatState.messageJson(m);
                out.add(json);
                deliveries.add(new Object[]{new ArrayList<>(d.members.keySet()), json});
            }
        }
        for (Object[] dv : deliveries) {
            @SuppressWarnings("unchecked")
            List<Integer> members = (List<Integer>) dv[0];
            chat.deliver(members, "message", (JsonObject) dv[1], null);
        }
        return new Answer(200, out);
    }

    // ---------------------------------------------------------------- test hooks

    private Answer admin(String what, String bodyText) {
        JsonObject body;
        try {
            JsonElement e = JsonParser.parseString(bodyText.isEmpty() ? "{}" : bodyText);
            body = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return error(ChatServer.ERROR_BAD_REQUEST, "bad JSON body");
        }
        try {
            if (what.equals("dialog")) {
                List<Integer> members = new ArrayList<>();
                JsonElement list = body.get("members");
                if (list != null && list.isJsonArray()) {
                    for (JsonElement e : list.getAsJsonArray()) {
                        members.add(e.getAsInt());
                    }
                }
                String id = body.has("id") ? ChatServer.str(body, "id") : null;
                return ok(chat.createDialog(id, ChatServer.str(body, "type"), ChatServer.str(body, "name"),
                        body.has("ent_id") ? body.get("ent_id").getAsInt() : 0, ChatServer.str(body, "creator"),
                        members));
            }
            if (what.equals("message")) {
                JsonElement file = body.get("file");
                JsonElement metadata = body.get("metadata");
                JsonElement permission = body.get("permission");
                return ok(chat.injectMessage(ChatServer.str(body, "dialog_id"),
                        body.has("sender") ? body.get("sender").getAsInt() : 0, ChatServer.str(body, "act"),
                        ChatServer.str(body, "content"), file != null && file.isJsonArray() ? file.getAsJsonArray() : null,
                        ChatServer.str(body, "property"),
                        metadata != null && metadata.isJsonObject() ? metadata.getAsJsonObject() : null,
                        permission != null && permission.isJsonArray() ? permission.getAsJsonArray() : null));
            }
            if (what.equals("delete_message")) {
                if (!chat.deleteMessage(ChatServer.str(body, "dialog_id"), ChatServer.str(body, "message_id"))) {
                    return error(ChatServer.ERROR_NOT_FOUND, "message not found");
                }
                return ok(new JsonObject());
            }
        } catch (IllegalArgumentException e) {
            return error(ChatServer.ERROR_NOT_FOUND, e.getMessage());
        }
        return error(40400, "not found: /_admin/" + what);
    }

    // ---------------------------------------------------------------- helpers

    /** Query string and form body together; the body wins. */
    private static Map<String, String> params(FullHttpRequest req) {
        Map<String, String> params = new LinkedHashMap<>();
        put(params, new QueryStringDecoder(req.uri()).parameters());
        String type = req.headers().get(HttpHeaderNames.CONTENT_TYPE);
        if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            String body = req.content().toString(StandardCharsets.ISO_8859_1);
            put(params, new QueryStringDecoder(body, StandardCharsets.UTF_8, false).parameters());
        }
        return params;
    }

    private static void put(Map<String, String> into, Map<String, List<String>> from) {
        for (Map.Entry<String, List<String>> e : from.entrySet()) {
            if (!e.getValue().isEmpty()) {
                into.put(e.getKey(), e.getValue().get(0));
            }
        }
    }

    private static long lng(Map<String, String> params, String key, long def) {
        String v = params.get(key);
        if (v == null) {
            return def;
        }
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** A form value holding JSON text, as a JSON string element (ChatState parses arrays from it). */
    private static JsonElement text(String value) {
        return value == null ? null : new com.google.gson.JsonPrimitive(value);
    }

    private static Answer ok(JsonElement body) {
        return new Answer(200, body);
    }

    private static Answer list(JsonArray list) {
        JsonObject o = new JsonObject();
        o.addProperty("count", list.size());
        o.add("list", list);
        return new Answer(200, o);
    }

    /** {error_code, error_msg} with the HTTP status of the code's first three digits. */
    private static Answer error(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("error_code", code);
        o.addProperty("error_msg", msg);
        return new Answer(code / 100, o);
    }
}
