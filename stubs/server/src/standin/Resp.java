// Part of the stand-in for the cloud servers: one answer (status, headers, body).
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class Resp {
    public int status;
    public byte[] body;
    public String contentType;
    public final Map<String, String> headers = new LinkedHashMap<>();

    public Resp(int status, byte[] body, String contentType) {
        this.status = status;
        this.body = body == null ? new byte[0] : body;
        this.contentType = contentType;
    }

    public static Resp json(int status, JsonElement json) {
        return new Resp(status, json.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    public static Resp ok(JsonElement json) {
        return json(200, json);
    }

    public static Resp ok() {
        return json(200, new JsonObject());
    }

    public static Resp text(int status, String text) {
        return new Resp(status, text.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
    }

    /** {error_code, error_msg} with the HTTP status taken from the first three digits. */
    public static Resp error(int errorCode, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("error_code", errorCode);
        o.addProperty("error_msg", msg);
        return json(errorCode / 100, o);
    }

    public static Resp oauthError(int status, String error, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("error_description", description);
        return json(status, o);
    }

    public Resp header(String name, String value) {
        headers.put(name, value);
        return this;
    }
}
