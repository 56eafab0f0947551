// Part of the stand-in for the cloud servers: the upload host (/upload/*) and downloads (/blob/*, /img/*, /apk/*).
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

public class UploadApi extends Api {

    public UploadApi(StandInServer server) {
        super(server);
    }

    @Override
    public void register() {
        server.addPrefix("/upload/", req -> {
            synchronized (st) {
                Resp resp = upload(req);
                st.save();
                return resp;
            }
        });
        server.addPrefix("/blob/", this::blob);
        server.addPrefix("/img/", this::image);
        server.addPrefix("/apk/", this::apk);
    }

    // ---------------------------------------------------------------- upload host

    private Resp upload(Req req) {
        String op = req.path.substring("/upload/".length());
        if (op.equals("upload_init")) {
            return init(req);
        }
        State.Session s = st.sessions.get(req.header("x-gk-upload-session") == null ? "" : req.header("x-gk-upload-session"));
        if (!op.equals("upload_init") && !op.equals("upload_req") && !op.equals("upload_part")
                && !op.equals("upload_finish") && !op.equals("upload_abort")) {
            return notFound(req.path);
        }
        if (s == null) {
            return Resp.error(40100, "Unknown upload session");
        }
        switch (op) {
            case "upload_req":
                return Resp.text(200, String.valueOf(s.received));
            case "upload_part":
                return part(req, s);
            case "upload_finish":
                return finish(s);
            default:
                st.sessions.remove(s.id);
                st.sessionData.remove(s.id);
                return Resp.ok();
        }
    }

    private Resp init(Req req) {
        State.Token t = st.liveToken(req.header("x-gk-token"));
        if (t == null) {
            return Resp.error(40100, "invalid or expired token");
        }
        String pathhash = req.header("x-gk-upload-pathhash");
        State.Pending p = pathhash == null ? null : st.pending.get(pathhash);
        if (p == null || p.member != t.member) {
            return Resp.error(40402, "Nothing is waiting for this upload");
        }
        String filehash = req.header("x-gk-upload-filehash");
        long filesize;
        try {
            filesize = Long.parseLong(req.header("x-gk-upload-filesize"));
        } catch (Exception e) {
            return badParam("x-gk-upload-filesize");
        }
        if (filehash == null || !filehash.equalsIgnoreCase(p.filehash) || filesize != p.filesize) {
            return Resp.error(40000, "The file does not match the one announced");
        }
        String filename = "";
        try {
            filename = new String(java.util.Base64.getDecoder().decode(req.header("x-gk-upload-filename")), StandardCharsets.UTF_8);
        } catch (Exception e) {
            filename = State.nameOf(p.fullpath);
        }
        for (State.Session old : st.sessions.values()) {
            if (old.pathhash.equals(pathhash) && old.filehash.equals(p.filehash) && old.member == t.member) {
                return Resp.ok(Json.obj("session", old.id));
            }
        }
        State.Session s = new State.Session();
        s.id = State.randomHex(16);
        s.pathhash = pathhash;
        s.filename = filename;
        s.filehash = p.filehash;
        s.filesize = p.filesize;
        s.mount = p.mount;
        s.member = t.member;
        st.sessions.put(s.id, s);
        st.sessionData.put(s.id, new ByteArrayOutputStream());
        return Resp.ok(Json.obj("session", s.id));
    }

    private static Resp expect(State.Session s) {
        return Resp.json(409, Json.obj("expect", String.valueOf(s.received)));
    }

    private Resp part(Req req, State.Session s) {
        ByteArrayOutputStream data = st.sessionData.get(s.id);
        if (data == null) {
            // The bytes were lost (restart); start over.
            data = new ByteArrayOutputStream();
            st.sessionData.put(s.id, data);
            s.received = 0;
        }
        if (s.received >= s.filesize) {
            return Resp.json(202, Json.obj("received", String.valueOf(s.received)));
        }
        String range = req.header("x-gk-upload-range");
        long start;
        long end;
        try {
            int dash = range.indexOf('-');
            start = Long.parseLong(range.substring(0, dash).trim());
            end = Long.parseLong(range.substring(dash + 1).trim());
        } catch (Exception e) {
            return badParam("x-gk-upload-range");
        }
        if (start != s.received || end < start || end - start + 1 != req.body.length || end >= s.filesize) {
            return expect(s);
        }
        CRC32 crc = new CRC32();
        crc.update(req.body);
        if (!String.valueOf(crc.getValue()).equals(req.header("x-gk-upload-crc"))) {
            return expect(s);
        }
        data.write(req.body, 0, req.body.length);
        s.received += req.body.length;
        return Resp.ok();
    }

    private Resp finish(State.Session s) {
        ByteArrayOutputStream data = st.sessionData.get(s.id);
        byte[] bytes = data == null ? new byte[0] : data.toByteArray();
        st.sessions.remove(s.id);
        st.sessionData.remove(s.id);
        if (bytes.length != s.filesize || !State.sha1(bytes).equalsIgnoreCase(s.filehash)) {
            return Resp.error(40000, "The received bytes do not match the file's size and hash");
        }
        State.Pending p = st.pending.remove(s.pathhash);
        if (p == null) {
            return Resp.error(40402, "Nothing is waiting for this upload");
        }
        st.putBlob(bytes);
        State.Node existing = st.node(p.mount, p.fullpath);
        if (existing != null && existing.dir == 1) {
            return Resp.error(40900, "A folder with this name already exists");
        }
        State.Node n = st.commitFile(p.mount, p.fullpath, p.filehash, p.filesize, p.member,
                existing == null ? "create" : "edit", p.create_dateline, p.pathhash);
        return Resp.ok(views.file(n, p.member, null, false));
    }

