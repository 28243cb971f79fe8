/*
 * Checks three helpers. AesEncryptor's output must decrypt with a plain JDK cipher, sha1Hex must
 * give the known digest of "abc", and ModelFileCopier must copy the model assets without
 * overwriting files already there.
 */
package com.lanrafen.liveness.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {

    @Test
    public void aesEncryptDecryptsBackAndRefusesEmptyTextOrABadKey() throws Exception {
        String key = "0123456789abcdef";
        String encrypted = AesEncryptor.aesEncrypt("活体 liveness", key);
        // Decrypting with an independently built cipher and a fixed IV pins the mode, padding, key
        // bytes, IV and Base64 that aesEncrypt uses. The non-ASCII text also checks UTF-8.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"),
                new IvParameterSpec("*%66&9SlKM68Jh@*".getBytes("UTF-8")));
        assertEquals("活体 liveness", new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), "UTF-8"));
        assertNull(AesEncryptor.aesEncrypt("", key));
        // 5 bytes is not a valid AES key length (16, 24 or 32), and the call must return null
        // rather than throw.
        assertNull(AesEncryptor.aesEncrypt("text", "short"));
    }

    @Test
    public void sha1Hex() {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", DigestUtil.sha1Hex("abc"));
    }

    @Test
    public void modelFilesAreCopiedOnceAndExistingOnesLeftAlone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getFilesDir(), "models");
        ModelFileCopier.copyModelFiles(app, dir.getPath());
        File xml = new File(dir, "frontalface_ymt.xml");
        File bin = new File(dir, "model.bin");
        byte[] asset = new byte[(int) bin.length()];
        app.getAssets().open("model.bin").read(asset);
        assertEquals(new String(asset, "UTF-8"), new String(Files.readAllBytes(bin.toPath()), "UTF-8"));

        // Overwriting one copy and copying again shows that existing files are skipped.
        Files.write(xml.toPath(), "mine".getBytes("UTF-8"));
        ModelFileCopier.copyModelFiles(app, dir.getPath());
        assertEquals("mine", new String(Files.readAllBytes(xml.toPath()), "UTF-8"));
    }
}
