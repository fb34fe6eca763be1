package com.solrafen.snappii.utils;

import com.google.gson.JsonParser;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class EncryptorTest {

    @Test
    public void encryptedRequestsDecryptBackAndGarbageDecryptsToNothing() {
        // Mixes '+', '/', '@', '%' and a non-ASCII é, so the round trip covers URL-reserved and
        // multi-byte characters.
        String request = "{\"command\":\"login\",\"email\":\"ann+1@example.com\",\"note\":\"caf\u00e9 / 100%\"}";

        String encrypted = Encryptor.Encrypt(request);

        // travels in URLs and form bodies as it is
        assertFalse(encrypted, encrypted.matches(".*[+/\\s].*"));
        assertEquals(request, Encryptor.decryptToString(encrypted));
        // Input that is not ciphertext decrypts to an empty string instead of throwing.
        assertEquals("", Encryptor.decryptToString("bm90IGVuY3J5cHRlZA"));
    }

    @Test
    public void bundledDefinitionDecryptsToItsSource() throws Exception {
        String source = FileUtils.readFileToString(new File("tools/config/control.json"), StandardCharsets.UTF_8);

        String config = Encryptor.DecryptConfig(RuntimeEnvironment.getApplication().getAssets(), "config/control.bin");

        // Compared as parsed JSON, so whitespace and key order do not matter.
        assertEquals(new JsonParser().parse(source), new JsonParser().parse(config));
    }
}
