// Part of the stand-in for the cloud servers: everything the servers hold, in memory (optionally kept in a data dir).
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class State {

    /** Every file permission a library owner or administrator has. */
    public static final List<String> FILE_PERMISSIONS = Arrays.asList("file_read", "file_preview", "file_write",
            "file_upload", "file_delete", "file_delete_com", "file_history", "file_discuss", "file_link", "file_recycle");
    public static final List<String> LIBRARY_ADMIN_PERMISSIONS = Arrays.asList("org_admin", "org_member", "org_delete",
            "org_quit", "org_upgrade", "ent_org");

    public static class Member {
        public int id;
        public String name = "";
        public String email = "";
        public String phone = "";
        /** As the app sends it at sign-in: DateUtil.encodePassword, the MD5 of the password in lower-case hex. */
        public String password = "";
        /** SHA-1 of the avatar bytes in the blob store, or "" for the generated one. */
        public String avatar = "";
        public int product_id = 1;
        public String product_name = "";
        public Map<String, String> favorite_names = new LinkedHashMap<>();
        /** 1: the account must change its password at its next sign-in. */
        public int edit_password;
        public int disable_new_device;
        /** 1: a password sign-in is answered "second_verify"; the verification page signs in with the id as its key. */
        public int second_verify;
        public long dateline;
    }

    public static class Device {
        public int id;
        public int member;
        public String device = "";
        public String device_name = "";
        public String os_name = "";
        public String os_version = "";
        public String info = "";
        public long last_activity;
        public int state = 1;
        public int allow_edit = 1;
        public int allow_delete = 1;
    }

    public static class Token {
        public String access;
        public String refresh;
        public int member;
        public int device;
        public long dateline;
        public long expires_in;
        public boolean revoked;
        /** The access token that replaced this one through a refresh, or null. */
        public String next;
    }

    public static class Enterprise {
        public int id;
        public String name = "";
        public int product_id = 1;
        /** Set by whoever creates the enterprise; the server never decides these. */
        public int trial;
        public int is_expired;
        public int state = 1;
        public long space;
        public int super_admin;
        public List<Integer> admins = new ArrayList<>();
        public long add_dateline;
    }

    public static class EntMember {
        public int ent;
        public int member;
        public int state = 1;
        public String title = "";
        public String phone = "";
        public String out_id = "";
        public int enable_create_org;
        public int enable_publish_notice;
        public int enable_manage_member;
        public List<Integer> role_ids = new ArrayList<>();
        public List<Integer> manage_groups = new ArrayList<>();
        public long addtime;
    }

    public static class Group {
        public int id;
        public int ent;
        public int parent;
        public String name = "";
        public String code = "";
        public int state = 1;
        public List<Integer> members = new ArrayList<>();
    }

    public static class Role {
        public int id;
        public int ent;
        public String name = "";
        public String description = "";
        public List<String> permissions = new ArrayList<>();
        public int admin;
        public int org_admin;
        public int member_type;
        public int default_role;
    }

    public static class LibMember {
        public int member;
        public int role_id;
        public int state = 1;
        public long addtime;
    }

    public static class LibGroup {
        public int group;
        public int role_id;
        public long addtime;
    }

    public static class Library {
        public int org_id;
        public int mount_id;
        public int ent;
        public String name = "";
        public String description = "";
        public String logo = "";
        public String storage_point = "";
        public long capacity;
        public int owner;
        public int type;
        public long dateline;
        /** The chat dialog whose files this hidden library holds, or "". */
        public String dialog = "";
        public Map<Integer, LibMember> members = new LinkedHashMap<>();
        public Map<Integer, LibGroup> groups = new LinkedHashMap<>();
    }

    public static class Version {
        public String hid;
        public int version;
        public String filehash;
        public long filesize;
        public int member;
        public long dateline;
        public String act = "";
    }

    public static class Node {
        public int mount;
        public String fullpath;
        public int dir;
        public String hash;
        public String filehash = "";
        public long filesize;
        public String hid = "";
        public int version;
        public List<Version> versions = new ArrayList<>();
        public int create_member;
        public long create_dateline;
        public int last_member;
        public long last_dateline;
        public int lock;
        public int lock_member;
    }

    public static class Acl {
        public int mount;
        public String fullpath;
        public boolean group;
        public int id;
        public List<String> permissions = new ArrayList<>();
    }

    public static class Favorite {
        public int member;
        public int type;
        public int mount;
        public String fullpath;
        public long dateline;
    }

    public static class Shortcut {
        public int member;
        public int type;
        public int value;
        public String hash;
        public long dateline;
    }

    public static class Remark {
        public int mount;
        public String fullpath;
        public String filehash;
        public long filesize;
        public int member;
        public String message;
        public long datelinems;
    }

    public static class Link {
        public String code;
        public int mount;
        public String fullpath;
        public int member;
        public String deadline;
        public String auth;
        public String password;
        public String scope;
        public String day;
        public long dateline;
    }

    public static class Setting {
        public String setting;
        public String property;
    }

    public static class Logo {
        public String value;
        public String description = "";
    }

    public static class StoragePoint {
        public int id;
        public int ent;
        public String storage_point;
        public String name;
    }

    public static class Pending {
        public String pathhash;
        public int mount;
        public String fullpath;
        public String filehash;
        public long filesize;
        public int member;
        public long create_dateline;
    }

    public static class Session {
        public String id;
        public String pathhash;
        public String filename;
        public String filehash;
        public long filesize;
        public int mount;
        public int member;
        public long received;
    }

    public static class UpdateRecord {
        public String version = "";
        /** Clients older than this are refused at sign-in with deprecated_client; "" for none. */
        public String min_version = "";
        public String filename = "";
        public String memo = "";
        public String filehash = "";
        public long filesize;
    }

    public static class OneTimeKey {
        public String key;
        public int member;
        public boolean used;
    }

    public String secret = "standin-secret";
    public long token_ttl = 7200;
    public List<String> client_ids = new ArrayList<>();
    /** JSON object text of the config source answer, or "". */
    public String config_source = "";
    public UpdateRecord update;

    public Map<Integer, Member> members = new LinkedHashMap<>();
    public Map<Integer, Device> devices = new LinkedHashMap<>();
    public Map<String, Token> tokens = new LinkedHashMap<>();
    public Map<Integer, Enterprise> ents = new LinkedHashMap<>();
    public List<EntMember> entMembers = new ArrayList<>();
    public Map<Integer, Group> groups = new LinkedHashMap<>();
    public Map<Integer, Role> roles = new LinkedHashMap<>();
    public Map<Integer, Library> libraries = new LinkedHashMap<>();
    /** mount id, then fullpath ("" is the root, folders have no trailing "/"). */
    public Map<Integer, Map<String, Node>> trees = new LinkedHashMap<>();
    public List<Acl> acls = new ArrayList<>();
    public List<Favorite> favorites = new ArrayList<>();
    public List<Shortcut> shortcuts = new ArrayList<>();
    public List<Remark> remarks = new ArrayList<>();
    public List<Link> links = new ArrayList<>();
    public List<Setting> settings = new ArrayList<>();
    public List<Logo> logos = new ArrayList<>();
    public List<StoragePoint> storagePoints = new ArrayList<>();
    public Map<String, Pending> pending = new LinkedHashMap<>();
    public Map<String, Session> sessions = new LinkedHashMap<>();
    public Map<String, OneTimeKey> gkkeys = new LinkedHashMap<>();
    public Map<String, OneTimeKey> exchangeTokens = new LinkedHashMap<>();
    public Map<String, Integer> nextIds = new HashMap<>();

    /** File contents by SHA-1; kept out of state.json (written to blobs/ when a data dir is used). */
    public transient Map<String, byte[]> blobs = new HashMap<>();
    /** Bytes received so far per upload session. */
    public transient Map<String, java.io.ByteArrayOutputStream> sessionData = new HashMap<>();
    public transient File dataDir;
    private transient String lastSaved = "";

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // ---------------------------------------------------------------- ids, time, hashes

    public synchronized int nextId(String kind) {
        int id = nextIds.getOrDefault(kind, 1);
        nextIds.put(kind, id + 1);
        return id;
    }

    /** Keeps ids given by a seed from being handed out again. */
    public void seenId(String kind, int id) {
        if (nextIds.getOrDefault(kind, 1) <= id) {
            nextIds.put(kind, id + 1);
        }
    }

    public static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    public static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    public static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x & 0xff));
        }
        return s.toString();
    }

    public static String sha1(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String putBlob(byte[] data) {
        String hash = sha1(data);
        if (!blobs.containsKey(hash)) {
            blobs.put(hash, data);
            if (dataDir != null) {
                try {
                    File dir = new File(dataDir, "blobs");
                    dir.mkdirs();
                    Files.write(new File(dir, hash).toPath(), data);
                } catch (Exception e) {
                    System.err.println("standin: cannot write blob " + hash + ": " + e);
                }
            }
        }
        return hash;
    }

    public byte[] blob(String filehash) {
        if (filehash == null) {
            return null;
        }
        return blobs.get(filehash.toLowerCase(Locale.US));
    }

    // ---------------------------------------------------------------- paths

    /** No leading or trailing "/", "" for the root. */
    public static String norm(String path) {
        if (path == null) {
            return "";
        }
        String p = path.replace('\\', '/');
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    public static String parentOf(String path) {
        int i = path.lastIndexOf('/');
        return i < 0 ? "" : path.substring(0, i);
    }

    public static String nameOf(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static String join(String folder, String name) {
        return folder.isEmpty() ? name : folder + "/" + name;
    }

    // ---------------------------------------------------------------- lookups

    public Member memberByLogin(String username) {
        if (username == null) {
            return null;
        }
        for (Member m : members.values()) {
            if (username.equalsIgnoreCase(m.email) || (!m.phone.isEmpty() && username.equals(m.phone))
                    || username.equals(m.name)) {
                return m;
            }
        }
        return null;
    }

    public Member memberByEmail(String email) {
        for (Member m : members.values()) {
            if (email != null && email.equalsIgnoreCase(m.email)) {
                return m;
            }
        }
        return null;
    }

    /**
     * The app sends DateUtil.encodePassword(password) (MD5, lower-case hex); for domain accounts
     * and the exchange grant it sends the password in Base64 instead; the system's account check
     * (AccountAuthenticator.confirmCredentials) sends it as typed. All are taken.
     */
    public boolean passwordMatches(Member m, String sent) {
        if (sent == null || m.password == null || m.password.isEmpty()) {
            return false;
        }
        if (sent.equalsIgnoreCase(m.password) || md5(sent).equalsIgnoreCase(m.password)) {
            return true;
        }
        try {
            String plain = new String(java.util.Base64.getDecoder().decode(sent), StandardCharsets.UTF_8);
            return md5(plain).equalsIgnoreCase(m.password);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public EntMember entMember(int ent, int member) {
        for (EntMember em : entMembers) {
            if (em.ent == ent && em.member == member) {
                return em;
            }
        }
        return null;
    }

    public List<EntMember> entMembersOf(int ent) {
        List<EntMember> list = new ArrayList<>();
        for (EntMember em : entMembers) {
            if (em.ent == ent) {
                list.add(em);
            }
        }
        return list;
    }

    public List<Group> groupsOfMember(int ent, int member) {
        List<Group> list = new ArrayList<>();
        for (Group g : groups.values()) {
            if (g.ent == ent && g.members.contains(member)) {
                list.add(g);
            }
        }
        return list;
    }

    /** The groups a member is in, with every group above them. */
    public Set<Integer> groupIdsWithParents(int ent, int member) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (Group g : groupsOfMember(ent, member)) {
            Group cur = g;
            while (cur != null && ids.add(cur.id)) {
                cur = groups.get(cur.parent);
            }
        }
        return ids;
    }

    public String groupPath(Group g) {
        StringBuilder path = new StringBuilder(g.name);
        Group cur = groups.get(g.parent);
        int guard = 0;
        while (cur != null && guard++ < 100) {
            path.insert(0, cur.name + "/");
            cur = groups.get(cur.parent);
        }
        return path.toString();
    }

    public List<Group> childGroups(int ent, int parent) {
        List<Group> list = new ArrayList<>();
        for (Group g : groups.values()) {
            if (g.ent == ent && g.parent == parent) {
                list.add(g);
            }
        }
        return list;
    }

    public List<Role> rolesOf(int ent) {
        List<Role> list = new ArrayList<>();
        for (Role r : roles.values()) {
            if (r.ent == ent) {
                list.add(r);
            }
        }
        return list;
    }

    public Library libraryByMount(int mount) {
        for (Library l : libraries.values()) {
            if (l.mount_id == mount) {
                return l;
            }
        }
        return null;
    }

    public boolean isEntAdmin(int ent, int member) {
        Enterprise e = ents.get(ent);
        return e != null && (e.super_admin == member || e.admins.contains(member));
    }

    /** Direct membership, membership through a group, or ownership. */
    public boolean reaches(Library lib, int member) {
        if (lib.owner == member) {
            return true;
        }
        if (!lib.dialog.isEmpty()) {
            return member != 0;
        }
        LibMember lm = lib.members.get(member);
        if (lm != null) {
            return lm.state == 1;
        }
        if (lib.ent != 0) {
            for (Integer g : groupIdsWithParents(lib.ent, member)) {
                if (lib.groups.containsKey(g)) {
                    return true;
                }
            }
        }
        return false;
    }

    public List<Library> librariesOf(int member) {
        List<Library> list = new ArrayList<>();
        for (Library lib : libraries.values()) {
            if (lib.dialog.isEmpty() && reaches(lib, member)) {
                list.add(lib);
            }
        }
        return list;
    }

    /** The role ids that give a member access to a library (direct first, then by group). */
    public List<Integer> libraryRoleIds(Library lib, int member) {
        List<Integer> ids = new ArrayList<>();
        LibMember lm = lib.members.get(member);
        if (lm != null && lm.state == 1) {
            ids.add(lm.role_id);
        }
        if (lib.ent != 0) {
            for (Integer g : groupIdsWithParents(lib.ent, member)) {
                LibGroup lg = lib.groups.get(g);
                if (lg != null && !ids.contains(lg.role_id)) {
                    ids.add(lg.role_id);
                }
            }
        }
        return ids;
    }

    /** The library-wide permissions of a member: all for the owner, else the union of the roles. */
    public Set<String> libraryPermissions(Library lib, int member) {
        Set<String> perms = new LinkedHashSet<>();
        if (lib.owner == member || !lib.dialog.isEmpty()) {
            perms.addAll(FILE_PERMISSIONS);
            perms.addAll(LIBRARY_ADMIN_PERMISSIONS);
            return perms;
        }
        if (!reaches(lib, member)) {
            return perms;
        }
        for (Integer roleId : libraryRoleIds(lib, member)) {
            Role r = roles.get(roleId);
            if (r != null) {
                perms.addAll(r.permissions);
                if (r.admin == 1 || r.org_admin == 1) {
                    perms.addAll(FILE_PERMISSIONS);
                    perms.addAll(LIBRARY_ADMIN_PERMISSIONS);
                }
            }
        }
        return perms;
    }

    /**
     * The permissions on a path: the nearest folder (the path itself or one above it) that has
     * entries for the member or one of the member's groups decides; without any, the library's.
     * Library administrators keep every permission.
     */
    public Set<String> permissions(int mount, String fullpath, int member) {
        Library lib = libraryByMount(mount);
        if (lib == null) {
            return new LinkedHashSet<>();
        }
        Set<String> base = libraryPermissions(lib, member);
        if (base.isEmpty() || base.contains("org_admin")) {
            return base;
        }
        Set<Integer> groupIds = lib.ent == 0 ? new LinkedHashSet<Integer>() : groupIdsWithParents(lib.ent, member);
        String path = norm(fullpath);
        while (true) {
            Set<String> found = null;
            for (Acl acl : acls) {
                if (acl.mount == mount && acl.fullpath.equals(path)
                        && ((!acl.group && acl.id == member) || (acl.group && groupIds.contains(acl.id)))) {
                    if (found == null) {
                        found = new LinkedHashSet<>();
                    }
                    found.addAll(acl.permissions);
                }
            }
            if (found != null) {
                return found;
            }
            if (path.isEmpty()) {
                return base;
            }
            path = parentOf(path);
        }
    }

    // ---------------------------------------------------------------- file trees

    public Map<String, Node> tree(int mount) {
        Map<String, Node> tree = trees.get(mount);
        if (tree == null) {
            tree = new LinkedHashMap<>();
            trees.put(mount, tree);
            Node root = new Node();
            root.mount = mount;
            root.fullpath = "";
            root.dir = 1;
            root.hash = sha1((mount + ":/:" + randomHex(4)).getBytes(StandardCharsets.UTF_8));
            tree.put("", root);
        }
        return tree;
    }

    public Node node(int mount, String fullpath) {
        return tree(mount).get(norm(fullpath));
    }

    public Node nodeByHash(int mount, String hash) {
        for (Node n : tree(mount).values()) {
            if (n.hash.equals(hash)) {
                return n;
            }
        }
        return null;
    }

    public List<Node> children(int mount, String folder) {
        String f = norm(folder);
        List<Node> list = new ArrayList<>();
        for (Node n : tree(mount).values()) {
            if (!n.fullpath.isEmpty() && parentOf(n.fullpath).equals(f)) {
                list.add(n);
            }
        }
        list.sort((a, b) -> a.dir != b.dir ? b.dir - a.dir : nameOf(a.fullpath).compareToIgnoreCase(nameOf(b.fullpath)));
        return list;
    }

    /** Makes the folder and every folder above it. */
    public Node mkdirs(int mount, String fullpath, int member) {
        String path = norm(fullpath);
        Map<String, Node> tree = tree(mount);
        Node existing = tree.get(path);
        if (existing != null) {
            return existing;
        }
        if (!path.isEmpty()) {
            mkdirs(mount, parentOf(path), member);
        }
        Node n = new Node();
        n.mount = mount;
        n.fullpath = path;
        n.dir = 1;
        n.hash = newPathHash(mount, path);
        n.create_member = member;
        n.create_dateline = now();
        n.last_member = member;
        n.last_dateline = n.create_dateline;
        tree.put(path, n);
        return n;
    }

    public String newPathHash(int mount, String path) {
        return sha1((mount + ":" + path + ":" + randomHex(8)).getBytes(StandardCharsets.UTF_8));
    }

    /** A new version of a file (made with its folders when missing). */
    public Node commitFile(int mount, String fullpath, String filehash, long filesize, int member, String act,
                           long createDateline) {
        return commitFile(mount, fullpath, filehash, filesize, member, act, createDateline, null);
    }

    /** pathHash names a new node (the hash create_file handed out); null makes a fresh one. */
    public Node commitFile(int mount, String fullpath, String filehash, long filesize, int member, String act,
                           long createDateline, String pathHash) {
        String path = norm(fullpath);
        mkdirs(mount, parentOf(path), member);
        Map<String, Node> tree = tree(mount);
        Node n = tree.get(path);
        long t = now();
        if (n == null) {
            n = new Node();
            n.mount = mount;
            n.fullpath = path;
            n.hash = pathHash != null ? pathHash : newPathHash(mount, path);
            n.create_member = member;
            n.create_dateline = createDateline > 0 ? createDateline : t;
            tree.put(path, n);
        }
        Version v = new Version();
        v.hid = randomHex(16);
        v.version = n.version + 1;
        v.filehash = filehash.toLowerCase(Locale.US);
        v.filesize = filesize;
        v.member = member;
        v.dateline = t;
        v.act = act;
        n.versions.add(v);
        n.version = v.version;
        n.hid = v.hid;
        n.filehash = v.filehash;
        n.filesize = v.filesize;
        n.last_member = member;
        n.last_dateline = t;
        Library lib = libraryByMount(mount);
        if (dialogFiles != null && lib != null && !lib.dialog.isEmpty()) {
            dialogFiles.committed(lib, n, member);
        }
        return n;
    }

    /** Told of each file version committed into a dialog's library (the chat server posts it). */
    public interface DialogFileListener {
        void committed(Library lib, Node n, int member);
    }

    public transient DialogFileListener dialogFiles;

    /**
     * Told of each change a member's app learns of live (act and metadata as the app's
     * DataDifferentialHelper reads them); the chat server posts it to the member.
     */
    public interface EventListener {
        void event(int member, String act, JsonObject metadata);
    }

    public transient EventListener events;

    public void pushEvent(int member, String act, JsonObject metadata) {
        if (events != null) {
            events.event(member, act, metadata);
        }
    }

    /** Told of each member a remark on a file mentions; the chat server posts the reminder to the member. */
    public interface RemindListener {
        void remind(int member, Library lib, Node n, Remark r);
    }

    public transient RemindListener reminders;

    public void pushRemind(int member, Library lib, Node n, Remark r) {
        if (reminders != null) {
            reminders.remind(member, lib, n, r);
        }
    }

    /** The node and everything below it. */
    public List<Node> subtree(int mount, String fullpath) {
        String path = norm(fullpath);
        List<Node> list = new ArrayList<>();
        for (Node n : tree(mount).values()) {
            if (n.fullpath.equals(path) || (path.isEmpty() ? !n.fullpath.isEmpty() : n.fullpath.startsWith(path + "/"))) {
                list.add(n);
            }
        }
        return list;
    }

    public long usedSize(int mount) {
        long size = 0;
        for (Node n : tree(mount).values()) {
            if (n.dir == 0) {
                size += n.filesize;
            }
        }
        return size;
    }

    // ---------------------------------------------------------------- tokens

    public Token issueToken(int member, int device) {
        Token t = new Token();
        t.access = randomHex(20);
        t.refresh = randomHex(20);
        t.member = member;
        t.device = device;
        t.dateline = now();
        t.expires_in = token_ttl;
        tokens.put(t.access, t);
        return t;
    }

    /** A live token: known, not revoked, not expired, on an enabled device. */
    public Token liveToken(String access) {
        if (access == null) {
            return null;
        }
        Token t = tokens.get(access);
        if (t == null || t.revoked || now() > t.dateline + t.expires_in) {
            return null;
        }
        Device d = devices.get(t.device);
        if (d != null && d.state != 1) {
            return null;
        }
        if (!members.containsKey(t.member)) {
            return null;
        }
        return t;
    }

    public Token tokenByRefresh(String refresh) {
        for (Token t : tokens.values()) {
            if (!t.revoked && t.refresh.equals(refresh)) {
                return t;
            }
        }
        return null;
    }

    public int activeDeviceCount(int member) {
        int n = 0;
        for (Device d : devices.values()) {
            if (d.member == member && d.state == 1) {
                n++;
            }
        }
        return n;
    }

    // ---------------------------------------------------------------- persistence

    public static State load(File dataDir) throws Exception {
        File file = new File(dataDir, "state.json");
        State st = GSON.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), State.class);
        st.blobs = new HashMap<>();
        st.sessionData = new HashMap<>();
        st.dataDir = dataDir;
        File[] blobFiles = new File(dataDir, "blobs").listFiles();
        if (blobFiles != null) {
            for (File f : blobFiles) {
                st.blobs.put(f.getName(), Files.readAllBytes(f.toPath()));
            }
        }
        st.lastSaved = GSON.toJson(st);
        return st;
    }

    /** Rewrites state.json when something changed; does nothing without a data dir. */
    public void save() {
        if (dataDir == null) {
            return;
        }
        String json = GSON.toJson(this);
        if (json.equals(lastSaved)) {
            return;
        }
        try {
            dataDir.mkdirs();
            File tmp = new File(dataDir, "state.json.tmp");
            Files.write(tmp.toPath(), json.getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), new File(dataDir, "state.json").toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            lastSaved = json;
        } catch (Exception e) {
            System.err.println("standin: cannot save state: " + e);
        }
    }
}
