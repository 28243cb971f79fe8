/*
 * Hashes the UTF-8 bytes of a string with SHA-1 and returns 40 lowercase hex characters.
 */
package com.lanrafen.liveness.utils;

import java.security.MessageDigest;

public final class DigestUtil {

    public static String sha1Hex(String str) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA");//SHA1
            byte[] bytes = digest.digest(str.getBytes("UTF-8"));
            StringBuffer hash = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                int value = bytes[i] & 0xFF;
                // A byte below 16 gets a leading zero, so 0x0a becomes "0a" and every byte yields
                // two characters.
                if (value < 16) {
                    hash.append("0");
                }
                hash.append(Integer.toHexString(value));
            }
            return hash.toString();
        } catch (Throwable th) {
            // sneakyThrow always throws, so the throw keyword here only satisfies the declared
            // return type; the original exception propagates unwrapped.
            throw sneakyThrow(th);
        }
    }

    // 不经包装地重新抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is not checked at runtime, so any Throwable passes through unchanged.
        throw (T) thrown;
    }

}
