// Part of the stand-in for the cloud servers: file trees (list, create, rename, delete, copy, move, lock, versions, info, favourites).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class FileApi extends Api {

    public FileApi(StandInServer server) {
        super(server);
    }

    @Override
    public void register() {
        int token = StandInServer.AUTH_TOKEN;
        server.addRoute("/1/file/ls", token, this::ls);
        server.addRoute("/2/file/search", token, this::search);
        server.addRoute("/2/file/create_folder", token, this::createFolder);
        server.addRoute("/2/file/create_file", token, Arrays.asList("filehash", "filesize"), this::createFile);
        server.addRoute("/1/file/rename", token, this::rename);
        server.addRoute("/1/file/del", token, this::delete);
        server.addRoute("/1/file/copy", token, req -> copyOrMove(req, false));
        server.addRoute("/1/file/move", token, req -> copyOrMove(req, true));
        server.addRoute("/1/file/lock", token, this::lock);
        server.addRoute("/2/file/history", token, this::history);
        server.addRoute("/2/file/revert", token, this::revert);
        server.addRoute("/2/file/exist", token, this::exist);
        server.addRoute("/2/file/info", token, this::info);
        server.addRoute("/2/file/attribute", token, this::info);
        server.addRoute("/2/file/save", token, this::save);
        server.addRoute("/2/file/open", token, this::open);
        server.addRoute("/1/file/get_url_by_filehash", token, this::urlByFilehash);
        server.addRoute("/1/file/favorites", token, this::favorites);
        server.addRoute("/1/file/favorites_add", token, this::favoriteAdd);
        server.addRoute("/1/file/favorites_delete", token, this::favoriteDelete);
        server.addRoute("/1/file/set_favorite_name", token, this::setFavoriteName);
    }

    static Resp fileNotFound() {
        return Resp.error(40402, "The file does not exist");
    }

    /** The mount the caller reaches, or null. */
    State.Library mount(int mountId, int member) {
        State.Library lib = st.libraryByMount(mountId);
        return lib != null && st.reaches(lib, member) ? lib : null;
    }

    boolean has(Set<String> perms, String... any) {
        for (String p : any) {
            if (perms.contains(p)) {
                return true;
            }
        }
        return false;
    }

    boolean lockedByOther(State.Node n, int member) {
        return n.lock == 1 && n.lock_member != member;
    }

    /** The hidden library holding a chat dialog's files, made on first use. */
    State.Library dialogLibrary(String dialogId, int ent) {
        for (State.Library lib : st.libraries.values()) {
            if (dialogId.equals(lib.dialog)) {
                return lib;
            }
        }
        State.Library lib = new State.Library();
        lib.org_id = st.nextId("org");
        lib.mount_id = st.nextId("mount");
        lib.ent = ent;
        lib.name = "dialog " + dialogId;
        lib.dialog = dialogId;
        lib.dateline = State.now();
        st.libraries.put(lib.org_id, lib);
        st.tree(lib.mount_id);
        return lib;
    }

    // ---------------------------------------------------------------- listing

    private Resp ls(Req req) {
        State.Library lib = mount(req.i("mount_id", 0), req.member());
        if (lib == null && req.i("mount_id", 0) == 0 && req.p("dialog_id") != null) {
            for (State.Library l : st.libraries.values()) {
                if (req.p("dialog_id").equals(l.dialog)) {
                    lib = l;
                }
            }
        }
        if (lib == null) {
            return forbidden();
        }
        String folder = State.norm(req.p("fullpath"));
        State.Node dir = st.node(lib.mount_id, folder);
        if (dir != null && dir.dir != 1) {
            // A file's path (the app asks so to find a file's location) lists the folder it is in.
            folder = State.parentOf(folder);
            dir = st.node(lib.mount_id, folder);
        }
        if (dir == null || dir.dir != 1) {
            return fileNotFound();
        }
        Set<String> perms = st.permissions(lib.mount_id, folder, req.member());
        if (perms.isEmpty()) {
            return forbidden();
        }
        int start = Math.max(0, req.i("start", 0));
        int size = req.i("size", -1);
        JsonArray list = new JsonArray();
        int count = 0;
        for (State.Node n : st.children(lib.mount_id, folder)) {
            if (st.permissions(lib.mount_id, n.fullpath, req.member()).isEmpty()) {
                continue;
            }
            if (count++ < start || (size >= 0 && list.size() >= size)) {
                continue;
            }
            list.add(views.file(n, req.member(), req.p("token"), false));
        }
        JsonObject o = Json.obj("count", count, "list", list, "permisson", Json.arr(perms), "hide", 0,
                "collection_type", "", "fullpath", req.p("fullpath", ""), "mount_id", lib.mount_id);
        return Resp.ok(o);
    }

    private Resp search(Req req) {
        String keyword = req.p("keyword", "").trim().toLowerCase(Locale.ROOT);
        if (keyword.isEmpty()) {
            return badParam("keyword");
        }
        int mountId = req.i("mount_id", 0);
        List<State.Library> libs = new ArrayList<>();
        if (mountId > 0) {
            State.Library lib = mount(mountId, req.member());
            if (lib == null) {
                return forbidden();
            }
            libs.add(lib);
        } else {
            libs.addAll(st.librariesOf(req.member()));
        }
        JsonArray list = new JsonArray();
        for (State.Library lib : libs) {
            for (State.Node n : st.tree(lib.mount_id).values()) {
                if (!n.fullpath.isEmpty() && State.nameOf(n.fullpath).toLowerCase(Locale.ROOT).contains(keyword)
                        && !st.permissions(lib.mount_id, n.fullpath, req.member()).isEmpty()) {
                    list.add(views.file(n, req.member(), req.p("token"), false));
                }
            }
        }
        return Resp.ok(Json.list(list));
    }

    // ---------------------------------------------------------------- create

    private JsonObject operation(State.Node n, int state) {
        return Json.obj("state", state, "hash", n.hash, "filehash", n.filehash, "version", n.version,
                "fullpath", n.dir == 1 && !n.fullpath.isEmpty() ? n.fullpath + "/" : n.fullpath,
                "filesize", n.filesize, "hid", n.hid, "mount_id", n.mount);
    }

    private Resp createFolder(Req req) {
        State.Library lib = req.p("mount_id") == null && req.p("dialog_id") != null
                ? dialogLibrary(req.p("dialog_id"), req.i("ent_id", 0)) : mount(req.i("mount_id", 0), req.member());
        if (lib == null) {
            return forbidden();
        }
        String path = State.norm(req.p("fullpath"));
        if (path.isEmpty()) {
            return badParam("fullpath");
        }
        State.Node existing = st.node(lib.mount_id, path);
        if (existing != null) {
            if (existing.dir != 1) {
                return Resp.error(40900, "A file with this name already exists");
            }
            return Resp.ok(operation(existing, 1));
        }
        State.Node parent = st.node(lib.mount_id, State.parentOf(path));
        if (parent != null && parent.dir != 1) {
            return Resp.error(40900, "A file with this name already exists");
        }
        if (!has(st.permissions(lib.mount_id, State.parentOf(path), req.member()), "file_write", "file_upload")) {
            return forbidden();
        }
        State.Node n = st.mkdirs(lib.mount_id, path, req.member());
        if (req.l("create_dateline", 0) > 0) {
            n.create_dateline = req.l("create_dateline", 0);
        }
        return Resp.ok(operation(n, 1));
    }

    /**
     * Same content or a known blob commits a version at once (state 1); otherwise a pending entry
     * waits for the upload host (state 0 with the path hash and the upload servers).
     */
    private Resp createFile(Req req) {
        State.Library lib = req.i("mount_id", 0) == 0 && req.p("dialog_id") != null
                ? dialogLibrary(req.p("dialog_id"), req.i("ent_id", 0)) : mount(req.i("mount_id", 0), req.member());
        if (lib == null) {
            return forbidden();
        }
        String path = State.norm(req.p("fullpath"));
        String filehash = req.p("filehash", "").trim().toLowerCase(Locale.US);
        long filesize = req.l("filesize", -1);
        if (path.isEmpty()) {
            return badParam("fullpath");
        }
        if (!filehash.matches("[0-9a-f]{40}")) {
            return badParam("filehash");
        }
        if (filesize < 0) {
            return badParam("filesize");
        }
        State.Node parent = st.node(lib.mount_id, State.parentOf(path));
        if (parent != null && parent.dir != 1) {
            return Resp.error(40900, "A file with this name already exists");
        }
        if (!has(st.permissions(lib.mount_id, State.parentOf(path), req.member()), "file_write", "file_upload")) {
            return forbidden();
        }
        State.Node n = st.node(lib.mount_id, path);
        if (n != null) {
            if (n.dir == 1) {
                return Resp.error(40900, "A folder with this name already exists");
            }
            if (lockedByOther(n, req.member())) {
                return Resp.error(40300, "The file is locked");
            }
            if (n.filehash.equals(filehash) && n.filesize == filesize) {
                return Resp.ok(operation(n, 1));
            }
        }
        long createDateline = req.l("create_dateline", 0);
        byte[] known = st.blob(filehash);
        if (known != null && known.length == filesize) {
            n = st.commitFile(lib.mount_id, path, filehash, filesize, req.member(), n == null ? "create" : "edit", createDateline);
            return Resp.ok(operation(n, 1));
        }
        State.Pending p = null;
        for (State.Pending old : st.pending.values()) {
            if (old.mount == lib.mount_id && old.fullpath.equals(path) && old.filehash.equals(filehash)
                    && old.filesize == filesize && old.member == req.member()) {
                p = old;
            }
        }
        if (p == null) {
            p = new State.Pending();
        }
        p.pathhash = p.pathhash != null ? p.pathhash : n != null ? n.hash : st.newPathHash(lib.mount_id, path);
        p.mount = lib.mount_id;
        p.fullpath = path;
        p.filehash = filehash;
        p.filesize = filesize;
        p.member = req.member();
        p.create_dateline = createDateline;
        st.pending.put(p.pathhash, p);
        JsonArray uploads = new JsonArray();
        uploads.add(Json.obj("hostname", "127.0.0.1", "hostname-in", "127.0.0.1", "port", String.valueOf(server.getPort()),
                "path", "upload", "https", "0", "sign", ""));
        return Resp.ok(Json.obj("state", 0, "hash", p.pathhash, "filehash", filehash, "version", n == null ? 0 : n.version,
                "fullpath", path, "filesize", filesize, "uploads", uploads));
    }

    // ---------------------------------------------------------------- rename, delete, copy, move

    /** Moves a node and everything below it to another path (and mount); hashes stay. */
    private void relocate(State.Library from, String oldPath, State.Library to, String newPath) {
        Map<String, State.Node> src = st.tree(from.mount_id);
        Map<String, State.Node> dst = st.tree(to.mount_id);
        for (State.Node n : st.subtree(from.mount_id, oldPath)) {
            src.remove(n.fullpath);
            String moved = newPath + n.fullpath.substring(oldPath.length());
            n.fullpath = moved;
            n.mount = to.mount_id;
            dst.put(moved, n);
        }
        for (State.Acl a : st.acls) {
            if (a.mount == from.mount_id && under(a.fullpath, oldPath)) {
                a.mount = to.mount_id;
                a.fullpath = newPath + a.fullpath.substring(oldPath.length());
            }
        }
        for (State.Favorite f : st.favorites) {
            if (f.mount == from.mount_id && under(f.fullpath, oldPath)) {
                f.mount = to.mount_id;
                f.fullpath = newPath + f.fullpath.substring(oldPath.length());
            }
        }
    }

    static boolean under(String path, String top) {
        return path.equals(top) || path.startsWith(top + "/");
    }

    private Resp rename(Req req) {
        State.Library lib = mount(req.i("mount_id", 0), req.member());
        if (lib == null) {
            return forbidden();
        }
        String path = State.norm(req.p("fullpath"));
        State.Node n = st.node(lib.mount_id, path);
        if (n == null || path.isEmpty()) {
            return fileNotFound();
        }
        String name = State.norm(req.p("newname", ""));
        if (name.isEmpty() || name.contains("/")) {
            return badParam("newname");
        }
        if (!has(st.permissions(lib.mount_id, path, req.member()), "file_write")) {
            return forbidden();
        }
        if (lockedByOther(n, req.member())) {
            return Resp.error(40300, "The file is locked");
        }
        String target = State.join(State.parentOf(path), name);
        if (!target.equals(path) && st.node(lib.mount_id, target) != null) {
            return Resp.error(40900, "A file with this name already exists");
        }
        relocate(lib, path, lib, target);
        n.last_member = req.member();
        n.last_dateline = State.now();
        return Resp.ok(operation(n, 1));
    }

    private Resp delete(Req req) {
        State.Library lib = mount(req.i("mount_id", 0), req.member());
        if (lib == null) {
            return forbidden();
        }
        List<String> paths = new ArrayList<>();
        for (String part : req.p("fullpaths", "").split("\\|")) {
            String path = State.norm(part);
            if (!path.isEmpty()) {
                paths.add(path);
            }
        }
        if (paths.isEmpty()) {
            return badParam("fullpaths");
        }
        paths.removeIf(path -> st.node(lib.mount_id, path) == null);
        if (paths.isEmpty()) {
            return fileNotFound();
        }
        for (String path : paths) {
            if (!has(st.permissions(lib.mount_id, path, req.member()), "file_delete")) {
                return forbidden();
            }
            for (State.Node below : st.subtree(lib.mount_id, path)) {
                if (lockedByOther(below, req.member())) {
                    return Resp.error(40300, "The file is locked");
                }
            }
        }
        for (String path : paths) {
            for (State.Node below : st.subtree(lib.mount_id, path)) {
                st.tree(lib.mount_id).remove(below.fullpath);
            }
            st.acls.removeIf(a -> a.mount == lib.mount_id && under(a.fullpath, path));
            st.favorites.removeIf(f -> f.mount == lib.mount_id && under(f.fullpath, path));
        }
        return Resp.ok(Json.obj("count", paths.size()));
    }

    private Resp copyOrMove(Req req, boolean move) {
        State.Library from = mount(req.i("mount_id", 0), req.member());
        State.Library to = mount(req.i("target_mount_id", 0), req.member());
        if (from == null || to == null) {
            return forbidden();
        }
        String targetFolder = State.norm(req.p("target_fullpath"));
        State.Node targetDir = st.node(to.mount_id, targetFolder);
        if (targetDir == null || targetDir.dir != 1) {
            return fileNotFound();
        }
        if (!has(st.permissions(to.mount_id, targetFolder, req.member()), "file_write", "file_upload")) {
            return forbidden();
        }
        JsonArray results = new JsonArray();
        for (String part : req.p("fullpaths", "").split("\\|")) {
            String path = State.norm(part);
            if (path.isEmpty()) {
                continue;
            }
            State.Node n = st.node(from.mount_id, path);
            String target = State.join(targetFolder, State.nameOf(path));
            Set<String> perms = st.permissions(from.mount_id, path, req.member());
            if (n == null) {
                results.add(Json.obj("state", 0, "fullpath", part, "error_code", 40402, "error_msg", "The file does not exist"));
            } else if (!has(perms, move ? "file_delete" : "file_read") || (move && lockedByOther(n, req.member()))) {
                results.add(Json.obj("state", 0, "fullpath", part, "error_code", 40300, "error_msg", "No permission"));
            } else if (from.mount_id == to.mount_id && under(target, path)) {
                results.add(Json.obj("state", 0, "fullpath", part, "error_code", 40000, "error_msg", "Cannot put a folder into itself"));
            } else if (st.node(to.mount_id, target) != null) {
                results.add(Json.obj("state", 0, "fullpath", part, "error_code", 40900, "error_msg", "A file with this name already exists"));
            } else if (move) {
                relocate(from, path, to, target);
                results.add(operation(n, 1));
            } else {
                State.Node copy = null;
                for (State.Node src : st.subtree(from.mount_id, path)) {
                    String dest = target + src.fullpath.substring(path.length());
                    State.Node made = src.dir == 1 ? st.mkdirs(to.mount_id, dest, req.member())
                            : st.commitFile(to.mount_id, dest, src.filehash, src.filesize, req.member(), "create", 0);
                    if (src == n) {
                        copy = made;
                    }
                }
                results.add(operation(copy, 1));
            }
        }
        if (results.size() == 0) {
            return badParam("fullpaths");
        }
        return Resp.ok(Json.obj("results", results));
    }

    // ---------------------------------------------------------------- lock, versions

    private Resp lock(Req req) {
        State.Library lib = mount(req.i("mount_id", 0), req.member());
        if (lib == null) {
            return forbidden();
        }
        String path = State.norm(req.p("fullpath"));
        State.Node n = st.node(lib.mount_id, path);
        if (n == null || n.dir == 1) {
            return fileNotFound();
        }
        Set<String> perms = st.permissions(lib.mount_id, path, req.member());
        if (!has(perms, "file_write")) {
            return forbidden();
        }
        String op = req.p("lock", "");
        if (op.equals("lock")) {
            if (lockedByOther(n, req.member())) {
                return Resp.error(40300, "The file is locked by someone else");
            }
            n.lock = 1;
            n.lock_member = req.member();
        } else if (op.equals("unlock")) {
            if (lockedByOther(n, req.member()) && !perms.contains("org_admin")) {
                return Resp.error(40300, "The file is locked by someone else");
            }
            n.lock = 0;
            n.lock_member = 0;
        } else {
            return badParam("lock");
        }
        return Resp.ok(views.file(n, req.member(), req.p("token"), false));
    }

    private Resp history(Req req) {
        State.Library lib = mount(req.i("mount_id", 0), req.member());
        if (lib == null) {
            return forbidden();
        }
        String path = State.norm(req.p("fullpath"));
        State.Node n = st.node(lib.mount_id, path);
        if (n == null) {
            return fileNotFound();
        }
        if (!has(st.permissions(lib.mount_id, path, req.member()), "file_history")) {
            return forbidden();
        }
        JsonArray list = new JsonArray();
        for (int i = n.versions.size() - 1; i >= 0; i--) {
            list.add(views.version(n, n.versions.get(i)));
        }
        return Resp.ok(Json.list(list));
    }

    private Resp revert(Req req) {
        State.Library lib = mount(req.i("mount_id", 0), req.member());
        if (lib == null) {
            return forbidden();
        }
        String path = State.norm(req.p("fullpath"));
        State.Node n = st.node(lib.mount_id, path);
        if (n == null || n.dir == 1) {
            return fileNotFound();
        }
        if (!has(st.permissions(lib.mount_id, path, req.member()), "file_write")) {
            return forbidden();
        }
        if (lockedByOther(n, req.member())) {
            return Resp.error(40300, "The file is locked");
        }
        String hid = req.p("hid", "");
        for (State.Version v : n.versions) {
            if (v.hid.equals(hid)) {
                st.commitFile(lib.mount_id, path, v.filehash, v.filesize, req.member(), "revert", 0);
                return Resp.ok(operation(n, 1));
            }
        }
        return Resp.error(40402, "No such version");
    }

    // ---------------------------------------------------------------- info and addresses

    private Resp exist(Req req) {
        State.Library lib = mount(req.i("mount_id", 0), req.member());
        if (lib == null) {
            return forbidden();
        }
        String filehash = req.p("hash", "").toLowerCase(Locale.US);
        for (State.Node n : st.tree(lib.mount_id).values()) {
            if (n.dir == 0 && n.filehash.equals(filehash)) {
                Set<String> perms = st.permissions(lib.mount_id, n.fullpath, req.member());
                if (perms.isEmpty()) {
                    continue;
                }
                return Resp.ok(Json.obj("fullpath", n.fullpath, "mount_id", n.mount, "hash", n.hash,
                        "filehash", n.filehash, "filesize", n.filesize, "permisson", Json.arr(perms)));
            }
        }
        return fileNotFound();
    }

    /** By mount_id + hash (path hash), or mount_id + fullpath with an optional hid. */
    private Resp info(Req req) {
        State.Library lib = mount(req.i("mount_id", 0), req.member());
        if (lib == null) {
            return forbidden();
        }
        State.Node n = null;
        String hash = req.p("hash", "");
        if (!hash.isEmpty() && !hash.equals("null")) {
            n = st.nodeByHash(lib.mount_id, hash);
        }
        if (n == null && req.p("fullpath") != null) {
            n = st.node(lib.mount_id, req.p("fullpath"));
        }
        if (n == null) {
            return fileNotFound();
        }
        if (st.permissions(lib.mount_id, n.fullpath, req.member()).isEmpty()) {
            return forbidden();
        }
        JsonObject o = views.file(n, req.member(), req.p("token"), true);
        String hid = req.p("hid", "");
        if (!hid.isEmpty() && !hid.equals("null") && !hid.equals(n.hid)) {
            State.Version found = null;
            for (State.Version v : n.versions) {
                if (v.hid.equals(hid)) {
                    found = v;
                }
            }
            if (found == null) {
                return Resp.error(40402, "No such version");
            }
            o.addProperty("hid", found.hid);
            o.addProperty("version", found.version);
            o.addProperty("filehash", found.filehash);
            o.addProperty("filesize", found.filesize);
            JsonArray uris = new JsonArray();
            uris.add(views.blobUrl(found.filehash, req.p("token"), State.nameOf(n.fullpath)));
            o.add("uris", uris);
            o.addProperty("file_url", uris.get(0).getAsString());
        }
        return Resp.ok(o);
    }

    private Resp open(Req req) {
        State.Library lib = mount(req.i("mount_id", 0), req.member());
        if (lib == null) {
            return forbidden();
        }
        String path = State.norm(req.p("fullpath"));
        State.Node n = st.node(lib.mount_id, path);
        if (n == null || n.dir == 1) {
            return fileNotFound();
        }
        if (!has(st.permissions(lib.mount_id, path, req.member()), "file_read", "file_preview")) {
            return forbidden();
        }
        String filehash = n.filehash;
        String hid = req.p("hid", "");
        for (State.Version v : n.versions) {
            if (v.hid.equals(hid)) {
                filehash = v.filehash;
            }
        }
        JsonArray urls = new JsonArray();
        urls.add(views.blobUrl(filehash, req.p("token"), State.nameOf(path)));
        return Resp.ok(Json.obj("urls", urls));
    }

    private Resp urlByFilehash(Req req) {
        State.Library lib = mount(req.i("mount_id", 0), req.member());
        if (lib == null) {
            return forbidden();
        }
        String filehash = req.p("filehash", "").toLowerCase(Locale.US);
        for (State.Node n : st.tree(lib.mount_id).values()) {
            if (n.dir == 1) {
                continue;
            }
            boolean match = n.filehash.equals(filehash);
            for (State.Version v : n.versions) {
                match |= v.filehash.equals(filehash);
            }
            if (match && has(st.permissions(lib.mount_id, n.fullpath, req.member()), "file_read", "file_preview")) {
                JsonArray urls = new JsonArray();
                urls.add(views.blobUrl(filehash, req.p("token"), State.nameOf(n.fullpath)));
                return Resp.ok(Json.obj("urls", urls));
            }
        }
        return fileNotFound();
    }

    /** Saves a file (from a library, or a chat upload by its filehash) into a target folder. */
    private Resp save(Req req) {
        State.Library to = mount(req.i("target_mount_id", 0), req.member());
        if (to == null) {
            return forbidden();
        }
        String filehash = req.p("filehash", "").toLowerCase(Locale.US);
        String name = req.p("filename", "");
        State.Library from = st.libraryByMount(req.i("mount_id", 0));
        if (from != null && st.reaches(from, req.member()) && req.p("fullpath") != null) {
            State.Node src = st.node(from.mount_id, req.p("fullpath"));
            if (src != null && src.dir == 0) {
                filehash = src.filehash;
                if (name.isEmpty()) {
                    name = State.nameOf(src.fullpath);
                }
            }
        }
        byte[] data = st.blob(filehash);
        if (data == null) {
            return fileNotFound();
        }
        if (name.isEmpty() || name.contains("/")) {
            return badParam("filename");
        }
        String folder = State.norm(req.p("target_fullpath"));
        State.Node dir = st.node(to.mount_id, folder);
        if (dir == null || dir.dir != 1) {
            return fileNotFound();
        }
        if (!has(st.permissions(to.mount_id, folder, req.member()), "file_write", "file_upload")) {
            return forbidden();
        }
        String target = State.join(folder, name);
        State.Node existing = st.node(to.mount_id, target);
        if (existing != null && existing.dir == 1) {
            return Resp.error(40900, "A folder with this name already exists");
        }
        if (existing != null && lockedByOther(existing, req.member())) {
            return Resp.error(40300, "The file is locked");
        }
        State.Node n = existing != null && existing.filehash.equals(filehash) ? existing
                : st.commitFile(to.mount_id, target, filehash, data.length, req.member(), existing == null ? "create" : "edit", 0);
        return Resp.ok(views.file(n, req.member(), req.p("token"), false));
    }

    // ---------------------------------------------------------------- favourites

    private Resp favorites(Req req) {
        int type = req.i("favorite_type", 0);
        JsonArray list = new JsonArray();
        for (State.Favorite f : st.favorites) {
            if (f.member != req.member() || f.type != type) {
                continue;
            }
            State.Library lib = mount(f.mount, req.member());
            State.Node n = lib == null ? null : st.node(f.mount, f.fullpath);
            if (n != null && !st.permissions(f.mount, f.fullpath, req.member()).isEmpty()) {
                list.add(views.file(n, req.member(), req.p("token"), false));
            }
        }
        return Resp.ok(Json.list(list));
    }

    private Resp favoriteAdd(Req req) {
        State.Library lib = mount(req.i("mount_id", 0), req.member());
        if (lib == null) {
            return forbidden();
        }
        String path = State.norm(req.p("fullpath"));
        State.Node n = st.node(lib.mount_id, path);
        if (n == null) {
            return fileNotFound();
        }
        int type = req.i("favorite_type", 0);
        if (type < 1) {
            return badParam("favorite_type");
        }
        for (State.Favorite f : st.favorites) {
            if (f.member == req.member() && f.type == type && f.mount == lib.mount_id && f.fullpath.equals(path)) {
                return Resp.ok();
            }
        }
        State.Favorite f = new State.Favorite();
        f.member = req.member();
        f.type = type;
        f.mount = lib.mount_id;
        f.fullpath = path;
        f.dateline = State.now();
        st.favorites.add(f);
        return Resp.ok();
    }

    private Resp favoriteDelete(Req req) {
        int mountId = req.i("mount_id", 0);
        String path = State.norm(req.p("fullpath"));
        int type = req.i("favorite_type", 0);
        for (Iterator<State.Favorite> it = st.favorites.iterator(); it.hasNext(); ) {
            State.Favorite f = it.next();
            if (f.member == req.member() && f.type == type && f.mount == mountId && f.fullpath.equals(path)) {
                it.remove();
                return Resp.ok();
            }
        }
        return fileNotFound();
    }

    private Resp setFavoriteName(Req req) {
        int type = req.i("favorite_type", 0);
        String name = req.p("favorite_name", "").trim();
        if (type < 1) {
            return badParam("favorite_type");
        }
        if (name.isEmpty()) {
            return badParam("favorite_name");
        }
        State.Member m = st.members.get(req.member());
        m.favorite_names.put(String.valueOf(type), name);
        return Resp.ok(views.accountInfo(m));
    }
}
