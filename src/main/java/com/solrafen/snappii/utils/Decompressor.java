/*
 * Wraps a stream in gzip decompression with an 8 KiB buffer and reads the gzip header at once.
 */
package com.solrafen.snappii.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class Decompressor {

    public static InputStream decompress(InputStream inputStream) throws IOException {

        return new GZIPInputStream(inputStream, 8 * 1024);
    }
}
