// Part of the stand-in for the cloud servers: sign-in and tokens (/oauth2/token2).
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class AuthApi extends Api {

    public AuthApi(StandInServer server) {
        super(server);
    }

    @Override
    public void register() {
        server.addRoute("/oauth2/token2", StandInServer.AUTH_SIGN, this::token);
    }

    private Resp token(Req req) {
        String clientId = req.p("client_id");
        if (!st.client_ids.isEmpty() && !st.client_ids.contains(clientId)) {
            return Resp.oauthError(401, "invalid_client", "unknown client");
        }
        String grant = req.p("grant_type", "");
        if (st.update != null && !st.update.min_version.isEmpty()
                && AccountApi.compareVersions(clientVersion(req.p("info", "")), st.update.min_version) < 0) {
            return Resp.oauthError(400, "deprecated_client", "This version of the app is no longer supported");
        }
        State.Member member;
        String deviceText = req.p("device", "");
        switch (grant) {
            case "password":
                member = st.memberByLogin(req.p("username"));
                if (member == null || !st.passwordMatches(member, req.p("password"))) {
                    return Resp.oauthError(400, "invalid_grant", "Wrong account or password");
                }
                if (member.second_verify == 1) {
                    // The verification page answers with gLoginByKey and this id as its key.
                    State.OneTimeKey k = new State.OneTimeKey();
                    k.key = State.randomHex(16);
                    k.member = member.id;
                    st.gkkeys.put(k.key, k);
                    return Resp.oauthError(400, "second_verify", k.key);
                }
                break;
            case "refresh_token": {
                State.Token old = st.tokenByRefresh(req.p("refresh_token", ""));
                if (old == null) {
                    // Two requests that met the expired token at once both refresh with the same
                    // refresh token: the later one gets the token the first one was given.
                    State.Token next = replacement(req.p("refresh_token", ""));
                    if (next != null) {
                        return tokenAnswer(next);
                    }
                }
                if (old == null || !st.members.containsKey(old.member)) {
                    return Resp.oauthError(400, "invalid_grant", "The refresh token is not valid");
                }
                State.Device d = st.devices.get(old.device);
                if (d != null && d.state != 1) {
                    return Resp.oauthError(401, "access_denied", "This device has been disabled");
                }
                old.revoked = true;
                State.Token t = st.issueToken(old.member, old.device);
                old.next = t.access;
                if (d != null) {
                    d.last_activity = State.now();
                    if (req.p("info") != null) {
                        d.info = req.p("info");
                    }
                }
                return tokenAnswer(t);
            }
            case "gkkey": {
                State.OneTimeKey k = st.gkkeys.get(req.p("gkkey", ""));
                if (k == null || k.used || !st.members.containsKey(k.member)) {
                    return Resp.oauthError(400, "invalid_grant", "The key is not valid");
                }
                k.used = true;
                member = st.members.get(k.member);
                break;
            }
            case "exchange_token": {
                String key = req.p("exchange_token");
                if (key != null) {
                    State.OneTimeKey k = st.exchangeTokens.get(key);
                    if (k == null || k.used || !st.members.containsKey(k.member)) {
                        return Resp.oauthError(400, "invalid_grant", "The exchange token is not valid");
                    }
                    k.used = true;
                    member = st.members.get(k.member);
                } else {
                    member = st.memberByLogin(req.p("username"));
                    if (member == null || !st.passwordMatches(member, req.p("password"))) {
                        return Resp.oauthError(400, "invalid_grant", "Wrong account or password");
                    }
                }
                break;
            }
            default:
                return Resp.oauthError(400, "unsupported_grant_type", "Unknown grant_type: " + grant);
        }
        State.Device device = findDevice(member.id, deviceText);
        if (device == null) {
            if (member.disable_new_device == 1 && st.activeDeviceCount(member.id) > 0) {
                return Resp.oauthError(401, "access_denied", "Signing in on new devices is turned off for this account");
            }
            device = new State.Device();
            device.id = st.nextId("device");
            device.member = member.id;
            device.device = deviceText;
            describeDevice(device, deviceText, req.p("info", ""));
            st.devices.put(device.id, device);
        } else if (device.state != 1) {
            return Resp.oauthError(401, "access_denied", "This device has been disabled");
        }
        device.last_activity = State.now();
        if (req.p("info") != null) {
            device.info = req.p("info");
        }
        return tokenAnswer(st.issueToken(member.id, device.id));
    }

    /** The live token that replaced the token with this refresh token, or null. */
    private State.Token replacement(String refresh) {
        for (State.Token t : st.tokens.values()) {
            if (t.revoked && t.next != null && t.refresh.equals(refresh)) {
                State.Token next = st.tokens.get(t.next);
                return next == null || next.revoked ? null : next;
            }
        }
        return null;
    }

    /** The "version=..." part of the info the app sends. */
    private static String clientVersion(String info) {
        for (String part : info.split(";")) {
            if (part.startsWith("version=")) {
                return part.substring(8).trim();
            }
        }
        return "";
    }

    private Resp tokenAnswer(State.Token t) {
        return Resp.ok(Json.obj("access_token", t.access, "expires_in", t.expires_in, "refresh_token", t.refresh,
                "dateline", t.dateline, "device_count", st.activeDeviceCount(t.member)));
    }

    private State.Device findDevice(int member, String deviceText) {
        for (State.Device d : st.devices.values()) {
            if (d.member == member && d.device.equals(deviceText)) {
                return d;
            }
        }
        return null;
    }

    /** The app sends its device as JSON ({DISPLAY, VERSION, ...}) or as plain text; info holds "os=...". */
    private static void describeDevice(State.Device d, String deviceText, String info) {
        d.device_name = deviceText;
        d.os_name = "Android";
        try {
            JsonElement e = Json.parse(deviceText);
            if (e.isJsonObject()) {
                JsonObject o = e.getAsJsonObject();
                d.device_name = Json.str(o, "DISPLAY", Json.str(o, "MODEL", deviceText));
                d.os_version = Json.str(o, "VERSION", "");
            }
        } catch (RuntimeException ex) {
            // plain text
        }
        for (String part : info.split(";")) {
            if (part.startsWith("os=")) {
                String os = part.substring(3).trim();
                int space = os.indexOf(' ');
                d.os_name = space < 0 ? os : os.substring(0, space);
                if (space >= 0 && d.os_version.isEmpty()) {
                    d.os_version = os.substring(space + 1);
                }
            }
        }
    }
}
