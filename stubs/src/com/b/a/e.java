// Stands in for Gson under its obfuscated name; hands on to com.google.gson.Gson.
package com.b.a;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class e {

    private final Gson gson = new Gson();

    /**
     * toJson(Object)
     */
    public String a(Object src) {
        return gson.toJson(src);
    }

    /**
     * fromJson(String, Class)
     */
    public <T> T a(String json, Class<T> classOfT) throws r {
        try {
            return gson.fromJson(json, classOfT);
        } catch (JsonParseException ex) {
            throw new r(ex);
        }
    }
}
