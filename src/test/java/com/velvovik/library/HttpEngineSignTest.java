/*
 * Checks HttpEngine's request signature against an HMAC-SHA1 computed here: parameter values are
 * joined with newlines in case-sensitive key order, and the Base64 of the digest must match.
 */
package com.velvovik.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpEngineSignTest {

    /**
     * getToken returns a fixed value so the engine can be built without a sign-in; signExcluding
     * passes its varargs on as a list.
     */
    private static class Engine extends HttpEngine {
        @Override
        public String getToken() {
            return "tok";
        }

        String signExcluding(HashMap<String, String> params, String secret, String... keys) {
            return buildSignExcluding(params, secret, new ArrayList<String>(Arrays.asList(keys)));
        }
    }

    /**
     * Keyed with the secret's UTF-8 bytes; the raw digest is Base64 encoded, the form the engine's
     * result is compared in.
     */
    private static String hmac(String seed, String secret) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(seed.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void signsValuesInCaseSensitiveKeyOrder() throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("b", "2");
        params.put("a", "1");
        params.put("Z", "0");
        // String order puts uppercase first, Z then a then b, so the values sign as 0, 1, 2.
        assertEquals(hmac("0\n1\n2", "secret"), new Engine().buildSign(params, "secret"));
    }

    @Test
    public void skipsNullAndExcludedValuesButAlwaysSignsTheLastKey() throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("filehash", "h");
        params.put("filesize", "9");
        params.put("fullpath", "a/b.txt");
        params.put("mount_id", null);
        params.put("token", null);
        Engine engine = new Engine();
        // Keys sort as filehash, filesize, fullpath, mount_id, token: the two excluded keys and
        // the null mount_id drop out, yet token, the last key, is signed as the text null despite
        // its null value.
        assertEquals(hmac("a/b.txt\nnull", "k"), engine.signExcluding(params, "k", "filehash", "filesize"));
        // Excluding fewer keys changes the signature, so the excluded values were indeed left out
        // of it.
        assertNotEquals(engine.buildSign(params, "k"), engine.signExcluding(params, "k", "filehash"));
    }
}
