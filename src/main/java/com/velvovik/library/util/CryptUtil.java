/*
 * AES in ECB mode with PKCS5 padding, with a fresh Cipher on every call. Both methods throw the
 * JCE exceptions for a bad key length. Decrypting also throws for bad padding or an input whose
 * length is not a multiple of 16.
 */
package com.velvovik.library.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptUtil {

    /**
     * AES (ECB, PKCS5 padding) decryption; key must be 16, 24 or 32 bytes long.
     */
    public static byte[] decrypt(byte[] data, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    public static byte[] encrypt(byte[] data, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }
}
