// Part of the stand-in for the cloud servers: one incoming request with its params, headers and body.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class Req {
    public final String method;
    public final String path;
    public final String query;
    public final Map<String, String> params = new LinkedHashMap<>();
    public final Map<String, String> headers = new HashMap<>();
    /** Multipart file parts by field name. */
    public final Map<String, byte[]> files = new HashMap<>();
    public final byte[] body;
    /** Set by the dispatcher once the token is checked. */
    public State.Token token;

    public Req(HttpExchange exchange) throws IOException {
        method = exchange.getRequestMethod().toUpperCase(Locale.US);
        path = exchange.getRequestURI().getRawPath();
        query = exchange.getRequestURI().getRawQuery();
        for (Map.Entry<String, java.util.List<String>> e : exchange.getRequestHeaders().entrySet()) {
            if (!e.getValue().isEmpty()) {
                headers.put(e.getKey().toLowerCase(Locale.US), e.getValue().get(0));
            }
        }
        body = readAll(exchange.getRequestBody());
        parseForm(query, params);
        String type = header("content-type");
        if (type == null) {
            type = "";
        }
        if (type.toLowerCase(Locale.US).startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.ISO_8859_1), params);
        } else if (type.toLowerCase(Locale.US).startsWith("multipart/form-data")) {
            parseMultipart(type);
        }
    }

    public String header(String name) {
        return headers.get(name.toLowerCase(Locale.US));
    }

    public String p(String name) {
        return params.get(name);
    }

    public String p(String name, String def) {
        String v = params.get(name);
        return v == null ? def : v;
    }

    public int i(String name, int def) {
        String v = params.get(name);
        if (v == null) {
            return def;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public long l(String name, long def) {
        String v = params.get(name);
        if (v == null) {
            return def;
        }
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public int member() {
        return token == null ? 0 : token.member;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            into.put(decode(name), decode(value));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private void parseMultipart(String type) {
        int b = type.indexOf("boundary=");
        if (b < 0) {
            return;
        }
        String boundary = type.substring(b + 9).trim();
        if (boundary.startsWith("\"") && boundary.endsWith("\"")) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        int semi = boundary.indexOf(';');
        if (semi >= 0) {
            boundary = boundary.substring(0, semi);
        }
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the boundary
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int next = indexOf(body, delim, headEnd + 4);
            if (next < 0) {
                break;
            }
            int end = next - 2; // CRLF before the next boundary
            byte[] content = new byte[Math.max(0, end - (headEnd + 4))];
            System.arraycopy(body, headEnd + 4, content, 0, content.length);
            String name = null;
            boolean isFile = false;
            for (String line : head.split("\r\n")) {
                if (line.toLowerCase(Locale.US).startsWith("content-disposition")) {
                    name = attr(line, "name");
                    isFile = attr(line, "filename") != null;
                }
            }
            if (name != null) {
                if (isFile) {
                    files.put(name, content);
                } else {
                    params.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String attr(String line, String key) {
        String marker = key + "=\"";
        int i = 0;
        while ((i = line.indexOf(marker, i)) >= 0) {
            char before = i == 0 ? ' ' : line.charAt(i - 1);
            if (before == ' ' || before == ';') {
                int end = line.indexOf('"', i + marker.length());
                return end < 0 ? null : line.substring(i + marker.length(), end);
            }
            i += marker.length();
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
