package com.privitia.lecturecapturelib.play;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts downloaded HLS keys with a secret string. The SHA-256 digest of the string gives the
 * AES key (its first 16 bytes) and the IV (its last 16). Data is processed in blocks of 16 bytes,
 * each with AES/CTR from that IV, so the output has the input's length and any prefix of a block
 * can be read back: DownloadService encrypts a file block by block and writes only the bytes it
 * read of each.
 */
public class CipherUtils {

    private static final int BLOCK_SIZE = 16;

    public static byte[] Encrypt(byte[] data, String key) {
        return crypt(Cipher.ENCRYPT_MODE, data, key);
    }

    public static byte[] Decrypt(byte[] data, String key) {
        return crypt(Cipher.DECRYPT_MODE, data, key);
    }

    private static byte[] crypt(int mode, byte[] data, String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            SecretKeySpec keySpec = new SecretKeySpec(digest, 0, 16, "AES");
            IvParameterSpec iv = new IvParameterSpec(digest, 16, 16);
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            byte[] result = new byte[data.length];
            for (int offset = 0; offset < data.length; offset += BLOCK_SIZE) {
                cipher.init(mode, keySpec, iv);
                cipher.doFinal(data, offset, Math.min(BLOCK_SIZE, data.length - offset), result, offset);
            }
            return result;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
