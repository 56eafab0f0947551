// Part of the stand-in for the cloud servers: reads a seed (file or admin call) into the state.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * Seed format (every key optional; ids may be given or are handed out):
 * <pre>
 * { "secret": "...", "token_ttl": 7200, "client_ids": ["android"],
 *   "members": [{"id", "name", "email", "phone", "password" (as the app sends it: MD5 hex of the
 *               password) or "plain_password", "favorite_names": {"1": ".."}, "edit_password",
 *               "disable_new_device", "second_verify", "product_id", "product_name"}],
 *   "enterprises": [{"id", "name", "product_id", "trial", "is_expired", "state", "space",
 *               "super_admin", "admins": [],
 *               "roles": [{"id", "name", "description", "permissions": [], "admin", "org_admin",
 *                          "member_type", "default_role"}],
 *               "members": [{"member", "title", "phone", "out_id", "state", "enable_create_org",
 *                            "enable_publish_notice", "enable_manage_member", "role_ids": []}],
 *               "groups": [{"id", "name", "code", "parent", "members": []}],
 *               "storage_points": [{"id", "storage_point", "name"}]}],
 *   "libraries": [{"org_id", "mount_id", "ent", "name", "description", "logo", "storage_point",
 *               "capacity", "owner", "type",
 *               "members": [{"member", "role_id", "state"}], "groups": [{"group", "role_id"}],
 *               "files": [{"path": "Folder/"}, {"path": "Folder/a.txt", "content": "text"} or
 *                         "content_base64"],
 *               "acls": [{"path", "member" or "group", "permissions": []}]}],
 *   "gkkeys": [{"key", "member"}], "exchange_tokens": [{"key", "member"}],
 *   "settings": [{"setting": "preview_format", "property": {..} or ".."}],
 *   "logos": [{"value", "description"}], "config_source": {..},
 *   "update": {"version", "min_version", "filename", "memo", "content" or "content_base64"} }
 * </pre>
 */
public class Seeder {

    public static void apply(State st, String seedJson) {
        JsonObject seed = Json.parse(seedJson).getAsJsonObject();
        if (seed.has("secret")) {
            st.secret = Json.str(seed, "secret", st.secret);
        }
        if (seed.has("token_ttl")) {
            st.token_ttl = Json.lng(seed, "token_ttl", st.token_ttl);
        }
        for (JsonElement e : array(seed, "client_ids")) {
            if (!st.client_ids.contains(e.getAsString())) {
                st.client_ids.add(e.getAsString());
            }
        }
        for (JsonElement e : array(seed, "members")) {
            member(st, e.getAsJsonObject());
        }
        for (JsonElement e : array(seed, "enterprises")) {
            enterprise(st, e.getAsJsonObject());
        }
        for (JsonElement e : array(seed, "libraries")) {
            library(st, e.getAsJsonObject());
        }
        for (JsonElement e : array(seed, "gkkeys")) {
            State.OneTimeKey k = key(e.getAsJsonObject());
            st.gkkeys.put(k.key, k);
        }
        for (JsonElement e : array(seed, "exchange_tokens")) {
            State.OneTimeKey k = key(e.getAsJsonObject());
            st.exchangeTokens.put(k.key, k);
        }
        for (JsonElement e : array(seed, "settings")) {
            JsonObject o = e.getAsJsonObject();
            State.Setting s = null;
            String name = Json.str(o, "setting", "");
            for (State.Setting old : st.settings) {
                if (old.setting.equals(name)) {
                    s = old;
                }
            }
            if (s == null) {
                s = new State.Setting();
                s.setting = name;
                st.settings.add(s);
            }
            s.property = Json.str(o, "property", "");
        }
        for (JsonElement e : array(seed, "logos")) {
            JsonObject o = e.getAsJsonObject();
            State.Logo logo = new State.Logo();
            logo.value = Json.str(o, "value", "");
            logo.description = Json.str(o, "description", "");
            st.logos.add(logo);
        }
        if (seed.has("config_source")) {
            st.config_source = seed.getAsJsonObject("config_source").toString();
        }
        if (seed.has("update")) {
            JsonObject o = seed.getAsJsonObject("update");
            State.UpdateRecord u = new State.UpdateRecord();
            u.version = Json.str(o, "version", "");
            u.filename = Json.str(o, "filename", "app.apk");
            u.memo = Json.str(o, "memo", "");
            u.min_version = Json.str(o, "min_version", "");
            byte[] data = content(o);
            u.filehash = st.putBlob(data);
            u.filesize = data.length;
            st.update = u;
        }
    }

