// Part of the stand-in for the chat server: dialogs, members, messages, read states and settings, in memory.
package standin.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Every change is stamped by one clock in milliseconds that never gives the same value twice, so
 * message datelines are unique and increasing and the "since X" lists can use dateline > X.
 * Callers lock on this object around each operation.
 */
public class ChatState {

    public static class Message {
        public String id;
        public String dialogId;
        public int sender;
        public String act = "message";
        public String content = "";
        public JsonElement file = new JsonArray();
        public String property = "";
        public JsonElement metadata = new JsonObject();
        public JsonElement permission = new JsonArray();
        public long dateline;
        public java.util.Set<Integer> favorite = new java.util.TreeSet<>();
    }

    public static class Dialog {
        public String id;
        public String type = "";
        public String name = "";
        public String creator = "";
        public int entId;
        public long createDateline;
        /** Last activity: a message, a rename or a member change. */
        public long dateline;
        public JsonElement file = new JsonArray();
        /** member id to join dateline, in join order. */
        public final Map<Integer, Long> members = new LinkedHashMap<>();
        /** Oldest first. */
        public final List<Message> messages = new ArrayList<>();
    }

    public static class Read {
        public long readDateline;
        /** When this state last changed. */
        public long dateline;
    }

    public static class Setting {
        public long top;
        public int notDisturb;
        /** When this setting last changed. */
        public long dateline;
    }

    /** Gives member names for the member lists of dialogs. */
    public interface Names {
        String nameOf(int memberId);
    }

    private final Map<String, Dialog> dialogs = new LinkedHashMap<>();
    private final Map<String, Map<Integer, Read>> reads = new LinkedHashMap<>();
    private final Map<String, Map<Integer, Setting>> settings = new LinkedHashMap<>();
    private long lastStamp;
    private long nextMessageId = 1;
    private Names names;

    public void setNames(Names names) {
        this.names = names;
    }

    /** Now in ms, always above the last value given. */
    public synchronized long tick() {
        long now = System.currentTimeMillis();
        lastStamp = now > lastStamp ? now : lastStamp + 1;
        return lastStamp;
    }

    // ---------------------------------------------------------------- dialogs

    public synchronized Dialog dialog(String id) {
        return id == null ? null : dialogs.get(id);
    }

    public synchronized List<Dialog> dialogs() {
        return new ArrayList<>(dialogs.values());
    }

    /**
     * Creates the dialog, or adds the members to the one with that id. The type defaults to the
     * part of the id before ':'.
     */
    public synchronized Dialog createDialog(String id, String type, String name, int entId, String creator,
                                            List<Integer> members) {
        Dialog d = dialogs.get(id);
        long now = tick();
        if (d == null) {
            d = new Dialog();
            d.id = id;
            int colon = id.indexOf(':');
            d.type = type != null && !type.isEmpty() ? type : (colon > 0 ? id.substring(0, colon) : "");
            d.name = name == null ? "" : name;
            d.entId = entId;
            d.creator = creator == null ? "" : creator;
            d.createDateline = now;
            d.dateline = now;
            dialogs.put(id, d);
        }
        if (members != null) {
            for (Integer m : members) {
                if (m != null && !d.members.containsKey(m)) {
                    d.members.put(m, now);
                    d.dateline = now;
                }
            }
        }
        return d;
    }

