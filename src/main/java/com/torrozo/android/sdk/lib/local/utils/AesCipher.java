/*
 * Encrypts and decrypts strings with AES in CBC mode and carries the ciphertext as Base64 text.
 * init() derives the key into the static keyBytes. encrypt and decrypt both read that shared key
 * and the same static IV, so decrypt reverses encrypt only after init has run. Every failure in
 * encrypt or decrypt is swallowed and returned as null.
 */
package com.torrozo.android.sdk.lib.local.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class AesCipher {
    private static String ivHex = "0102030405060708";
    private static String keySeedPrefix = "com.torrozo";
    private static String keySeedSuffix = ".android.sdk";
    private static String algorithm = "AES";
    private static String transformation = "AES/CBC/PKCS7Padding";
    private static SecretKeySpec secretKey;
    private static byte[] keyBytes;
    /**
     * Built once at class load with the platform default charset. AES/CBC needs a 16-byte IV, so
     * ivHex must stay 16 single-byte characters.
     */
    private static byte[] ivBytes = ivHex.getBytes();

    // Derives the AES key from the SHA-1 digest of the seed, truncated to 16 bytes
    protected static void init() {
        MessageDigest sha = null;
        try {
            String myKey = keySeedPrefix + keySeedSuffix;
            keyBytes = myKey.getBytes("UTF-8");
            sha = MessageDigest.getInstance("SHA-1");
            keyBytes = sha.digest(keyBytes);
            // SHA-1 yields 20 bytes, and copyOf keeps the first 16, giving a 128-bit AES key.
            keyBytes = Arrays.copyOf(keyBytes, 16);
            secretKey = new SecretKeySpec(keyBytes, algorithm);
        } catch (NoSuchAlgorithmException e) {
            // If either exception occurs, keyBytes is left as the raw seed bytes or null, which is
            // not a valid AES key. Later encrypt and decrypt calls then fail and return null.
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    protected static String encrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            // A new key spec is built from keyBytes on each call. If init has not run, keyBytes is
            // null, this constructor throws, and the catch returns null.
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            // getBytes and decrypt's new String both use the platform default charset, so a round
            // trip on the same device restores the text.
            byte[] results = cipher.doFinal(text.getBytes());
            // NO_WRAP keeps the output on one line, and Base64.DEFAULT in decrypt still accepts
            // it.
            return Base64.encodeToString(results, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    protected static String decrypt(String text) {
        try {
            // Invalid Base64, a wrong key or bad padding all throw here or in doFinal and end in a
            // null return.
            byte[] encryptedBytes = Base64.decode(text, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance(transformation);
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            byte[] decrypted = cipher.doFinal(encryptedBytes);
            return new String(decrypted);
        } catch (Exception e) {
            return null;
        }
    }
}
