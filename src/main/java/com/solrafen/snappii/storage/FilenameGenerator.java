package com.solrafen.snappii.storage;

/**
 * Makes a file name for a url (or any key), the same name for the same key.
 */
public interface FilenameGenerator {

    String generate(String url);
}