    /**
     * The id of a private dialog is "private:" + creator, and its creator is "a&b&ent" with the
     * smaller member id first. Null when the text is not of that form.
     */
    public static int[] parsePrivateCreator(String creator) {
        if (creator == null) {
            return null;
        }
        String[] parts = creator.split("&");
        if (parts.length != 3) {
            return null;
        }
        try {
            return new int[]{Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                    Integer.parseInt(parts[2].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static String privateCreator(int a, int b, int entId) {
        return Math.min(a, b) + "&" + Math.max(a, b) + "&" + entId;
    }

    /** Gets or makes the private dialog of two members in an enterprise. */
    public synchronized Dialog privateDialog(int a, int b, int entId) {
        String creator = privateCreator(a, b, entId);
        List<Integer> members = new ArrayList<>();
        members.add(a);
        members.add(b);
        return createDialog("private:" + creator, "private", "", entId, creator, members);
    }

    public synchronized boolean rename(Dialog d, String name) {
        d.name = name == null ? "" : name;
        d.dateline = tick();
        return true;
    }

    // ---------------------------------------------------------------- messages

    public synchronized Message addMessage(Dialog d, int sender, String act, String content, JsonElement file,
                                           String property, JsonElement metadata, JsonElement permission) {
        Message m = new Message();
        m.id = String.valueOf(nextMessageId++);
        m.dialogId = d.id;
        m.sender = sender;
        if (act != null && !act.isEmpty()) {
            m.act = act;
        }
        m.content = content == null ? "" : content;
        m.file = asArray(file);
        m.property = property == null ? "" : property;
        m.metadata = metadata == null || metadata.isJsonNull() ? new JsonObject() : metadata;
        m.permission = asArray(permission);
        m.dateline = tick();
        d.messages.add(m);
        d.dateline = m.dateline;
        if (d.members.containsKey(sender)) {
            // What one sends one has read.
            Read r = read(d.id, sender, true);
            r.readDateline = m.dateline;
            r.dateline = m.dateline;
        }
        return m;
    }

    public synchronized Message message(String messageId) {
        for (Dialog d : dialogs.values()) {
            for (Message m : d.messages) {
                if (m.id.equals(messageId)) {
                    return m;
                }
            }
        }
        return null;
    }

    public synchronized Message removeMessage(Dialog d, String messageId) {
        for (int i = 0; i < d.messages.size(); i++) {
            if (d.messages.get(i).id.equals(messageId)) {
                return d.messages.remove(i);
            }
        }
        return null;
    }

    public synchronized Message lastMessage(Dialog d) {
        return d.messages.isEmpty() ? null : d.messages.get(d.messages.size() - 1);
    }

    /** Up: the newest size with dateline < before (0 = no bound). Oldest first. */
    public synchronized List<Message> messagesBefore(Dialog d, long before, int size, int skipSender) {
        List<Message> out = new ArrayList<>();
        for (int i = d.messages.size() - 1; i >= 0 && out.size() < size; i--) {
            Message m = d.messages.get(i);
            if ((before <= 0 || m.dateline < before) && m.sender != skipSender) {
                out.add(m);
            }
        }
        Collections.reverse(out);
        return out;
    }

    /** Down: the oldest size with dateline > after. Oldest first. */
    public synchronized List<Message> messagesAfter(Dialog d, long after, int size, int skipSender) {
        List<Message> out = new ArrayList<>();
        for (Message m : d.messages) {
            if (out.size() >= size) {
                break;
            }
            if (m.dateline > after && m.sender != skipSender) {
                out.add(m);
            }
        }
        return out;
    }

    /** The newest size with dateline > after. Oldest first. */
    public synchronized List<Message> newestAfter(Dialog d, long after, int size) {
        List<Message> out = new ArrayList<>();
        for (int i = d.messages.size() - 1; i >= 0 && out.size() < size; i--) {
            Message m = d.messages.get(i);
            if (m.dateline <= after) {
                break;
            }
            out.add(m);
        }
        Collections.reverse(out);
        return out;
    }

    // ---------------------------------------------------------------- read states and settings

    public synchronized Read read(String dialogId, int member, boolean create) {
        Map<Integer, Read> byMember = reads.get(dialogId);
        if (byMember == null) {
            if (!create) {
                return null;
            }
            byMember = new LinkedHashMap<>();
            reads.put(dialogId, byMember);
        }
        Read r = byMember.get(member);
        if (r == null && create) {
            r = new Read();
            byMember.put(member, r);
        }
        return r;
    }

    /**
     * Without a message the whole dialog is read (up to its last activity); with one, up to that
     * message. A read state never goes back.
     */
    public synchronized Read markRead(Dialog d, int member, Message upTo) {
        Read r = read(d.id, member, true);
        long to = upTo == null ? d.dateline : upTo.dateline;
        if (to > r.readDateline) {
            r.readDateline = to;
        }
        r.dateline = tick();
        return r;
    }

    public synchronized Setting setting(String dialogId, int member, boolean create) {
        Map<Integer, Setting> byMember = settings.get(dialogId);
        if (byMember == null) {
            if (!create) {
                return null;
            }
            byMember = new LinkedHashMap<>();
            settings.put(dialogId, byMember);
        }
        Setting s = byMember.get(member);
        if (s == null && create) {
            s = new Setting();
            byMember.put(member, s);
        }
        return s;
    }

    /** A null value keeps what was set before. */
    public synchronized Setting changeSetting(Dialog d, int member, Long top, Integer notDisturb) {
        Setting s = setting(d.id, member, true);
        if (top != null) {
            s.top = top;
        }
        if (notDisturb != null) {
            s.notDisturb = notDisturb;
        }
        s.dateline = tick();
        return s;
    }

    public synchronized int unreadCount(Dialog d, int member) {
        Read r = read(d.id, member, false);
        long readTo = r == null ? 0 : r.readDateline;
        int count = 0;
        for (Message m : d.messages) {
            if (m.dateline > readTo && m.sender != member) {
                count++;
            }
        }
        return count;
    }

    /** How many members (the sender left out) have read up to the message. */
    public synchronized int readCount(Dialog d, Message m) {
        int count = 0;
        for (Integer member : d.members.keySet()) {
            if (member == m.sender) {
                continue;
            }
            Read r = read(d.id, member, false);
            if (r != null && r.readDateline >= m.dateline) {
                count++;
            }
        }
        return count;
    }

    // ---------------------------------------------------------------- lists for a member

    /** The member's dialogs changed after since, newest first. */
    public synchronized List<Dialog> dialogsSince(int member, long since) {
        List<Dialog> out = new ArrayList<>();
        for (Dialog d : dialogs.values()) {
            if (d.members.containsKey(member) && d.dateline > since) {
                out.add(d);
            }
        }
        Collections.sort(out, new Comparator<Dialog>() {
            @Override
            public int compare(Dialog a, Dialog b) {
                return Long.compare(b.dateline, a.dateline);
            }
        });
        return out;
    }

    public synchronized JsonArray readsSince(int member, long since) {
        List<Object[]> rows = new ArrayList<>();
        for (Map.Entry<String, Map<Integer, Read>> e : reads.entrySet()) {
            Read r = e.getValue().get(member);
            Dialog d = dialogs.get(e.getKey());
            if (r != null && d != null && d.members.containsKey(member) && r.dateline > since) {
                rows.add(new Object[]{e.getKey(), r});
            }
        }
        Collections.sort(rows, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) {
                return Long.compare(((Read) b[1]).dateline, ((Read) a[1]).dateline);
            }
        });
        JsonArray list = new JsonArray();
        for (Object[] row : rows) {
            Read r = (Read) row[1];
            JsonObject o = new JsonObject();
            o.addProperty("dialog_id", (String) row[0]);
            o.addProperty("read_dateline", r.readDateline);
            o.addProperty("dateline", r.dateline);
            list.add(o);
        }
        return list;
    }

    public synchronized JsonArray settingsSince(int member, long since) {
        List<Object[]> rows = new ArrayList<>();
        for (Map.Entry<String, Map<Integer, Setting>> e : settings.entrySet()) {
            Setting s = e.getValue().get(member);
            Dialog d = dialogs.get(e.getKey());
            if (s != null && d != null && d.members.containsKey(member) && s.dateline > since) {
                rows.add(new Object[]{e.getKey(), s});
            }
        }
        Collections.sort(rows, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) {
                return Long.compare(((Setting) b[1]).dateline, ((Setting) a[1]).dateline);
            }
        });
        JsonArray list = new JsonArray();
        for (Object[] row : rows) {
            list.add(settingJson((String) row[0], (Setting) row[1]));
        }
        return list;
    }

