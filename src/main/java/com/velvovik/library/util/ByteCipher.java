/*
 * Holds one running cipher stream. The constructor mixes the key into a 256-entry permutation.
 * Each encrypt() call continues from the saved x, y and state, so chunks must be fed in order and
 * one instance serves one direction only.
 */
package com.velvovik.library.util;

/**
 * RC4 stream cipher. The output has the length of the input, and decrypting is encrypting again
 * with a new cipher of the same key.
 */
public class ByteCipher {
    private final int[] state = new int[256];
    private int x;
    private int y;

    public ByteCipher(byte[] key) {
        for (int i = 0; i < 256; i++) {
            state[i] = i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            // The key is used cyclically; an empty key throws ArithmeticException from the modulo.
            j = (j + state[i] + (key[i % key.length] & 0xff)) & 0xff;
            int tmp = state[i];
            state[i] = state[j];
            state[j] = tmp;
        }
    }

    public byte[] encrypt(byte[] data) {
        byte[] out = new byte[data.length];
        for (int k = 0; k < data.length; k++) {
            x = (x + 1) & 0xff;
            y = (y + state[x]) & 0xff;
            int tmp = state[x];
            state[x] = state[y];
            state[y] = tmp;
            out[k] = (byte) (data[k] ^ state[(state[x] + state[y]) & 0xff]);
        }
        return out;
    }

    public byte[] decrypt(byte[] data) {
        return encrypt(data);
    }
}
