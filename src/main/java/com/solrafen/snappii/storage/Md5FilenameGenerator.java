/*
 * Turns a string into a filename by hashing its bytes with MD5 and writing the hash as a base-36
 * number.
 */
package com.solrafen.snappii.storage;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import timber.log.Timber;

public class Md5FilenameGenerator implements FilenameGenerator {

    @Override
    public String generate(String url) {
        byte[] md5 = getMD5(url.getBytes());
        // The digest is read as a signed BigInteger, so abs drops any minus sign; null is returned
        // when MD5 is unavailable.
        return md5 == null ? null : new BigInteger(md5).abs().toString(36);
    }

    private byte[] getMD5(byte[] data) {
        byte[] hash = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(data);
            hash = digest.digest();
        } catch (NoSuchAlgorithmException e) {
            Timber.e(e);
        }
        return hash;
    }
}
