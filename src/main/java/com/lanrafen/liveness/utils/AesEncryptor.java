/*
 * Encrypts a string with AES in CBC mode with PKCS5 padding, using the UTF-8 bytes of the given
 * key and a fixed IV, and returns the ciphertext as Base64 without line breaks.
 */
package com.lanrafen.liveness.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesEncryptor {
    private static final String ivParameter = "*%66&9SlKM68Jh@*";// 初始化向量

    // AES/CBC 加密后以 Base64 编码返回，失败时返回 null
    public static String aesEncrypt(String plainText, String aesKey) {
        // Null or empty text, a null key, and a key whose UTF-8 length is not 16, 24 or 32 bytes
        // all end in the same null return, so callers cannot tell these cases apart.
        try {
            if (plainText != null && plainText.length() != 0) {
                byte[] plainBytes = plainText.getBytes("UTF-8");
                byte[] iv = ivParameter.getBytes("UTF-8");
                byte[] keyBytes = aesKey.getBytes("UTF-8");
                SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
                byte[] encrypted = cipher.doFinal(plainBytes);
                return Base64.encodeToString(encrypted, Base64.NO_WRAP);
            }
        } catch (Exception exception) {
        }
        return null;
    }
}