    // ---------------------------------------------------------------- JSON

    public static JsonObject settingJson(String dialogId, Setting s) {
        JsonObject inner = new JsonObject();
        inner.addProperty("top", s.top);
        inner.addProperty("not_disturb", s.notDisturb);
        JsonObject o = new JsonObject();
        o.addProperty("dialog_id", dialogId);
        o.addProperty("dateline", s.dateline);
        o.addProperty("setting", inner.toString());
        return o;
    }

    public static JsonObject messageJson(Message m) {
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("dialog_id", m.dialogId);
        o.addProperty("sender", m.sender);
        o.addProperty("act", m.act);
        o.addProperty("content", m.content);
        o.add("file", m.file.deepCopy());
        o.addProperty("property", m.property);
        o.add("metadata", m.metadata.deepCopy());
        o.add("permission", m.permission.deepCopy());
        o.addProperty("dateline", m.dateline);
        JsonArray favorite = new JsonArray();
        for (int id : m.favorite) {
            favorite.add(id);
        }
        o.addProperty("favorite", favorite.toString());
        return o;
    }

    public static JsonArray messagesJson(List<Message> messages) {
        JsonArray list = new JsonArray();
        for (Message m : messages) {
            list.add(messageJson(m));
        }
        return list;
    }

    /** The dialog as the given member sees it (unread count and settings are per member). */
    public synchronized JsonObject dialogJson(Dialog d, int member) {
        JsonObject o = new JsonObject();
        o.addProperty("id", d.id);
        o.addProperty("name", d.name);
        o.addProperty("type", d.type);
        o.addProperty("creator", d.creator);
        o.addProperty("dateline", d.dateline);
        o.addProperty("create_dateline", d.createDateline);
        o.addProperty("ent_id", d.entId);
        o.add("file", d.file.deepCopy());
        o.addProperty("unread_count", unreadCount(d, member));
        Message last = lastMessage(d);
        if (last != null) {
            o.add("last_message", messageJson(last));
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<Integer, Long> e : d.members.entrySet()) {
            JsonObject mo = new JsonObject();
            mo.addProperty("member_id", e.getKey());
            mo.addProperty("join_dateline", e.getValue());
            mo.addProperty("name", names == null ? "" : names.nameOf(e.getKey()));
            list.add(mo);
        }
        o.add("member", list);
        return o;
    }

    /** An array as is; a JSON text of an array parsed; anything else gives []. */
    static JsonArray asArray(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return new JsonArray();
        }
        if (e.isJsonArray()) {
            return e.getAsJsonArray();
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            try {
                JsonElement parsed = JsonParser.parseString(e.getAsString());
                if (parsed.isJsonArray()) {
                    return parsed.getAsJsonArray();
                }
            } catch (RuntimeException ex) {
                // not JSON
            }
        }
        return new JsonArray();
    }
}
