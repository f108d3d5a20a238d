/*
 * Encrypts and decrypts strings with AES in CFB8 mode, carrying ciphertext as Base64 text. Key and
 * IV come from the MD5 hex digest of the caller's key plus a fixed salt: the first 16 hex
 * characters are the key and the next 16 are the IV. Whichever worker runs first caches both in
 * static fields, and later calls reuse them. Failures print a stack trace and yield an empty
 * string.
 */
package com.pelnotra.data.sdk.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesHelper {

    /**
     * Empty means not derived yet; once set, later calls do not read their key argument.
     */
    private static String cachedKey = "";
    private static String cachedIv = "";
    private static final char[] HEX_DIGITS =
            new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                    'a', 'b', 'c', 'd', 'e', 'f'};
    private static char[] keySalt = new char[]{'R', 'E', 'P', 'L', 'A', 'C', 'E', '_', 'S', 'A', 'L', 'T'};

    /**
     * Returns the 32-character lowercase hex MD5 of the string, or null if MD5 is unavailable.
     */
    private static String md5Hex(String content) {
        String hexString = null;

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(content.getBytes());
            byte[] data = md5.digest();
            StringBuilder sb = new StringBuilder(data.length << 1);
            for (byte datum : data) {
                // High nibble first, then low: a byte 0xA7 becomes "a7".
                sb.append(HEX_DIGITS[(datum & 240) >> 4]);
                sb.append(HEX_DIGITS[datum & 15]);
            }
            hexString = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hexString;
    }

    public static String encrypt(String content, String key) {
        return aesEncrypt(content, key);
    }

    public static String decrypt(String content, String key) {
        return aesDecrypt(content, key);
    }

    private static String aesEncrypt(String content, String key) {
        if (TextUtils.isEmpty(cachedKey) || TextUtils.isEmpty(cachedIv)) {
            String raw = md5Hex(key + String.valueOf(keySalt));
            // Hex characters are one byte each, so this gives a 16-byte AES-128 key and a 16-byte
            // IV, one AES block.
            cachedKey = raw.substring(0, 16);
            cachedIv = raw.substring(16, 32);
        }

        String result = "";
        byte[] encrypted;
        // CFB8 acts as a stream cipher, so output length equals input length and no padding is
        // needed.
        String CFB8_PADDING = "AES/CFB8/NoPadding";
        String AES = "AES";
        try {
            Cipher cipher = Cipher.getInstance(CFB8_PADDING);
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(cachedKey.getBytes(), AES),
                    new IvParameterSpec(cachedIv.getBytes()));
            encrypted = cipher.doFinal(content.getBytes());
            result = Base64.encodeToString(encrypted, Base64.DEFAULT);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException |
                InvalidKeyException | BadPaddingException | IllegalBlockSizeException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static String aesDecrypt(String encrypt, String key) {
        // Text wrapped in braces is taken as plain JSON and returned as is. Anything else,
        // including empty text, is decrypted, and empty input comes back empty.
        if (TextUtils.isEmpty(encrypt) || !encrypt.startsWith("{") || !encrypt.endsWith("}")) {
            if (TextUtils.isEmpty(cachedKey) || TextUtils.isEmpty(cachedIv)) {
                String raw = md5Hex(key + String.valueOf(keySalt));
                cachedKey = raw.substring(0, 16);
                cachedIv = raw.substring(16, 32);
            }

            byte[] decrypted;
            String CFB8_PADDING = "AES/CFB8/NoPadding";
            String AES = "AES";

            try {
                Cipher cipher = Cipher.getInstance(CFB8_PADDING);
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(cachedKey.getBytes(), AES), new IvParameterSpec(cachedIv.getBytes()));
                // With no padding to verify, a wrong key gives garbled text rather than an
                // exception.
                decrypted = cipher.doFinal(Base64.decode(encrypt, Base64.DEFAULT));
                encrypt = new String(decrypted);
            } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException | IllegalArgumentException e) {
                e.printStackTrace();
                encrypt = "";
            }
        }
        return encrypt;
    }
}
