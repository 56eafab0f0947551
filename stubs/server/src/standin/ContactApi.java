// Part of the stand-in for the cloud servers: enterprise contacts (members, departments, super admin).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ContactApi extends Api {

    public ContactApi(StandInServer server) {
        super(server);
    }

    @Override
    public void register() {
        int token = StandInServer.AUTH_TOKEN;
        server.addRoute("/1/contact/group_member_list", token, this::groupMembers);
        server.addRoute("/1/contact/group_list", token, this::groupList);
        server.addRoute("/1/contact/member_groups", token, this::memberGroups);
        server.addRoute("/1/contact/ent_member_list", token, this::entMembers);
        server.addRoute("/1/contact/search_group", token, this::searchGroups);
        server.addRoute("/1/contact/top_member_list", token, this::topMembers);
        server.addRoute("/1/contact/member_info", token, this::memberInfo);
        server.addRoute("/1/contact/update_member", token, this::updateMember);
        server.addRoute("/1/contact/add_group_member", token, req -> groupMembership(req, true));
        server.addRoute("/1/contact/remove_group_member", token, req -> groupMembership(req, false));
        server.addRoute("/1/contact/transfer_super_admin", token, this::transferSuperAdmin);
        server.addRoute("/1/contact/add_group", token, this::addGroup);
        server.addRoute("/1/contact/update_group", token, this::updateGroup);
        server.addRoute("/1/contact/del_group", token, this::deleteGroup);
        server.addRoute("/1/contact/add_member", token, this::addMember);
        server.addRoute("/1/contact/check_exist_member", token, this::checkExistMember);
        server.addRoute("/1/contact/remove_member", token, this::removeMember);
    }

    /** The enterprise named by ent_id when the caller belongs to it, or null. */
    private State.Enterprise ent(Req req) {
        State.Enterprise e = st.ents.get(req.i("ent_id", 0));
        if (e == null) {
            return null;
        }
        State.EntMember em = st.entMember(e.id, req.member());
        return (em != null && em.state == 1) || e.super_admin == req.member() ? e : null;
    }

    private boolean canManage(State.Enterprise e, int member) {
        State.EntMember em = st.entMember(e.id, member);
        return st.isEntAdmin(e.id, member) || (em != null && em.enable_manage_member == 1);
    }

    private static String keyword(Req req) {
        String k = req.p("keyword", "");
        return "null".equals(k) ? "" : k.trim().toLowerCase(Locale.ROOT);
    }

    private boolean matches(State.EntMember em, String keyword) {
        if (keyword.isEmpty()) {
            return true;
        }
        State.Member m = st.members.get(em.member);
        String text = m == null ? "" : (m.name + " " + m.email + " " + m.phone + " " + em.phone).toLowerCase(Locale.ROOT);
        return text.contains(keyword) || Views.letter(m == null ? "" : m.name).toLowerCase(Locale.ROOT).equals(keyword);
    }

    private Resp page(Req req, List<JsonObject> items) {
        int start = Math.max(0, req.i("start", 0));
        int size = req.i("size", -1);
        JsonArray list = new JsonArray();
        for (int i = start; i < items.size() && (size <= 0 || list.size() < size); i++) {
            list.add(items.get(i));
        }
        return Resp.ok(Json.obj("count", items.size(), "list", list));
    }

    private Set<Integer> withChildren(State.Group g) {
        Set<Integer> ids = new LinkedHashSet<>();
        List<State.Group> todo = new ArrayList<>();
        todo.add(g);
        while (!todo.isEmpty()) {
            State.Group cur = todo.remove(0);
            if (ids.add(cur.id)) {
                todo.addAll(st.childGroups(cur.ent, cur.id));
            }
        }
        return ids;
    }

    private Resp groupMembers(Req req) {
        State.Enterprise e = ent(req);
        if (e == null) {
            return forbidden();
        }
        int groupId = req.i("group_id", 0);
        String keyword = keyword(req);
        List<JsonObject> items = new ArrayList<>();
        if (groupId == 0) {
            for (State.EntMember em : st.entMembersOf(e.id)) {
                if (matches(em, keyword)) {
                    items.add(views.contactMember(em, 0));
                }
            }
        } else {
            State.Group g = st.groups.get(groupId);
            if (g == null || g.ent != e.id) {
                return notFound("group");
            }
            Set<Integer> groupIds = req.i("show_child", 0) == 1 ? withChildren(g) : java.util.Collections.singleton(g.id);
            Set<Integer> seen = new LinkedHashSet<>();
            for (Integer id : groupIds) {
                for (Integer member : st.groups.get(id).members) {
                    State.EntMember em = st.entMember(e.id, member);
                    if (em != null && seen.add(member) && matches(em, keyword)) {
                        items.add(views.contactMember(em, id));
                    }
                }
            }
        }
        if (req.i("order", 0) == 1) {
            items.sort((a, b) -> a.get("member_name").getAsString().compareToIgnoreCase(b.get("member_name").getAsString()));
        }
        return page(req, items);
    }

    private Resp groupList(Req req) {
        State.Enterprise e = ent(req);
        if (e == null) {
            return forbidden();
        }
        JsonArray list = new JsonArray();
        for (State.Group g : st.childGroups(e.id, req.i("group_id", 0))) {
            list.add(views.group(g));
        }
        return Resp.ok(Json.list(list));
    }

    private Resp memberGroups(Req req) {
        State.Enterprise e = ent(req);
        if (e == null) {
            return forbidden();
        }
        JsonArray list = new JsonArray();
        for (State.Group g : st.groupsOfMember(e.id, req.i("_member_id", 0))) {
            list.add(views.group(g));
        }
        return Resp.ok(Json.list(list));
    }

    private Resp entMembers(Req req) {
        State.Enterprise e = ent(req);
        if (e == null) {
            return forbidden();
        }
        List<Integer> ids = idList(req.p("_member_ids"));
        String keyword = keyword(req);
        List<JsonObject> items = new ArrayList<>();
        for (State.EntMember em : st.entMembersOf(e.id)) {
            if ((ids.isEmpty() || ids.contains(em.member)) && matches(em, keyword)) {
                List<State.Group> groups = st.groupsOfMember(e.id, em.member);
                items.add(views.contactMember(em, groups.isEmpty() ? 0 : groups.get(0).id));
            }
        }
        return page(req, items);
    }

    private Resp searchGroups(Req req) {
        State.Enterprise e = ent(req);
        if (e == null) {
            return forbidden();
        }
        String keyword = keyword(req);
        JsonArray list = new JsonArray();
        for (State.Group g : st.groups.values()) {
            if (g.ent == e.id && g.name.toLowerCase(Locale.ROOT).contains(keyword)) {
                list.add(views.group(g));
            }
        }
        return Resp.ok(Json.list(list));
    }

    /** The people the caller shares an enterprise with; show_detail adds the department. */
    private Resp topMembers(Req req) {
        JsonArray list = new JsonArray();
        Set<Integer> seen = new LinkedHashSet<>();
        seen.add(req.member());
        for (State.Enterprise e : views.enterprisesOf(req.member())) {
            for (State.EntMember em : st.entMembersOf(e.id)) {
                if (em.state == 1 && seen.add(em.member)) {
                    List<State.Group> groups = st.groupsOfMember(e.id, em.member);
                    JsonObject o = views.contactMember(em, groups.isEmpty() ? 0 : groups.get(0).id);
                    if (req.i("show_detail", 0) == 1) {
                        o.addProperty("group_name", groups.isEmpty() ? "" : groups.get(0).name);
                    }
                    list.add(o);
                }
            }
        }
        return Resp.ok(Json.list(list));
    }

    private Resp memberInfo(Req req) {
        State.Enterprise e = ent(req);
        if (e == null) {
            return forbidden();
        }
        State.EntMember em = st.entMember(e.id, req.i("_member_id", 0));
        if (em == null) {
            return notFound("member");
        }
        List<State.Group> groups = st.groupsOfMember(e.id, em.member);
        JsonObject o = views.contactMember(em, groups.isEmpty() ? 0 : groups.get(0).id);
        State.Member m = st.members.get(em.member);
        o.addProperty("is_member", 1);
        o.addProperty("is_exist", 1);
        o.addProperty("email", m == null ? "" : m.email);
        o.addProperty("phone", m == null ? "" : m.phone);
        JsonArray groupIds = new JsonArray();
        for (State.Group g : groups) {
            groupIds.add(g.id);
        }
        o.add("group_ids", groupIds);
        return Resp.ok(o);
    }

    private Resp updateMember(Req req) {
        State.Enterprise e = ent(req);
        if (e == null) {
            return forbidden();
        }
        if (!canManage(e, req.member())) {
            return forbidden();
        }
        List<Integer> ids = idList(req.p("_member_ids"));
        if (ids.isEmpty()) {
            return badParam("_member_ids");
        }
        for (int id : ids) {
            State.EntMember em = st.entMember(e.id, id);
            if (em == null) {
                return notFound("member");
            }
            if (req.p("state") != null) {
                if (id == e.super_admin) {
                    return forbidden();
                }
                em.state = req.i("state", em.state);
            }
            if (req.p("enable_publish_notice") != null) {
                em.enable_publish_notice = req.i("enable_publish_notice", 0) == 1 ? 1 : 0;
            }
            if (req.p("enable_create_org") != null) {
                em.enable_create_org = req.i("enable_create_org", 0) == 1 ? 1 : 0;
            }
            if (req.p("member_phone") != null) {
                em.phone = req.p("member_phone");
            }
            if (req.p("group_ids") != null) {
                List<Integer> groupIds = idList(req.p("group_ids"));
                for (State.Group g : st.groups.values()) {
                    if (g.ent == e.id) {
                        g.members.remove(Integer.valueOf(id));
                        if (groupIds.contains(g.id)) {
                            g.members.add(id);
                        }
                    }
                }
            }
        }
        List<String> fields = new ArrayList<>();
        for (String field : new String[]{"state", "group_ids"}) {
            if (req.p(field) != null) {
                fields.add(field);
            }
        }
        for (int id : ids) {
            if (!fields.isEmpty()) {
                st.pushEvent(id, "modify_ent_member", Json.obj("ent_id", e.id, "member_id", id,
                        "state", st.entMember(e.id, id).state, "update_fields", Json.arr(fields)));
            }
        }
        return Resp.ok();
    }

    private Resp groupMembership(Req req, boolean add) {
        State.Enterprise e = ent(req);
        if (e == null) {
            return forbidden();
        }
        if (!canManage(e, req.member())) {
            return forbidden();
        }
        State.Group g = st.groups.get(req.i("group_id", 0));
        if (g == null || g.ent != e.id) {
            return notFound("group");
        }
        List<Integer> ids = idList(req.p("_member_ids"));
        if (ids.isEmpty()) {
            return badParam("_member_ids");
        }
        for (int id : ids) {
            if (st.entMember(e.id, id) == null) {
                return notFound("member");
            }
        }
        for (int id : ids) {
            g.members.remove(Integer.valueOf(id));
            if (add) {
                g.members.add(id);
            }
        }
        return Resp.ok(views.group(g));
    }

    private Resp transferSuperAdmin(Req req) {
        State.Enterprise e = ent(req);
        if (e == null) {
            return forbidden();
        }
        if (e.super_admin != req.member()) {
            return forbidden();
        }
        int to = req.i("_member_id", 0);
        State.EntMember em = st.entMember(e.id, to);
        if (em == null || em.state != 1) {
            return notFound("member");
        }
        if (!e.admins.contains(e.super_admin)) {
            e.admins.add(e.super_admin);
        }
        e.super_admin = to;
        return Resp.ok();
    }

    private Resp addGroup(Req req) {
        State.Enterprise e = ent(req);
        if (e == null) {
            return forbidden();
        }
        if (!canManage(e, req.member())) {
            return forbidden();
        }
        int parent = req.i("group_id", 0);
        if (parent != 0 && (st.groups.get(parent) == null || st.groups.get(parent).ent != e.id)) {
            return notFound("group");
        }
        String name = req.p("name", "").trim();
        if (name.isEmpty()) {
            return badParam("name");
        }
        for (State.Group g : st.childGroups(e.id, parent)) {
            if (g.name.equals(name)) {
                return Resp.error(40900, "A department with this name already exists");
            }
        }
        State.Group g = new State.Group();
        g.id = st.nextId("group");
        g.ent = e.id;
        g.parent = parent;
        g.name = name;
        g.code = String.valueOf(g.id);
        st.groups.put(g.id, g);
        return Resp.ok(views.group(g));
    }

    private Resp updateGroup(Req req) {
        State.Enterprise e = ent(req);
        if (e == null) {
            return forbidden();
        }
        if (!canManage(e, req.member())) {
            return forbidden();
        }
        State.Group g = st.groups.get(req.i("group_id", 0));
        if (g == null || g.ent != e.id) {
            return notFound("group");
        }
        String name = req.p("name", "").trim();
        if (name.isEmpty()) {
            return badParam("name");
        }
        for (State.Group other : st.childGroups(e.id, g.parent)) {
            if (other != g && other.name.equals(name)) {
                return Resp.error(40900, "A department with this name already exists");
            }
        }
        g.name = name;
        return Resp.ok(views.group(g));
    }

    private Resp deleteGroup(Req req) {
        State.Enterprise e = ent(req);
        if (e == null) {
            return forbidden();
        }
        if (!canManage(e, req.member())) {
            return forbidden();
        }
        State.Group g = st.groups.get(req.i("group_id", 0));
        if (g == null || g.ent != e.id) {
            return notFound("group");
        }
        if (!st.childGroups(e.id, g.id).isEmpty()) {
            return Resp.error(40000, "The department still has sub-departments");
        }
        JsonObject o = views.group(g);
        st.groups.remove(g.id);
        for (State.Library lib : st.libraries.values()) {
            lib.groups.remove(g.id);
        }
        st.acls.removeIf(a -> a.group && a.id == g.id);
        return Resp.ok(o);
    }

    private Resp addMember(Req req) {
        State.Enterprise e = ent(req);
        if (e == null) {
            return forbidden();
        }
        if (!canManage(e, req.member())) {
            return forbidden();
        }
        String email = req.p("member_email", "").trim();
        String name = req.p("member_name", "").trim();
        if (name.isEmpty()) {
            return badParam("member_name");
        }
        State.Member m = email.isEmpty() ? null : st.memberByEmail(email);
        if (m == null) {
            if (email.isEmpty() || !email.contains("@")) {
                return badParam("member_email");
            }
            m = new State.Member();
            m.id = st.nextId("member");
            m.name = name;
            m.email = email;
            m.phone = req.p("member_phone", "");
            m.password = req.p("member_password", "").toLowerCase(Locale.US);
            m.dateline = State.now();
            st.members.put(m.id, m);
        } else if (st.entMember(e.id, m.id) != null) {
            return Resp.error(40900, "Already a member of the enterprise");
        }
        State.EntMember em = new State.EntMember();
        em.ent = e.id;
        em.member = m.id;
        em.phone = req.p("member_phone", "");
        em.enable_publish_notice = req.i("enable_publish_notice", 0) == 1 ? 1 : 0;
        em.enable_create_org = req.i("enable_create_org", 0) == 1 ? 1 : 0;
        em.addtime = State.now();
        st.entMembers.add(em);
        int firstGroup = 0;
        for (int groupId : idList(req.p("group_id"))) {
            State.Group g = st.groups.get(groupId);
            if (g != null && g.ent == e.id && !g.members.contains(m.id)) {
                g.members.add(m.id);
                if (firstGroup == 0) {
                    firstGroup = g.id;
                }
            }
        }
        return Resp.ok(views.contactMember(em, firstGroup));
    }

    private Resp checkExistMember(Req req) {
        State.Enterprise e = ent(req);
        if (e == null) {
            return forbidden();
        }
        String email = req.p("member_email", "").trim();
        State.Member m = st.memberByEmail(email);
        if (m == null) {
            m = st.memberByLogin(email);
        }
        JsonObject o;
        if (m == null) {
            o = Json.obj("is_exist", 0, "is_member", 0, "member_email", email, "email", email);
        } else {
            State.EntMember em = st.entMember(e.id, m.id);
            o = Json.obj("is_exist", 1, "is_member", em == null ? 0 : 1, "member_id", m.id, "member_name", m.name,
                    "member_email", m.email, "member_phone", m.phone, "email", m.email, "phone", m.phone,
                    "member_letter", Views.letter(m.name), "ent_id", e.id);
        }
        return Resp.ok(o);
    }

    /** Takes members out of the enterprise; what they owned there goes to _to_member_id. */
    private Resp removeMember(Req req) {
        State.Enterprise e = ent(req);
        if (e == null) {
            return forbidden();
        }
        if (!canManage(e, req.member())) {
            return forbidden();
        }
        List<Integer> ids = idList(req.p("_member_ids"));
        if (ids.isEmpty()) {
            return badParam("_member_ids");
        }
        int to = req.i("_to_member_id", 0);
        if (to != 0 && (st.entMember(e.id, to) == null || ids.contains(to))) {
            return badParam("_to_member_id");
        }
        for (int id : ids) {
            if (id == e.super_admin) {
                return Resp.error(40300, "The super administrator cannot be removed");
            }
            if (st.entMember(e.id, id) == null) {
                return notFound("member");
            }
        }
        for (int id : ids) {
            st.entMembers.removeIf(em -> em.ent == e.id && em.member == id);
            e.admins.remove(Integer.valueOf(id));
            for (State.Group g : st.groups.values()) {
                if (g.ent == e.id) {
                    g.members.remove(Integer.valueOf(id));
                }
            }
            for (State.Library lib : st.libraries.values()) {
                if (lib.ent != e.id) {
                    continue;
                }
                State.LibMember lm = lib.members.remove(id);
                if (lib.owner == id) {
                    lib.owner = to;
                    if (to != 0 && lm != null && !lib.members.containsKey(to)) {
                        lm.member = to;
                        lib.members.put(to, lm);
                    }
                }
                final int mount = lib.mount_id;
                st.favorites.removeIf(f -> f.member == id && f.mount == mount);
                st.acls.removeIf(a -> !a.group && a.id == id && a.mount == mount);
            }
            st.pushEvent(id, "quit_ent", Json.obj("ent_id", e.id, "ent_name", e.name));
        }
        return Resp.ok();
    }
}
