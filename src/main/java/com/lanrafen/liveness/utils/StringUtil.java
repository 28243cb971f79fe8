/*
 * Null and zero-length strings count as empty; a string of spaces does not.
 */
package com.lanrafen.liveness.utils;

public final class StringUtil {

    public static boolean isNotEmpty(String str) {
        return str != null && str.length() != 0;
    }
}