    private static Iterable<JsonElement> array(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static List<Integer> ints(JsonObject o, String key) {
        List<Integer> list = new ArrayList<>();
        for (JsonElement e : array(o, key)) {
            list.add(e.getAsInt());
        }
        return list;
    }

    private static List<String> strings(JsonObject o, String key) {
        List<String> list = new ArrayList<>();
        for (JsonElement e : array(o, key)) {
            list.add(e.getAsString());
        }
        return list;
    }

    private static byte[] content(JsonObject o) {
        if (o.has("content_base64")) {
            return Base64.getDecoder().decode(Json.str(o, "content_base64", ""));
        }
        return Json.str(o, "content", "").getBytes(StandardCharsets.UTF_8);
    }

    private static int id(State st, JsonObject o, String key, String kind) {
        int id = Json.num(o, key, 0);
        if (id > 0) {
            st.seenId(kind, id);
            return id;
        }
        return st.nextId(kind);
    }

    private static State.OneTimeKey key(JsonObject o) {
        State.OneTimeKey k = new State.OneTimeKey();
        k.key = Json.str(o, "key", State.randomHex(8));
        k.member = Json.num(o, "member", 0);
        return k;
    }

    private static void member(State st, JsonObject o) {
        int id = id(st, o, "id", "member");
        State.Member m = st.members.get(id);
        if (m == null) {
            m = new State.Member();
            m.id = id;
            m.dateline = State.now();
            st.members.put(id, m);
        }
        m.name = Json.str(o, "name", m.name);
        m.email = Json.str(o, "email", m.email);
        m.phone = Json.str(o, "phone", m.phone);
        if (o.has("password")) {
            m.password = Json.str(o, "password", "").toLowerCase();
        } else if (o.has("plain_password")) {
            m.password = State.md5(Json.str(o, "plain_password", ""));
        }
        m.product_id = Json.num(o, "product_id", m.product_id);
        m.product_name = Json.str(o, "product_name", m.product_name);
        m.edit_password = Json.num(o, "edit_password", m.edit_password);
        m.disable_new_device = Json.num(o, "disable_new_device", m.disable_new_device);
        m.second_verify = Json.num(o, "second_verify", m.second_verify);
        if (o.has("favorite_names")) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("favorite_names").entrySet()) {
                m.favorite_names.put(e.getKey(), e.getValue().getAsString());
            }
        }
    }

    private static void enterprise(State st, JsonObject o) {
        int id = id(st, o, "id", "ent");
        State.Enterprise ent = st.ents.get(id);
        if (ent == null) {
            ent = new State.Enterprise();
            ent.id = id;
            ent.add_dateline = State.now();
            st.ents.put(id, ent);
        }
        ent.name = Json.str(o, "name", ent.name);
        ent.product_id = Json.num(o, "product_id", ent.product_id);
        ent.trial = Json.num(o, "trial", ent.trial);
        ent.is_expired = Json.num(o, "is_expired", ent.is_expired);
        ent.state = Json.num(o, "state", ent.state);
        ent.space = Json.lng(o, "space", ent.space);
        ent.super_admin = Json.num(o, "super_admin", ent.super_admin);
        if (o.has("admins")) {
            ent.admins = ints(o, "admins");
        }
        for (JsonElement e : array(o, "roles")) {
            JsonObject r = e.getAsJsonObject();
            State.Role role = new State.Role();
            role.id = id(st, r, "id", "role");
            role.ent = id;
            role.name = Json.str(r, "name", "");
            role.description = Json.str(r, "description", "");
            role.permissions = strings(r, "permissions");
            role.admin = Json.num(r, "admin", 0);
            role.org_admin = Json.num(r, "org_admin", 0);
            role.member_type = Json.num(r, "member_type", 0);
            role.default_role = Json.num(r, "default_role", 0);
            st.roles.put(role.id, role);
        }
        for (JsonElement e : array(o, "members")) {
            JsonObject m = e.getAsJsonObject();
            int member = Json.num(m, "member", 0);
            State.EntMember em = st.entMember(id, member);
            if (em == null) {
                em = new State.EntMember();
                em.ent = id;
                em.member = member;
                em.addtime = State.now();
                st.entMembers.add(em);
            }
            em.title = Json.str(m, "title", em.title);
            em.phone = Json.str(m, "phone", em.phone);
            em.out_id = Json.str(m, "out_id", em.out_id);
            em.state = Json.num(m, "state", em.state);
            em.enable_create_org = Json.num(m, "enable_create_org", em.enable_create_org);
            em.enable_publish_notice = Json.num(m, "enable_publish_notice", em.enable_publish_notice);
            em.enable_manage_member = Json.num(m, "enable_manage_member", em.enable_manage_member);
            if (m.has("role_ids")) {
                em.role_ids = ints(m, "role_ids");
            }
            if (m.has("manage_groups")) {
                em.manage_groups = ints(m, "manage_groups");
            }
        }
        for (JsonElement e : array(o, "groups")) {
            JsonObject g = e.getAsJsonObject();
            State.Group group = new State.Group();
            group.id = id(st, g, "id", "group");
            group.ent = id;
            group.parent = Json.num(g, "parent", 0);
            group.name = Json.str(g, "name", "");
            group.code = Json.str(g, "code", "");
            group.members = ints(g, "members");
            st.groups.put(group.id, group);
        }
        for (JsonElement e : array(o, "storage_points")) {
            JsonObject p = e.getAsJsonObject();
            State.StoragePoint sp = new State.StoragePoint();
            sp.id = id(st, p, "id", "storage_point");
            sp.ent = id;
            sp.storage_point = Json.str(p, "storage_point", "local");
            sp.name = Json.str(p, "name", sp.storage_point);
            st.storagePoints.add(sp);
        }
    }

    private static void library(State st, JsonObject o) {
        State.Library lib = new State.Library();
        lib.org_id = id(st, o, "org_id", "org");
        lib.mount_id = id(st, o, "mount_id", "mount");
        lib.ent = Json.num(o, "ent", 0);
        lib.name = Json.str(o, "name", "");
        lib.description = Json.str(o, "description", "");
        lib.logo = Json.str(o, "logo", "");
        lib.storage_point = Json.str(o, "storage_point", "");
        lib.capacity = Json.lng(o, "capacity", 0);
        lib.owner = Json.num(o, "owner", 0);
        lib.type = Json.num(o, "type", 0);
        lib.dateline = State.now();
        for (JsonElement e : array(o, "members")) {
            JsonObject m = e.getAsJsonObject();
            State.LibMember lm = new State.LibMember();
            lm.member = Json.num(m, "member", 0);
            lm.role_id = Json.num(m, "role_id", 0);
            lm.state = Json.num(m, "state", 1);
            lm.addtime = State.now();
            lib.members.put(lm.member, lm);
        }
        for (JsonElement e : array(o, "groups")) {
            JsonObject g = e.getAsJsonObject();
            State.LibGroup lg = new State.LibGroup();
            lg.group = Json.num(g, "group", 0);
            lg.role_id = Json.num(g, "role_id", 0);
            lg.addtime = State.now();
            lib.groups.put(lg.group, lg);
        }
        st.libraries.put(lib.org_id, lib);
        int creator = lib.owner != 0 ? lib.owner : (lib.members.isEmpty() ? 0 : lib.members.keySet().iterator().next());
        st.tree(lib.mount_id);
        for (JsonElement e : array(o, "files")) {
            JsonObject f = e.getAsJsonObject();
            String path = Json.str(f, "path", "");
            if (path.endsWith("/")) {
                st.mkdirs(lib.mount_id, path, creator);
            } else {
                byte[] data = content(f);
                String hash = st.putBlob(data);
                st.commitFile(lib.mount_id, path, hash, data.length, creator, "create", 0);
            }
        }
        for (JsonElement e : array(o, "acls")) {
            JsonObject a = e.getAsJsonObject();
            State.Acl acl = new State.Acl();
            acl.mount = lib.mount_id;
            acl.fullpath = State.norm(Json.str(a, "path", ""));
            acl.group = a.has("group");
            acl.id = acl.group ? Json.num(a, "group", 0) : Json.num(a, "member", 0);
            acl.permissions = strings(a, "permissions");
            st.acls.add(acl);
        }
    }
}
