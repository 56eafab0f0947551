// Part of the stand-in for the cloud servers: the account, its enterprises, settings, servers, devices and the update check.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class AccountApi extends Api {

    public AccountApi(StandInServer server) {
        super(server);
    }

    @Override
    public void register() {
        int token = StandInServer.AUTH_TOKEN;
        server.addRoute("/1/account/info", token, this::info);
        server.addRoute("/1/account/mount", token, this::mount);
        server.addRoute("/1/account/ent", token, this::ent);
        server.addRoute("/1/account/ent_info", token, this::entInfo);
        server.addRoute("/1/account/roles", token, this::roles);
        server.addRoute("/1/account/setting", token, this::setting);
        server.addRoute("/1/account/servers", token, this::servers);
        server.addRoute("/1/account/set_info", token, this::setInfo);
        server.addRoute("/1/account/changepassword", token, this::changePassword);
        server.addRoute("/1/account/logout", token, this::logout);
        server.addRoute("/1/account/device_list", token, this::deviceList);
        server.addRoute("/1/member/active_device", token, this::activeDevices);
        server.addRoute("/1/account/activate_refresh", token, this::activateRefresh);
        server.addRoute("/1/account/toggle_device", token, this::toggleDevice);
        server.addRoute("/1/account/del_device", token, this::deleteDevice);
        server.addRoute("/1/account/disable_new_device", token, this::disableNewDevice);
        server.addRoute("/1/account/regist", StandInServer.AUTH_SIGN, this::regist);
        server.addRoute("/1/account/findpassword", StandInServer.AUTH_SIGN, this::findPassword);
        server.addRoute("/1/config/source", StandInServer.AUTH_SIGN, this::configSource);
        server.addRoute("/update/app", StandInServer.AUTH_NONE, this::update);
    }

    private Resp info(Req req) {
        return Resp.ok(views.accountInfo(st.members.get(req.member())));
    }

    private Resp mount(Req req) {
        JsonArray list = new JsonArray();
        for (State.Library lib : st.librariesOf(req.member())) {
            list.add(views.mount(lib, req.member()));
        }
        return Resp.ok(Json.list(list));
    }

    private Resp ent(Req req) {
        JsonArray list = new JsonArray();
        for (State.Enterprise e : views.enterprisesOf(req.member())) {
            list.add(views.enterprise(e, req.member()));
        }
        return Resp.ok(Json.list(list));
    }

    private Resp entInfo(Req req) {
        State.Enterprise e = st.ents.get(req.i("ent_id", 0));
        if (e == null || !views.enterprisesOf(req.member()).contains(e)) {
            return notFound("enterprise");
        }
        int orgCount = 0;
        long used = 0;
        // Per role id: the files its members created in the enterprise's libraries, and their bytes.
        List<State.Role> roles = st.rolesOf(e.id);
        int[] counts = new int[roles.size()];
        long[] sizes = new long[roles.size()];
        for (State.Library lib : st.libraries.values()) {
            if (lib.ent == e.id && lib.dialog.isEmpty()) {
                orgCount++;
                used += st.usedSize(lib.mount_id);
                for (State.Node n : st.tree(lib.mount_id).values()) {
                    State.EntMember creator = st.entMember(e.id, n.create_member);
                    if (n.dir != 0 || creator == null) {
                        continue;
                    }
                    for (int i = 0; i < roles.size(); i++) {
                        if (creator.role_ids.contains(roles.get(i).id)) {
                            counts[i]++;
                            sizes[i] += n.filesize;
                        }
                    }
                }
            }
        }
        JsonObject creates = new JsonObject();
        for (int i = 0; i < roles.size(); i++) {
            creates.add(String.valueOf(roles.get(i).id), Json.obj("name", roles.get(i).name, "count", counts[i],
                    "size", sizes[i]));
        }
        return Resp.ok(Json.obj("ent_id", e.id, "name", e.name, "member_count", st.entMembersOf(e.id).size(),
                "org_count", orgCount, "used_space", used, "total_space", e.space,
                "member_creates", creates, "trial", e.trial, "is_expired", e.is_expired));
    }

    private Resp roles(Req req) {
        State.Enterprise e = st.ents.get(req.i("ent_id", 0));
        if (e == null || !views.enterprisesOf(req.member()).contains(e)) {
            return notFound("enterprise");
        }
        return Resp.ok(Json.list(views.roles(e.id)));
    }

    private Resp setting(Req req) {
        JsonArray list = new JsonArray();
        for (State.Setting s : st.settings) {
            list.add(Json.obj("setting", s.setting, "property", s.property));
        }
        return Resp.ok(Json.list(list));
    }

    /** type m-dialog names the chat server; any other type the upload host (this server). */
    private Resp servers(Req req) {
        if ("m-dialog".equals(req.p("type"))) {
            return Resp.ok(server.getDialogServers());
        }
        JsonArray list = new JsonArray();
        list.add(Json.obj("hostname", "127.0.0.1", "hostname-in", "127.0.0.1", "port", String.valueOf(server.getPort()),
                "path", "upload", "https", "0", "sign", ""));
        return Resp.ok(list);
    }

    private Resp setInfo(Req req) {
        State.Member m = st.members.get(req.member());
        byte[] avatar = req.files.get("file");
        if (avatar != null) {
            if (avatar.length == 0) {
                return badParam("file");
            }
            m.avatar = st.putBlob(avatar);
        }
        if (req.p("member_name") != null) {
            String name = req.p("member_name").trim();
            if (name.isEmpty()) {
                return badParam("member_name");
            }
            m.name = name;
        }
        if (req.p("mobile") != null) {
            m.phone = req.p("mobile").trim();
        }
        return Resp.ok(views.accountInfo(m));
    }

    private Resp changePassword(Req req) {
        State.Member m = st.members.get(req.member());
        if (!st.passwordMatches(m, req.p("old_password"))) {
            return Resp.error(40001, "The current password is wrong");
        }
        String next = req.p("new_password", "");
        if (next.isEmpty()) {
            return badParam("new_password");
        }
        // Kept as sign-in sends it: MD5 of the password typed.
        m.password = State.md5(next);
        // The account no longer has to change its password at sign-in.
        m.edit_password = 0;
        // Other sessions end; this one and the one named by refresh_token stay.
        String keep = req.p("refresh_token", "");
        for (State.Token t : st.tokens.values()) {
            if (t.member == m.id && t != req.token && !t.refresh.equals(keep)) {
                t.revoked = true;
            }
        }
        return Resp.ok();
    }

    private Resp logout(Req req) {
        req.token.revoked = true;
        String deviceId = req.p("device_id");
        if (deviceId != null) {
            State.Device d = st.devices.get(req.i("device_id", 0));
            if (d != null && d.member == req.member()) {
                st.devices.remove(d.id);
                revokeDevice(d.id);
            }
        }
        return Resp.ok();
    }

    private void revokeDevice(int deviceId) {
        for (State.Token t : st.tokens.values()) {
            if (t.device == deviceId) {
                t.revoked = true;
            }
        }
    }

    private List<State.Device> devicesOf(int member, boolean activeOnly) {
        List<State.Device> list = new ArrayList<>();
        for (State.Device d : st.devices.values()) {
            if (d.member == member && (!activeOnly || d.state == 1)) {
                list.add(d);
            }
        }
        return list;
    }

    private Resp deviceList(Req req) {
        JsonArray list = new JsonArray();
        for (State.Device d : devicesOf(req.member(), false)) {
            list.add(views.device(d, req.token.device));
        }
        State.Member m = st.members.get(req.member());
        return Resp.ok(Json.obj("devices", list, "disable_new_device", m.disable_new_device));
    }

    private Resp activeDevices(Req req) {
        JsonArray list = new JsonArray();
        for (State.Device d : devicesOf(req.member(), true)) {
            list.add(views.device(d, req.token.device));
        }
        return Resp.ok(Json.list(list));
    }

    /** Keeps the session alive: the token and its refresh token count from now again. */
    private Resp activateRefresh(Req req) {
        String refresh = req.p("refresh_token");
        if (refresh != null && !refresh.equals(req.token.refresh)) {
            return Resp.error(40000, "The refresh token does not belong to this token");
        }
        req.token.dateline = State.now();
        return Resp.ok(Json.obj("dateline", req.token.dateline, "expires_in", req.token.expires_in));
    }

    private State.Device ownDevice(Req req) {
        State.Device d = st.devices.get(req.i("device_id", 0));
        return d != null && d.member == req.member() ? d : null;
    }

    private Resp toggleDevice(Req req) {
        State.Device d = ownDevice(req);
        if (d == null) {
            return notFound("device");
        }
        if (d.id == req.token.device || d.allow_edit != 1) {
            return forbidden();
        }
        d.state = req.i("state", d.state) == 1 ? 1 : 0;
        if (d.state != 1) {
            revokeDevice(d.id);
        }
        return Resp.ok();
    }

    private Resp deleteDevice(Req req) {
        State.Device d = ownDevice(req);
        if (d == null) {
            return notFound("device");
        }
        if (d.id == req.token.device || d.allow_delete != 1) {
            return forbidden();
        }
        st.devices.remove(d.id);
        revokeDevice(d.id);
        return Resp.ok();
    }

    private Resp disableNewDevice(Req req) {
        State.Member m = st.members.get(req.member());
        m.disable_new_device = req.i("state", 0) == 1 ? 1 : 0;
        return Resp.ok(Json.obj("disable_new_device", m.disable_new_device));
    }

    private Resp regist(Req req) {
        String email = req.p("email", "").trim();
        String name = req.p("name", "").trim();
        String password = req.p("password", "");
        if (email.isEmpty() || !email.contains("@")) {
            return badParam("email");
        }
        if (name.isEmpty()) {
            return badParam("name");
        }
        if (password.isEmpty()) {
            return badParam("password");
        }
        if (st.memberByEmail(email) != null) {
            return Resp.error(40901, "This email is already registered");
        }
        State.Member m = new State.Member();
        m.id = st.nextId("member");
        m.name = name;
        m.email = email;
        m.password = password.toLowerCase();
        m.dateline = State.now();
        st.members.put(m.id, m);
        return Resp.ok(Json.obj("member_id", m.id));
    }

    private Resp findPassword(Req req) {
        if (st.memberByEmail(req.p("email", "").trim()) == null) {
            return Resp.error(40401, "No account with this email");
        }
        return Resp.ok();
    }

    private Resp configSource(Req req) {
        JsonObject o = st.config_source.isEmpty() ? new JsonObject() : Json.parse(st.config_source).getAsJsonObject();
        if (!o.has("source")) {
            o.addProperty("source", req.p("source", ""));
        }
        if (!o.has("client_setting")) {
            o.add("client_setting", Json.obj("use_custom_login_url", 0, "custom_login_url", "",
                    "login_with_slash", "", "force_http", 1));
        }
        if (!o.has("link_access_control")) {
            JsonArray access = new JsonArray();
            access.add("all");
            access.add("lib");
            access.add("password");
            o.add("link_access_control", access);
        }
        return Resp.ok(o);
    }

    /** 200 with the stored release when it is newer than v, else 304. */
    private Resp update(Req req) {
        State.UpdateRecord u = st.update;
        if (u == null || compareVersions(u.version, req.p("v", "")) <= 0) {
            return new Resp(304, null, null);
        }
        return Resp.ok(Json.obj("version", u.version, "url", server.getBaseUrl() + "/apk/" + u.filename,
                "filename", u.filename, "filehash", u.filehash, "filesize", u.filesize, "memo", u.memo));
    }

    static int compareVersions(String a, String b) {
        String[] pa = a.split("[^0-9]+");
        String[] pb = b.split("[^0-9]+");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long x = i < pa.length && !pa[i].isEmpty() ? Long.parseLong(pa[i]) : 0;
            long y = i < pb.length && !pb[i].isEmpty() ? Long.parseLong(pb[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }
}
