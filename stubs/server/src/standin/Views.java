// Part of the stand-in for the cloud servers: the JSON shapes the app reads, built from the state.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class Views {
    private final StandInServer server;
    private final State st;

    public Views(StandInServer server) {
        this.server = server;
        this.st = server.state;
    }

    public String base() {
        return server.getBaseUrl();
    }

    public String avatarUrl(int member, int ent) {
        return base() + "/img/avatar/" + member + "/" + ent + "/128";
    }

    public String logoUrl(State.Library lib) {
        return base() + "/img/logo/" + (lib.logo.isEmpty() ? "default" : lib.logo);
    }

    public String blobUrl(String filehash, String token, String filename) {
        String url = base() + "/blob/" + filehash + "?token=" + (token == null ? "" : token);
        if (filename != null) {
            try {
                url += "&filename=" + java.net.URLEncoder.encode(filename, "UTF-8");
            } catch (Exception e) {
                // UTF-8 is always there
            }
        }
        return url;
    }

    public static String letter(String name) {
        if (name == null || name.isEmpty()) {
            return "#";
        }
        char c = Character.toUpperCase(name.charAt(0));
        return Character.isLetter(c) && c < 128 ? String.valueOf(c) : "#";
    }

    public static boolean isImage(String name) {
        String n = name.toLowerCase(Locale.US);
        return n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".gif")
                || n.endsWith(".bmp") || n.endsWith(".webp");
    }

    public static String typeLabel(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    // ---------------------------------------------------------------- account

    public JsonObject accountInfo(State.Member m) {
        // Every member has six favourite categories; those never renamed keep their colour's name.
        String[] colours = {"Orange", "Yellow", "Red", "Green", "Blue", "Purple"};
        JsonObject fav = new JsonObject();
        for (int type = 1; type <= colours.length; type++) {
            String name = m.favorite_names.get(String.valueOf(type));
            fav.addProperty(String.valueOf(type), name == null ? colours[type - 1] : name);
        }
        return Json.obj("member_id", m.id, "member_email", m.email, "member_name", m.name,
                "avatar", avatarUrl(m.id, 0), "member_phone", m.phone,
                "yunku_count", st.librariesOf(m.id).size(), "product_id", m.product_id,
                "product_name", m.product_name, "favorite_names", fav,
                "property", Json.obj("edit_password", m.edit_password));
    }

    public JsonObject device(State.Device d, int currentDevice) {
        return Json.obj("device_id", d.id, "is_current_device", d.id == currentDevice ? 1 : 0,
                "os_name", d.os_name, "os_version", d.os_version, "last_activity", String.valueOf(d.last_activity),
                "allow_edit", d.allow_edit, "allow_delete", d.id == currentDevice ? 0 : d.allow_delete,
                "state", d.state, "device_name", d.device_name, "device", d.device);
    }

    // ---------------------------------------------------------------- enterprises

    public JsonObject role(State.Role r) {
        return Json.obj("id", r.id, "role_id", r.id, "name", r.name, "admin", r.admin, "org_admin", r.org_admin,
                "description", r.description, "permissions", Json.arr(r.permissions), "default_role", r.default_role,
                "member_type", r.member_type);
    }

    public JsonArray roles(int ent) {
        JsonArray list = new JsonArray();
        for (State.Role r : st.rolesOf(ent)) {
            list.add(role(r));
        }
        return list;
    }

    public JsonObject enterprise(State.Enterprise e, int member) {
        State.EntMember em = st.entMember(e.id, member);
        State.Member m = st.members.get(member);
        boolean admin = st.isEntAdmin(e.id, member);
        // The app reads a 0 among role_ids as the right to manage the whole enterprise's members and departments.
        List<Integer> roleIds = new ArrayList<Integer>(em == null ? new ArrayList<Integer>() : em.role_ids);
        if (admin || (em != null && em.enable_manage_member == 1)) {
            roleIds.add(0, 0);
        }
        JsonObject property = Json.obj("role_ids", roleIds,
                "manage_groups", em == null ? new ArrayList<Integer>() : em.manage_groups);
        return Json.obj("ent_id", e.id, "ent_name", e.name, "name", e.name, "add_dateline", e.add_dateline,
                "addtime", String.valueOf(e.add_dateline), "property", property.toString(),
                "roles", roles(e.id).toString(),
                "enable_manage_member", admin || (em != null && em.enable_manage_member == 1) ? 1 : 0,
                "enable_create_org", admin || (em != null && em.enable_create_org == 1) ? 1 : 0,
                "enable_publish_notice", admin || (em != null && em.enable_publish_notice == 1) ? 1 : 0,
                "ent_admin", admin ? 1 : 0, "ent_super_admin", e.super_admin == member ? 1 : 0,
                "member_name", m == null ? "" : m.name, "member_count", st.entMembersOf(e.id).size(),
                "state", e.state, "product_id", e.product_id, "trial", e.trial, "is_expired", e.is_expired);
    }

    public List<State.Enterprise> enterprisesOf(int member) {
        List<State.Enterprise> list = new ArrayList<>();
        for (State.Enterprise e : st.ents.values()) {
            State.EntMember em = st.entMember(e.id, member);
            if ((em != null && em.state == 1) || e.super_admin == member) {
                list.add(e);
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- libraries

    public JsonObject mount(State.Library lib, int member) {
        State.Member owner = st.members.get(lib.owner);
        State.Member me = st.members.get(member);
        Set<String> perms = st.libraryPermissions(lib, member);
        List<Integer> roleIds = st.libraryRoleIds(lib, member);
        int memberType = lib.owner == member ? 0 : 4;
        for (Integer id : roleIds) {
            State.Role r = st.roles.get(id);
            if (r != null) {
                memberType = Math.min(memberType, r.member_type);
            }
        }
        long used = st.usedSize(lib.mount_id);
        JsonObject property = Json.obj("permissions", Json.arr(perms), "hide", 0, "link_max_day", 0);
        return Json.obj("mount_id", lib.mount_id, "org_id", lib.org_id, "ent_id", lib.ent,
                "org_name", lib.name, "org_description", lib.description, "org_logo_url", logoUrl(lib),
                "member_id", member, "member_name", me == null ? "" : me.name,
                "member_email", me == null ? "" : me.email, "member_type", memberType,
                "size_org_use", used, "size_org_total", lib.capacity, "size_use", used, "size_total", lib.capacity,
                "member_count", libraryMemberIds(lib).size(), "property", property.toString(),
                "org_type", lib.type, "add_dateline", lib.dateline, "owner_member_id", lib.owner,
                "owner_member_name", owner == null ? "" : owner.name,
                "group_count", lib.groups.size(), "role_ids", Json.arr(roleIds).toString(),
                "storage_point", lib.storage_point);
    }

    /** Members reached directly or through a group. */
    public List<Integer> libraryMemberIds(State.Library lib) {
        List<Integer> ids = new ArrayList<>();
        if (lib.owner != 0) {
            ids.add(lib.owner);
        }
        for (State.LibMember lm : lib.members.values()) {
            if (!ids.contains(lm.member)) {
                ids.add(lm.member);
            }
        }
        for (State.Member m : st.members.values()) {
            if (!ids.contains(m.id) && st.reaches(lib, m.id)) {
                ids.add(m.id);
            }
        }
        return ids;
    }

    public JsonObject libMember(State.Library lib, State.LibMember lm) {
        State.Member m = st.members.get(lm.member);
        State.Role r = st.roles.get(lm.role_id);
        return Json.obj("org_id", lib.org_id, "mount_id", lib.mount_id, "ent_id", lib.ent, "member_id", lm.member,
                "member_filter", m == null ? "" : (m.name + " " + m.email).toLowerCase(Locale.US),
                "member_type", r == null ? 4 : r.member_type, "role_id", lm.role_id, "state", lm.state,
                "addtime", lm.addtime, "member_letter", letter(m == null ? "" : m.name),
                "member_name", m == null ? "" : m.name, "member_email", m == null ? "" : m.email,
                "role_ids", Json.arr(java.util.Collections.singletonList(lm.role_id)).toString());
    }

    public JsonObject libGroup(State.Library lib, State.LibGroup lg) {
        State.Group g = st.groups.get(lg.group);
        return Json.obj("org_id", lib.org_id, "mount_id", lib.mount_id, "ent_id", lib.ent, "group_id", lg.group,
                "role_id", lg.role_id, "addtime", lg.addtime, "path", g == null ? "" : st.groupPath(g),
                "name", g == null ? "" : g.name, "count", g == null ? 0 : g.members.size());
    }

    // ---------------------------------------------------------------- contacts

    public JsonObject contactMember(State.EntMember em, int groupId) {
        State.Member m = st.members.get(em.member);
        State.Enterprise e = st.ents.get(em.ent);
        boolean admin = st.isEntAdmin(em.ent, em.member);
        return Json.obj("member_id", em.member, "member_name", m == null ? "" : m.name,
                "member_phone", em.phone.isEmpty() && m != null ? m.phone : em.phone,
                "member_email", m == null ? "" : m.email, "member_letter", letter(m == null ? "" : m.name),
                "mount_id", 0, "org_id", 0, "group_id", groupId, "member_title", em.title, "state", em.state,
                "ent_id", em.ent, "ent_name", e == null ? "" : e.name, "out_id", em.out_id,
                "enable_create_org", admin ? 1 : em.enable_create_org,
                "enable_publish_notice", admin ? 1 : em.enable_publish_notice,
                "enable_manage_member", admin ? 1 : em.enable_manage_member);
    }

    public JsonObject group(State.Group g) {
        return Json.obj("id", g.id, "group_id", g.id, "code", g.code, "group_code", g.code, "ent_id", g.ent,
                "name", g.name, "parent_id", g.parent, "state", g.state, "count", g.members.size(),
                "child", st.childGroups(g.ent, g.id).size(), "path", st.groupPath(g),
                "member_ids", Json.arr(g.members));
    }

    // ---------------------------------------------------------------- files

    public JsonObject file(State.Node n, int member, String token, boolean withUrls) {
        String name = n.fullpath.isEmpty() ? "" : State.nameOf(n.fullpath);
        State.Member last = st.members.get(n.last_member);
        State.Member creator = st.members.get(n.create_member);
        State.Member locker = st.members.get(n.lock_member);
        List<Integer> favs = new ArrayList<>();
        for (State.Favorite f : st.favorites) {
            if (f.member == member && f.mount == n.mount && f.fullpath.equals(n.fullpath) && !favs.contains(f.type)) {
                favs.add(f.type);
            }
        }
        // An entry's property spells its keys as the app's file rows keep them: "permisson" and collection_type.
        JsonObject property = Json.obj("permisson", Json.arr(st.permissions(n.mount, n.fullpath, member)), "collection_type", "");
        // Folders carry a trailing "/", as the app keeps them in its database. A lock reads 2 for the
        // caller's own lock and 1 for someone else's.
        String fullpath = n.dir == 1 && !n.fullpath.isEmpty() ? n.fullpath + "/" : n.fullpath;
        JsonObject o = Json.obj("mount_id", n.mount, "fullpath", fullpath, "filename", name, "dir", n.dir,
                "filehash", n.filehash, "filesize", n.filesize, "hash", n.hash, "hid", n.hid, "version", n.version,
                "last_dateline", n.last_dateline, "last_member_id", n.last_member,
                "last_member_name", last == null ? "" : last.name,
                "create_dateline", n.create_dateline, "create_member_id", n.create_member,
                "create_member_name", creator == null ? "" : creator.name,
                "lock", n.lock == 0 ? 0 : n.lock_member == member ? 2 : 1, "lock_member_id", n.lock_member, "lock_member_name", locker == null ? "" : locker.name,
                "property", property, "favorites", Json.arr(favs));
        if (n.dir == 0 && isImage(name)) {
            o.addProperty("thumbnail", base() + "/img/thumb/" + n.hash + "/" + n.filehash + "/" + typeLabel(name) + "/" + n.mount);
            o.addProperty("preview", base() + "/img/preview/" + n.filehash);
        } else {
            o.addProperty("thumbnail", "");
            o.addProperty("preview", "");
        }
        if (withUrls && n.dir == 0) {
            JsonArray uris = new JsonArray();
            uris.add(blobUrl(n.filehash, token, name));
            o.add("uris", uris);
            o.addProperty("file_url", blobUrl(n.filehash, token, name));
        } else {
            o.addProperty("file_url", "");
        }
        return o;
    }

    public JsonObject version(State.Node n, State.Version v) {
        State.Member m = st.members.get(v.member);
        String act = v.act.equals("create") ? "Created" : v.act.equals("revert") ? "Reverted" : "Edited";
        return Json.obj("dateline", v.dateline, "act_name", act, "act", v.act, "member_name", m == null ? "" : m.name,
                "fullpath", n.dir == 1 ? n.fullpath + "/" : n.fullpath, "filehash", v.filehash, "filesize", v.filesize, "mount_id", n.mount,
                "hid", v.hid, "member_id", v.member, "version", v.version, "hash", n.hash, "dir", n.dir);
    }
}
