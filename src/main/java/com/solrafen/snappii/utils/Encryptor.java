/*
 * Encrypts and decrypts with AES in CBC mode with PKCS5 padding, using the same key and IV in
 * every call. Strings pass through UTF-8 and URL-safe Base64 without line breaks. The config file
 * is read whole from the assets and decrypted as raw bytes.
 */
package com.solrafen.snappii.utils;

import android.content.res.AssetManager;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;

import timber.log.Timber;

/**
 * AES-128/CBC/PKCS5 with the app's fixed key and iv. Requests travel as URL-safe Base64 of the cipher text,
 * the bundled config file is the raw cipher text of its UTF-8 JSON.
 */
public class Encryptor {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final byte[] KEY = "Snappii-AppKey16".getBytes(UTF_8);
    private static final byte[] IV = "Snappii-InitVec1".getBytes(UTF_8);
    private static final int BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP;

    public static String Encrypt(String text) {
        return Base64.encodeToString(crypt(Cipher.ENCRYPT_MODE, text.getBytes(UTF_8)), BASE64_FLAGS);
    }

    public static String decryptToString(String encrypted) {
        try {
            return new String(crypt(Cipher.DECRYPT_MODE, Base64.decode(encrypted, BASE64_FLAGS)), UTF_8);
        } catch (RuntimeException e) {
            Timber.w(e, "Can't decrypt: %s", encrypted);
            return "";
        }
    }

    public static String DecryptConfig(AssetManager assets, String fileName) throws IOException {
        try (InputStream in = assets.open(fileName)) {
            // Unlike decryptToString, this lets a failed decryption throw IllegalStateException,
            // and a missing or unreadable asset throws IOException.
            return new String(crypt(Cipher.DECRYPT_MODE, IOUtils.toByteArray(in)), UTF_8);
        }
    }

    /**
     * A new Cipher per call keeps calls independent, since a Cipher holds state between init and
     * doFinal; security errors are rethrown unchecked.
     */
    private static byte[] crypt(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
