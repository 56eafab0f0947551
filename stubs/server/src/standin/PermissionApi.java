// Part of the stand-in for the cloud servers: folder permissions, remarks and share links.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PermissionApi extends Api {

    /** A mention in a remark: [@ id=N]@name[/@], or [@ id=all]@all[/@] for every member of the library. */
    private static final Pattern MENTION = Pattern.compile("\\[@ id=(\\d+|all)\\]");

    public PermissionApi(StandInServer server) {
        super(server);
    }

    @Override
    public void register() {
        int token = StandInServer.AUTH_TOKEN;
        server.addRoute("/1/file/set_permission", token, this::setPermission);
        server.addRoute("/1/file/get_member_permissions", token, req -> permissions(req, false));
        server.addRoute("/1/file/get_group_permissions", token, req -> permissions(req, true));
        server.addRoute("/2/file/add_remark", token, this::addRemark);
        server.addRoute("/2/file/remark", token, this::remarks);
        server.addRoute("/1/file/create_file_link", token, this::createLink);
    }

    private State.Library mount(Req req) {
        State.Library lib = st.libraryByMount(req.i("mount_id", 0));
        return lib != null && st.reaches(lib, req.member()) ? lib : null;
    }

    private boolean isLibraryAdmin(State.Library lib, int member) {
        return st.libraryPermissions(lib, member).contains("org_admin") || st.isEntAdmin(lib.ent, member);
    }

    /**
     * permission is {"list": [{member_id (or group_id), permissions: [..]}, ..]}; it replaces the
     * member (is_group 0) or group (is_group 1) entries on the folder. An empty list of
     * permissions takes the entry away.
     */
    private Resp setPermission(Req req) {
        State.Library lib = mount(req);
        if (lib == null) {
            return forbidden();
        }
        if (!isLibraryAdmin(lib, req.member())) {
            return forbidden();
        }
        String path = State.norm(req.p("fullpath"));
        State.Node n = st.node(lib.mount_id, path);
        if (n == null || n.dir != 1) {
            return FileApi.fileNotFound();
        }
        boolean group = req.i("is_group", 0) == 1;
        JsonArray list;
        try {
            JsonElement parsed = Json.parse(req.p("permission", ""));
            list = parsed.isJsonArray() ? parsed.getAsJsonArray() : parsed.getAsJsonObject().getAsJsonArray("list");
        } catch (RuntimeException e) {
            return badParam("permission");
        }
        if (list == null) {
            return badParam("permission");
        }
        List<State.Acl> fresh = new ArrayList<>();
        for (JsonElement e : list) {
            JsonObject o = e.getAsJsonObject();
            State.Acl acl = new State.Acl();
            acl.mount = lib.mount_id;
            acl.fullpath = path;
            acl.group = group;
            acl.id = Json.num(o, group ? "group_id" : "member_id", 0);
            JsonElement perms = o.get("permissions");
            if (perms != null && perms.isJsonArray()) {
                for (JsonElement p : perms.getAsJsonArray()) {
                    if (State.FILE_PERMISSIONS.contains(p.getAsString()) && !acl.permissions.contains(p.getAsString())) {
                        acl.permissions.add(p.getAsString());
                    }
                }
            }
            if (acl.id == 0) {
                return badParam("permission");
            }
            if (!acl.permissions.isEmpty()) {
                fresh.add(acl);
            }
        }
        st.acls.removeIf(a -> a.mount == lib.mount_id && a.fullpath.equals(path) && a.group == group);
        st.acls.addAll(fresh);
        return Resp.ok();
    }

    private Resp permissions(Req req, boolean group) {
        State.Library lib = mount(req);
        if (lib == null) {
            return forbidden();
        }
        String path = State.norm(req.p("fullpath"));
        if (st.node(lib.mount_id, path) == null) {
            return FileApi.fileNotFound();
        }
        // Every member who reaches the library (or department of its enterprise) is listed, with
        // the rights set on this folder (none when nothing is set), so that rights can be given.
        Map<Integer, List<String>> entries = new LinkedHashMap<>();
        if (group) {
            for (State.Group g : st.groups.values()) {
                if (lib.ent != 0 && g.ent == lib.ent) {
                    entries.put(g.id, new ArrayList<String>());
                }
            }
        } else {
            for (Integer id : st.members.keySet()) {
                if (st.reaches(lib, id)) {
                    entries.put(id, new ArrayList<String>());
                }
            }
        }
        for (State.Acl a : st.acls) {
            if (a.mount == lib.mount_id && a.fullpath.equals(path) && a.group == group) {
                entries.put(a.id, a.permissions);
            }
        }
        JsonArray list = new JsonArray();
        int size = req.i("size", -1);
        for (Map.Entry<Integer, List<String>> e : entries.entrySet()) {
            if (size > 0 && list.size() >= size) {
                break;
            }
            if (group) {
                State.Group g = st.groups.get(e.getKey());
                list.add(Json.obj("group_id", e.getKey(), "group_name", g == null ? "" : g.name,
                        "permissions", Json.arr(e.getValue())));
            } else {
                State.Member m = st.members.get(e.getKey());
                list.add(Json.obj("member_id", e.getKey(), "member_name", m == null ? "" : m.name,
                        "member_email", m == null ? "" : m.email, "permissions", Json.arr(e.getValue())));
            }
        }
        return Resp.ok(Json.list(list));
    }

    /**
     * Kept under (mount_id, the value sent as fullpath); the app sends message URL-encoded, the
     * file's hash as fullpath and its path as filehash. Each member of the library it mentions
     * gets a reminder about the file; [@ id=all] mentions every member, the writer too, as the
     * app reads it.
     */
    private Resp addRemark(Req req) {
        State.Library lib = mount(req);
        if (lib == null) {
            return forbidden();
        }
        String message;
        try {
            message = URLDecoder.decode(req.p("message", ""), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return badParam("message");
        }
        if (message.isEmpty()) {
            return badParam("message");
        }
        State.Remark r = new State.Remark();
        r.mount = lib.mount_id;
        r.fullpath = req.p("fullpath", "");
        r.filehash = req.p("filehash", "");
        r.filesize = req.l("filesize", 0);
        r.member = req.member();
        r.message = message;
        r.datelinems = System.currentTimeMillis();
        st.remarks.add(r);
        State.Node n = st.node(lib.mount_id, State.norm(r.filehash));
        Set<String> mentioned = new HashSet<>();
        Matcher m = MENTION.matcher(message);
        while (m.find()) {
            mentioned.add(m.group(1));
        }
        for (Integer id : st.members.keySet()) {
            if (n != null && st.reaches(lib, id)
                    && (mentioned.contains("all") || mentioned.contains(String.valueOf(id)))) {
                st.pushRemind(id, lib, n, r);
            }
        }
        return Resp.ok(remark(r));
    }

    private JsonObject remark(State.Remark r) {
        State.Member m = st.members.get(r.member);
        return Json.obj("member_id", r.member, "member_name", m == null ? "" : m.name, "message", r.message,
                "datelinems", r.datelinems, "dateline", r.datelinems / 1000);
    }

    /** Newest first, start/size paging. */
    private Resp remarks(Req req) {
        State.Library lib = mount(req);
        if (lib == null) {
            return forbidden();
        }
        String key = req.p("fullpath", "");
        List<State.Remark> found = new ArrayList<>();
        for (State.Remark r : st.remarks) {
            if (r.mount == lib.mount_id && r.fullpath.equals(key)) {
                found.add(0, r);
            }
        }
        int start = Math.max(0, req.i("start", 0));
        int size = req.i("size", -1);
        JsonArray list = new JsonArray();
        for (int i = start; i < found.size() && (size <= 0 || list.size() < size); i++) {
            list.add(remark(found.get(i)));
        }
        return Resp.ok(Json.obj("count", found.size(), "list", list));
    }

    private Resp createLink(Req req) {
        State.Library lib = mount(req);
        if (lib == null) {
            return forbidden();
        }
        String path = State.norm(req.p("fullpath"));
        State.Node n = st.node(lib.mount_id, path);
        if (n == null) {
            return FileApi.fileNotFound();
        }
        Set<String> perms = st.permissions(lib.mount_id, path, req.member());
        if (!perms.contains("file_link")) {
            return forbidden();
        }
        State.Link link = new State.Link();
        link.code = State.randomHex(8);
        link.mount = lib.mount_id;
        link.fullpath = path;
        link.member = req.member();
        link.deadline = req.p("deadline", "");
        link.auth = req.p("auth", "");
        link.password = req.p("password", "");
        link.scope = req.p("scope", "");
        link.day = req.p("day", "");
        link.dateline = State.now();
        st.links.add(link);
        return Resp.ok(Json.obj("link", server.getBaseUrl() + "/link/" + link.code, "code", link.code,
                "deadline", link.deadline, "auth", link.auth, "password", link.password, "scope", link.scope));
    }
}
