// Stands in for Gson's JsonSyntaxException under its obfuscated name; e throws it when the JSON cannot be parsed.
package com.b.a;

public class r extends RuntimeException {

    public r(Throwable cause) {
        super(cause);
    }
}
