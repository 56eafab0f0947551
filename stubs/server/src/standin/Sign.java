// Part of the stand-in for the cloud servers: the request sign, made the same way as the app makes it.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Sign {

    /**
     * HMAC-SHA1 of the UTF-8 seed keyed with the UTF-8 secret, in standard Base64 without line
     * breaks.
     */
    public static String computeSign(String seed, String secret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((secret == null ? "" : secret).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] digest = mac.doFinal((seed == null ? "" : seed).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The values of all params but "sign", in key order (String.compareTo), joined with "\n".
     * Null values and excluded keys are skipped, except the last key's value, which is always
     * appended ("null" for null).
     */
    public static String buildSeed(Map<String, String> params, List<String> exclude) {
        List<String> keys = new ArrayList<>(params.keySet());
        keys.remove("sign");
        Collections.sort(keys);
        StringBuilder seed = new StringBuilder();
        int count = keys.size();
        if (count == 0) {
            return "";
        }
        for (int i = 0; i < count - 1; i++) {
            String key = keys.get(i);
            if (exclude != null && exclude.contains(key)) {
                continue;
            }
            String value = params.get(key);
            if (value != null) {
                seed.append(value).append("\n");
            }
        }
        seed.append(params.get(keys.get(count - 1)));
        return seed.toString();
    }

    public static String sign(Map<String, String> params, List<String> exclude, String secret) {
        return computeSign(buildSeed(params, exclude), secret);
    }

    /**
     * A param whose value is null is not sent at all; when it was the last key the app still
     * signed "null" for it, so that seed is accepted too.
     */
    public static boolean verify(Map<String, String> params, List<String> exclude, String secret) {
        String given = params.get("sign");
        if (given == null) {
            return false;
        }
        String seed = buildSeed(params, exclude);
        if (given.equals(computeSign(seed, secret))) {
            return true;
        }
        String withNull = params.size() > 1 ? seed + "\nnull" : "null";
        return given.equals(computeSign(withNull, secret));
    }
}
