// Part of the stand-in for the cloud servers: libraries (mounts), their members, groups and roles, and shortcuts.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class LibraryApi extends Api {

    public LibraryApi(StandInServer server) {
        super(server);
    }

    @Override
    public void register() {
        int token = StandInServer.AUTH_TOKEN;
        server.addRoute("/1/library/info", token, this::info);
        server.addRoute("/1/library/create", token, this::create);
        server.addRoute("/1/library/update", token, this::update);
        server.addRoute("/1/library/quit", token, this::quit);
        server.addRoute("/1/library/delete", token, this::delete);
        server.addRoute("/1/library/logos", token, this::logos);
        server.addRoute("/1/library/servers", token, this::servers);
        server.addRoute("/1/library/members", token, this::members);
        server.addRoute("/1/library/add_member", token, this::addMember);
        server.addRoute("/1/library/update_member", token, this::updateMember);
        server.addRoute("/1/library/remove_member", token, this::removeMember);
        server.addRoute("/1/library/groups", token, this::groups);
        server.addRoute("/1/library/add_group", token, this::addGroup);
        server.addRoute("/1/library/update_group", token, this::updateGroup);
        server.addRoute("/1/library/remove_group", token, this::removeGroup);
        server.addRoute("/1/member/get_shortcuts", token, this::shortcuts);
        server.addRoute("/1/member/add_shortcut", token, this::addShortcut);
        server.addRoute("/1/member/del_shortcut", token, this::deleteShortcut);
    }

    /** The library named by org_id (or mount_id) that the caller reaches, or null. */
    private State.Library library(Req req) {
        State.Library lib = req.p("org_id") != null ? st.libraries.get(req.i("org_id", 0))
                : st.libraryByMount(req.i("mount_id", 0));
        if (lib == null || !lib.dialog.isEmpty() || !st.reaches(lib, req.member())) {
            return null;
        }
        return lib;
    }

    private boolean can(State.Library lib, int member, String permission) {
        return st.libraryPermissions(lib, member).contains(permission) || st.isEntAdmin(lib.ent, member);
    }

    private Resp info(Req req) {
        State.Library lib = library(req);
        return lib == null ? notFound("library") : Resp.ok(views.mount(lib, req.member()));
    }

    private Resp create(Req req) {
        String name = req.p("name", "").trim();
        if (name.isEmpty()) {
            return badParam("name");
        }
        int entId = req.i("ent_id", 0);
        if (entId != 0) {
            State.Enterprise e = st.ents.get(entId);
            State.EntMember em = st.entMember(entId, req.member());
            if (e == null || em == null && !st.isEntAdmin(entId, req.member())) {
                return notFound("enterprise");
            }
            if (!st.isEntAdmin(entId, req.member()) && (em == null || em.enable_create_org != 1)) {
                return forbidden();
            }
        }
        for (State.Library other : st.libraries.values()) {
            if (other.ent == entId && other.dialog.isEmpty() && other.name.equals(name)
                    && (entId != 0 || other.owner == req.member())) {
                return Resp.error(40900, "A library with this name already exists");
            }
        }
        State.Library lib = new State.Library();
        lib.org_id = st.nextId("org");
        lib.mount_id = st.nextId("mount");
        lib.ent = entId;
        lib.name = name;
        lib.description = req.p("description", "");
        lib.logo = req.p("logo", "");
        lib.storage_point = req.p("storage_point", "");
        lib.capacity = req.l("capacity", 0);
        lib.owner = req.member();
        lib.dateline = State.now();
        if (entId != 0) {
            State.LibMember lm = new State.LibMember();
            lm.member = req.member();
            lm.role_id = adminRole(entId);
            lm.addtime = lib.dateline;
            lib.members.put(lm.member, lm);
        }
        st.libraries.put(lib.org_id, lib);
        st.tree(lib.mount_id);
        return Resp.ok(views.mount(lib, req.member()));
    }

    private int adminRole(int ent) {
        for (State.Role r : st.rolesOf(ent)) {
            if (r.org_admin == 1 || r.admin == 1) {
                return r.id;
            }
        }
        return 0;
    }

    private Resp update(Req req) {
        State.Library lib = library(req);
        if (lib == null) {
            return notFound("library");
        }
        if (!can(lib, req.member(), "org_admin")) {
            return forbidden();
        }
        if (req.p("name") != null) {
            String name = req.p("name").trim();
            if (name.isEmpty()) {
                return badParam("name");
            }
            lib.name = name;
        }
        if (req.p("description") != null) {
            lib.description = req.p("description");
        }
        if (req.p("logo") != null) {
            lib.logo = req.p("logo");
        }
        for (int id : views.libraryMemberIds(lib)) {
            st.pushEvent(id, "modify_org", views.mount(lib, id));
        }
        return Resp.ok(views.mount(lib, req.member()));
    }

    private Resp quit(Req req) {
        State.Library lib = library(req);
        if (lib == null) {
            return notFound("library");
        }
        if (lib.owner == req.member() || !lib.members.containsKey(req.member())) {
            return forbidden();
        }
        lib.members.remove(req.member());
        dropMemberData(lib, req.member());
        return Resp.ok();
    }

    private Resp delete(Req req) {
        State.Library lib = library(req);
        if (lib == null) {
            return notFound("library");
        }
        if (lib.owner != req.member() && !can(lib, req.member(), "org_delete")) {
            return forbidden();
        }
        for (int id : views.libraryMemberIds(lib)) {
            st.pushEvent(id, "del_org", gone(lib));
        }
        st.libraries.remove(lib.org_id);
        st.trees.remove(lib.mount_id);
        st.acls.removeIf(a -> a.mount == lib.mount_id);
        st.favorites.removeIf(f -> f.mount == lib.mount_id);
        st.remarks.removeIf(r -> r.mount == lib.mount_id);
        st.links.removeIf(l -> l.mount == lib.mount_id);
        st.shortcuts.removeIf(s -> s.type != 1 && s.value == lib.mount_id);
        return Resp.ok();
    }

    /** What the app reads of a library it no longer reaches (del_org, quit_org). */
    private JsonObject gone(State.Library lib) {
        return Json.obj("org_id", lib.org_id, "mount_id", lib.mount_id, "org_name", lib.name, "ent_id", lib.ent);
    }

    private void dropMemberData(State.Library lib, int member) {
        st.favorites.removeIf(f -> f.member == member && f.mount == lib.mount_id);
        st.shortcuts.removeIf(s -> s.member == member && s.type != 1 && s.value == lib.mount_id);
    }

    private Resp logos(Req req) {
        JsonArray list = new JsonArray();
        for (State.Logo logo : st.logos) {
            list.add(Json.obj("url", server.getBaseUrl() + "/img/logo/" + logo.value,
                    "description", logo.description, "value", logo.value));
        }
        return Resp.ok(Json.list(list));
    }

    private Resp servers(Req req) {
        JsonArray list = new JsonArray();
        int ent = req.i("ent_id", 0);
        for (State.StoragePoint sp : st.storagePoints) {
            if (sp.ent == ent) {
                list.add(Json.obj("id", sp.id, "storage_point", sp.storage_point, "name", sp.name));
            }
        }
        return Resp.ok(Json.list(list));
    }

    private Resp members(Req req) {
        State.Library lib = library(req);
        if (lib == null) {
            return notFound("library");
        }
        String keyword = req.p("keyword", "");
        if ("null".equals(keyword)) {
            keyword = "";
        }
        keyword = keyword.toLowerCase(Locale.ROOT);
        List<State.LibMember> all = new ArrayList<>();
        if (lib.owner != 0 && !lib.members.containsKey(lib.owner)) {
            State.LibMember owner = new State.LibMember();
            owner.member = lib.owner;
            owner.role_id = adminRole(lib.ent);
            owner.addtime = lib.dateline;
            all.add(owner);
        }
        all.addAll(lib.members.values());
        JsonArray list = new JsonArray();
        int start = Math.max(0, req.i("start", 0));
        int size = req.i("size", -1);
        int index = 0;
        for (State.LibMember lm : all) {
            State.Member m = st.members.get(lm.member);
            if (m == null || !keyword.isEmpty() && !(m.name + " " + m.email).toLowerCase(Locale.ROOT).contains(keyword)) {
                continue;
            }
            if (index++ < start || (size > 0 && list.size() >= size)) {
                continue;
            }
            list.add(views.libMember(lib, lm));
        }
        return Resp.ok(Json.obj("count", index, "list", list, "error_list", new JsonArray()));
    }

    private JsonObject memberError(int memberId, int code, String msg) {
        State.Member m = st.members.get(memberId);
        return Json.obj("member_id", memberId, "member_name", m == null ? "" : m.name, "error_code", code, "error_msg", msg);
    }

    private Resp addMember(Req req) {
        State.Library lib = library(req);
        if (lib == null) {
            return notFound("library");
        }
        if (!can(lib, req.member(), "org_member") && !can(lib, req.member(), "org_admin")) {
            return forbidden();
        }
        int roleId = req.i("role_id", 0);
        if (lib.ent != 0 && (st.roles.get(roleId) == null || st.roles.get(roleId).ent != lib.ent)) {
            return badParam("role_id");
        }
        JsonArray list = new JsonArray();
        JsonArray errors = new JsonArray();
        for (int id : idList(req.p("_member_ids"))) {
            if (!st.members.containsKey(id) || (lib.ent != 0 && st.entMember(lib.ent, id) == null)) {
                errors.add(memberError(id, 40400, "Not a member of the enterprise"));
            } else if (lib.members.containsKey(id) || lib.owner == id) {
                errors.add(memberError(id, 40900, "Already a member of the library"));
            } else {
                State.LibMember lm = new State.LibMember();
                lm.member = id;
                lm.role_id = roleId;
                lm.addtime = State.now();
                lib.members.put(id, lm);
                list.add(views.libMember(lib, lm));
                st.pushEvent(id, "join_org", views.mount(lib, id));
            }
        }
        return Resp.ok(Json.obj("count", list.size(), "list", list, "error_list", errors));
    }

    private Resp updateMember(Req req) {
        State.Library lib = library(req);
        if (lib == null) {
            return notFound("library");
        }
        if (!can(lib, req.member(), "org_member") && !can(lib, req.member(), "org_admin")) {
            return forbidden();
        }
        JsonArray list = new JsonArray();
        JsonArray errors = new JsonArray();
        for (int id : idList(req.p("_member_ids"))) {
            State.LibMember lm = lib.members.get(id);
            if (lm == null) {
                errors.add(memberError(id, 40400, "Not a member of the library"));
                continue;
            }
            if (req.p("role_id") != null) {
                State.Role r = st.roles.get(req.i("role_id", 0));
                if (lib.ent != 0 && (r == null || r.ent != lib.ent)) {
                    errors.add(memberError(id, 40000, "Unknown role"));
                    continue;
                }
                lm.role_id = req.i("role_id", lm.role_id);
            }
            if (req.p("state") != null) {
                lm.state = req.i("state", lm.state);
            }
            list.add(views.libMember(lib, lm));
        }
        return Resp.ok(Json.obj("count", list.size(), "list", list, "error_list", errors));
    }

    private Resp removeMember(Req req) {
        State.Library lib = library(req);
        if (lib == null) {
            return notFound("library");
        }
        if (!can(lib, req.member(), "org_member") && !can(lib, req.member(), "org_admin")) {
            return forbidden();
        }
        JsonArray removed = new JsonArray();
        for (int id : idList(req.p("_member_ids"))) {
            if (id != lib.owner && lib.members.remove(id) != null) {
                dropMemberData(lib, id);
                removed.add(id);
                // One still reached through a department keeps the library.
                if (!st.reaches(lib, id)) {
                    st.pushEvent(id, "quit_org", gone(lib));
                }
            }
        }
        if (removed.size() == 0) {
            return notFound("member");
        }
        return Resp.ok(Json.obj("member_id", removed.get(0), "member_ids", removed));
    }

    private Resp groups(Req req) {
        State.Library lib = library(req);
        if (lib == null) {
            return notFound("library");
        }
        JsonArray list = new JsonArray();
        for (State.LibGroup lg : lib.groups.values()) {
            list.add(views.libGroup(lib, lg));
        }
        return Resp.ok(Json.list(list));
    }

    private Resp addGroup(Req req) {
        State.Library lib = library(req);
        if (lib == null) {
            return notFound("library");
        }
        if (!can(lib, req.member(), "org_member") && !can(lib, req.member(), "org_admin")) {
            return forbidden();
        }
        State.Group g = st.groups.get(req.i("group_id", 0));
        if (g == null || g.ent != lib.ent) {
            return notFound("group");
        }
        State.Role r = st.roles.get(req.i("role_id", 0));
        if (r == null || r.ent != lib.ent) {
            return badParam("role_id");
        }
        if (lib.groups.containsKey(g.id)) {
            return Resp.error(40900, "The group is already in the library");
        }
        State.LibGroup lg = new State.LibGroup();
        lg.group = g.id;
        lg.role_id = r.id;
        lg.addtime = State.now();
        lib.groups.put(g.id, lg);
        return Resp.ok(views.libGroup(lib, lg));
    }

    private Resp updateGroup(Req req) {
        State.Library lib = library(req);
        if (lib == null) {
            return notFound("library");
        }
        if (!can(lib, req.member(), "org_member") && !can(lib, req.member(), "org_admin")) {
            return forbidden();
        }
        State.LibGroup lg = lib.groups.get(req.i("group_id", 0));
        if (lg == null) {
            return notFound("group");
        }
        State.Role r = st.roles.get(req.i("role_id", 0));
        if (r == null || r.ent != lib.ent) {
            return badParam("role_id");
        }
        lg.role_id = r.id;
        return Resp.ok(views.libGroup(lib, lg));
    }

    private Resp removeGroup(Req req) {
        State.Library lib = library(req);
        if (lib == null) {
            return notFound("library");
        }
        if (!can(lib, req.member(), "org_member") && !can(lib, req.member(), "org_admin")) {
            return forbidden();
        }
        State.LibGroup lg = lib.groups.remove(req.i("group_id", 0));
        if (lg == null) {
            return notFound("group");
        }
        return Resp.ok(views.libGroup(lib, lg));
    }

    // ---------------------------------------------------------------- shortcuts

    private JsonObject shortcut(State.Shortcut s) {
        return Json.obj("type", s.type, "value", s.value, "hash", s.hash, "dateline", s.dateline);
    }

    private Resp shortcuts(Req req) {
        JsonArray list = new JsonArray();
        for (State.Shortcut s : st.shortcuts) {
            if (s.member == req.member()) {
                list.add(shortcut(s));
            }
        }
        return Resp.ok(Json.list(list));
    }

    /** type 1 is a system shortcut (value 1..6); any other type names a library by mount id. */
    private Resp addShortcut(Req req) {
        int type = req.i("type", -1);
        int value = req.i("value", -1);
        if (type < 0 || value < 0) {
            return badParam(type < 0 ? "type" : "value");
        }
        String hash = "";
        if (type != 1) {
            State.Library lib = st.libraryByMount(value);
            if (lib == null || !st.reaches(lib, req.member())) {
                return notFound("library");
            }
            hash = st.tree(value).get("").hash;
        }
        for (State.Shortcut s : st.shortcuts) {
            if (s.member == req.member() && s.type == type && s.value == value) {
                return Resp.ok(shortcut(s));
            }
        }
        State.Shortcut s = new State.Shortcut();
        s.member = req.member();
        s.type = type;
        s.value = value;
        s.hash = hash;
        s.dateline = State.now();
        st.shortcuts.add(s);
        return Resp.ok(shortcut(s));
    }

    private Resp deleteShortcut(Req req) {
        int type = req.i("type", -1);
        int value = req.i("value", -1);
        for (Iterator<State.Shortcut> it = st.shortcuts.iterator(); it.hasNext(); ) {
            State.Shortcut s = it.next();
            if (s.member == req.member() && s.type == type && s.value == value) {
                it.remove();
                return Resp.ok(shortcut(s));
            }
        }
        return notFound("shortcut");
    }
}
