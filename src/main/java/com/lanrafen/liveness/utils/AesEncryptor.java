package com.lanrafen.liveness.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesEncryptor {
    private static final String ivParameter = "*%66&9SlKM68Jh@*";// 初始化向量

    // AES/CBC 加密后以 Base64 编码返回，失败时返回 null
    public static String aesEncrypt(String plainText, String aesKey) {
        try {
            if (plainText != null && plainText.length() != 0) {
                byte[] encrypted = plainText.getBytes("UTF-8");
                byte[] iv = ivParameter.getBytes("UTF-8");
                byte[] e_content = aesKey.getBytes("UTF-8");
                SecretKeySpec myKey;
                myKey = new SecretKeySpec(e_content, "AES");
                Cipher ci = Cipher.getInstance("AES/CBC/PKCS5Padding");
                ci.init(Cipher.ENCRYPT_MODE, myKey, new IvParameterSpec(iv));
                byte[] d_content = ci.doFinal(encrypted);
                return Base64.encodeToString(d_content, Base64.NO_WRAP);
            }
        } catch (Exception exception) {
        }
        return null;
    }
}
