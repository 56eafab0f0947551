/*
 * Encrypts files into a cache format and decrypts them back. Encrypted output starts with a
 * 32-byte header from buildHeader: 16 marker bytes, the size bytes from DateUtil.longToBytes, then
 * 8 zero bytes. The content follows, run through ByteCipher in 8192-byte buffers. isEncrypted
 * recognises such files by the marker. The key is derived once from keySeed and cached under a
 * lock until clearKey, and a single shared instance is created lazily through a holder class.
 */
package com.velvovik.cloud.crypto;

import com.velvovik.cloud.account.CloudHelper;
import com.velvovik.library.util.ByteCipher;
import com.velvovik.library.util.DateUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * 文件加解密工具
 */

public class FileMover {

    private FileMover() {

    }

    public static FileMover getInstance() {
        return FileEncryptorHolder.instance;
    }

    /**
     * Reads up to 32 bytes and compares the first 16 with magicHeader. A missing, unreadable or
     * empty file leaves the buffer zero-filled, which fails the comparison, so the method returns
     * false rather than throwing.
     */
    public boolean isEncrypted(String path) {
        boolean ret;
        byte[] bytes = new byte[16];
        try {
            File file = new File(path);
            byte[] buffer = new byte[32];
            FileInputStream inputStream = new FileInputStream(file);
            int len = inputStream.read(buffer, 0, 32);
            inputStream.close();
            if (len != -1) {
                System.arraycopy(buffer, 0, bytes, 0, 16);
            }
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }

        ret = Arrays.equals(bytes, magicHeader);
        return ret;
    }

    /**
     * Lays out the header with the marker first, the size bytes right after it, and the padding
     * bytes filling the rest of the 32.
     */
    public byte[] buildHeader(long size) {
        byte[] header = new byte[32];

        byte[] magic = magicHeader;
        byte[] len = DateUtil.longToBytes(size);

        System.arraycopy(magic, 0, header, 0, magic.length);
        System.arraycopy(len, 0, header, magic.length, len.length);
        System.arraycopy(padding, 0, header, magic.length + len.length, padding.length);

        return header;
    }

    /**
     * Derives the key on first use and returns the same cached array until clearKey runs. The lock
     * keeps concurrent callers from deriving it twice.
     */
    public byte[] getKey() {
        synchronized (keyLock) {
            if (cachedKey == null) {
                cachedKey = CloudHelper.deriveKey(keySeed, 0x28);
            }
            return cachedKey;
        }
    }

    public void clearKey() {
        synchronized (keyLock) {
            cachedKey = null;
        }
    }

    /**
     * Stores a downloaded or uploaded temp file encrypted at its cache path. The caller deletes
     * the temp file.
     */
    public boolean move(File inputFile, File outputFile) {
        return encryptFile(inputFile, outputFile);
    }

    /**
     * Behaves exactly like move.
     */
    public boolean moveFile(File inputFile, File outputFile) {
        return encryptFile(inputFile, outputFile);
    }

    /**
     * True for files that already carry the marker.
     */
    public boolean needsMove(String path) {
        return isEncrypted(path);
    }

    /**
     * Writes a plain copy of an encrypted cache file.
     */
    public void copyFile(File inputFile, File outputFile) throws IOException {
        decryptFile(inputFile, outputFile);
    }

    public void clearAll() {
        clearKey();
    }

    /**
     * Returns the derived key, not keySeed itself.
     */
    public byte[] getSeed() {
        return getKey();
    }

    /**
     * Returns false when the input file cannot be opened; otherwise encryptStream closes the
     * stream.
     */
    public boolean encryptFile(File inputFile, File outputFile) {
        boolean ret = false;
        try {
            FileInputStream inputStream = new FileInputStream(inputFile);
            ret = encryptStream(inputStream, outputFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return ret;
    }

    public boolean encryptStream(InputStream inputStream, File outputFile) {
        // Creates the parent folders and the output file if needed, writes the header, then
        // encrypts buffer by buffer. Any exception returns false. A failed createNewFile is only
        // logged, because FileOutputStream creates the file itself.
        try {
            //createFile
            if (!outputFile.getParentFile().isDirectory()) {
                outputFile.getParentFile().mkdirs();
            }
            if (!outputFile.exists()) {
                try {
                    outputFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            FileOutputStream fileOutputStream = new FileOutputStream(outputFile);

            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);

            // The size stored in the header is inputStream.available() at this point; for a file
            // stream this is normally the number of bytes left in the file.
            byte[] header = buildHeader(inputStream.available());
            bufferedOutputStream.write(header, 0, header.length);

            byte[] temp = new byte[8192];
            int len = bufferedInputStream.read(temp);
            while (len != -1) {
                // A new ByteCipher is built from the key for every buffer, so each block is
                // transformed on its own, as in decryptFile. Only the first len bytes of the
                // result are written.
                ByteCipher cipher = new ByteCipher(getKey());
                temp = cipher.encrypt(temp);
                bufferedOutputStream.write(temp, 0, len);
                len = bufferedInputStream.read(temp);
            }

            inputStream.close();
            bufferedInputStream.close();
            bufferedOutputStream.close();

            return true;
        } catch (Exception e) {
            return false;
        }
    }


    public void decryptFile(File inputFile, File outputFile) throws IOException {
        if (!outputFile.getParentFile().isDirectory()) {
            outputFile.getParentFile().mkdirs();
        }
        if (!outputFile.exists()) {
            outputFile.createNewFile();
        }

        InputStream in = new FileInputStream(inputFile);
        FileOutputStream fos = new FileOutputStream(outputFile);

        BufferedInputStream bufferedInputStream = new BufferedInputStream(in);
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fos);

        // Skips the 32-byte header without reading the stored size; the plain output is whatever
        // follows the header.
        bufferedInputStream.skip(32);
        byte[] temp = new byte[8192];

        int len = bufferedInputStream.read(temp);

        while (len != -1) {
            ByteCipher cipher = new ByteCipher(getKey());
            temp = cipher.decrypt(temp);
            bufferedOutputStream.write(temp, 0, len);
            len = bufferedInputStream.read(temp);
        }

        in.close();
        bufferedInputStream.close();
        bufferedOutputStream.close();
    }

    /**
     * The marker that identifies an encrypted file: buildHeader writes it and isEncrypted compares
     * against it.
     */
    private static final byte[] magicHeader = {0x60, 0x36, (byte) 0xb6, 0x48, (byte) 0xdf, (byte) 0x8d, 0x4e, 0x13, (byte) 0x9a, (byte) 0xf7,
            (byte) 0xfe, (byte) 0xb1, (byte) 0xd6, (byte) 0xeb, 0x4e, (byte) 0x81};

    // 占位密钥种子，需替换为实际值
    public static final byte[] keySeed = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * Guarded by keyLock; null until getKey runs and again after clearKey.
     */
    private byte[] cachedKey;

    private final Object keyLock = new Object();

    private static final byte[] padding = new byte[8];

    /**
     * The instance is created when getInstance first touches this holder class, and class
     * initialisation makes that creation thread-safe.
     */
    private static class FileEncryptorHolder {
        private static final FileMover instance = new FileMover();
    }
}
