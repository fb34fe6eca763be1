package com.solrafen.snappii.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of a text as 32 lower case hex digits.
 */
public final class Md5 {

    private Md5() {
    }

    public static String md5(String input) throws NoSuchAlgorithmException {
        // UTF-8 makes the digest the same whatever the platform charset is. A null input throws
        // NullPointerException.
        byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes(Charset.forName("UTF-8")));
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // Keeps every byte at two digits from 00 to ff. For example, 10 gives "0a", so the
            // result is always 32 characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