    // ---------------------------------------------------------------- downloads

    /** /blob/&lt;filehash&gt;?token=..., with Range: bytes=N- or bytes=N-M. */
    private Resp blob(Req req) {
        String filehash = req.path.substring("/blob/".length());
        String token = null;
        String filename = null;
        java.util.Map<String, String> query = new java.util.HashMap<>();
        Req.parseForm(req.query, query);
        token = query.get("token");
        filename = query.get("filename");
        byte[] data;
        synchronized (st) {
            State.Token t = token == null ? null : st.tokens.get(token);
            if (t == null || t.revoked) {
                return Resp.error(40100, "invalid token");
            }
            data = st.blob(filehash);
        }
        if (data == null) {
            return Resp.error(40402, "The file does not exist");
        }
        return ranged(req, data, contentType(filename, data));
    }

    static Resp ranged(Req req, byte[] data, String type) {
        String range = req.header("range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String spec = range.substring(6).trim();
            int dash = spec.indexOf('-');
            try {
                long total = data.length;
                long start;
                long end;
                if (dash == 0) {
                    long suffix = Long.parseLong(spec.substring(1));
                    start = Math.max(0, total - suffix);
                    end = total - 1;
                } else {
                    start = Long.parseLong(spec.substring(0, dash));
                    end = dash == spec.length() - 1 ? total - 1 : Math.min(total - 1, Long.parseLong(spec.substring(dash + 1)));
                }
                if (start >= total || end < start) {
                    return new Resp(416, null, null).header("Content-Range", "bytes */" + total);
                }
                byte[] part = new byte[(int) (end - start + 1)];
                System.arraycopy(data, (int) start, part, 0, part.length);
                return new Resp(206, part, type).header("Content-Range", "bytes " + start + "-" + end + "/" + total)
                        .header("Accept-Ranges", "bytes");
            } catch (NumberFormatException e) {
                // not a range we understand: send it all
            }
        }
        return new Resp(200, data, type).header("Accept-Ranges", "bytes");
    }

    static String contentType(String name, byte[] data) {
        if (data.length > 8 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
            return "image/png";
        }
        if (data.length > 3 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) {
            return "image/jpeg";
        }
        if (data.length > 4 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
            return "image/gif";
        }
        String n = name == null ? "" : name.toLowerCase(Locale.US);
        if (n.endsWith(".txt") || n.endsWith(".md") || n.endsWith(".log") || n.endsWith(".csv")) {
            return "text/plain; charset=utf-8";
        }
        if (n.endsWith(".pdf")) {
            return "application/pdf";
        }
        return "application/octet-stream";
    }

    /**
     * /img/avatar/&lt;member&gt;/&lt;ent&gt;/&lt;size&gt;, /img/thumb/&lt;hash&gt;/&lt;filehash&gt;/&lt;type&gt;/&lt;mount&gt;,
     * /img/preview/&lt;filehash&gt;, /img/logo/&lt;value&gt;: the stored picture, else a generated PNG.
     */
    private Resp image(Req req) throws Exception {
        String[] parts = req.path.substring("/img/".length()).split("/");
        byte[] stored = null;
        String seed = req.path;
        synchronized (st) {
            if (parts[0].equals("avatar") && parts.length > 1) {
                try {
                    State.Member m = st.members.get(Integer.parseInt(parts[1]));
                    if (m != null) {
                        stored = m.avatar.isEmpty() ? null : st.blob(m.avatar);
                        seed = "avatar" + m.id;
                    }
                } catch (NumberFormatException e) {
                    // unknown member: generated picture
                }
            } else if (parts[0].equals("thumb") && parts.length > 2) {
                stored = st.blob(parts[2]);
            } else if (parts[0].equals("preview") && parts.length > 1) {
                stored = st.blob(parts[1]);
            }
        }
        if (stored != null && parts[0].equals("avatar")) {
            String type = contentType(null, stored);
            return ranged(req, stored, type.startsWith("image/") ? type : "image/png");
        }
        if (stored != null && contentType(null, stored).startsWith("image/")) {
            return ranged(req, stored, contentType(null, stored));
        }
        return ranged(req, generatedPng(seed), "image/png");
    }

    /** A 128x128 picture in a colour taken from the seed, with a lighter square in the middle. */
    static byte[] generatedPng(String seed) throws Exception {
        int h = seed.hashCode();
        Color color = Color.getHSBColor((h & 0xffff) / 65535f, 0.45f, 0.80f);
        BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 128, 128);
        g.setColor(color.brighter());
        g.fillRect(40, 40, 48, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private Resp apk(Req req) {
        String name = Req.decode(req.path.substring("/apk/".length()));
        byte[] data = null;
        synchronized (st) {
            if (st.update != null && st.update.filename.equals(name)) {
                data = st.blob(st.update.filehash);
            }
        }
        if (data == null) {
            return notFound(name);
        }
        return ranged(req, data, "application/vnd.android.package-archive");
    }
}
