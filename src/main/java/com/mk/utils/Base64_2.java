package com.mk.utils;

import android.util.Base64;

import java.io.IOException;

/**
 * Standard Base64 (RFC 4648 alphabet, "=" padding) on one line. The output goes into HTTP Basic
 * Authorization headers, HMAC signatures and XML attributes, so it never holds line breaks.
 * Built on android.util.Base64, which every API level the app supports provides.
 */
public class Base64_2 {

    private Base64_2() {
    }

    public static String encodeBytes(byte[] source) {
        return Base64.encodeToString(source, Base64.NO_WRAP);
    }

    /**
     * Decodes text. Characters outside the alphabet, such as line breaks, are skipped; null input
     * or a bad length or padding throws IOException.
     */
    public static byte[] decode(String s) throws IOException {
        if (s == null)
            throw new IOException("Base64 decode: no input");
        try {
            return Base64.decode(s, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException("Base64 decode: " + e.getMessage(), e);
        }
    }
}
