package com.solrafen.snappii.network;

import com.solrafen.snappii.utils.Decompressor;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Turns a processor response body into text: gunzips it when the request asked for compression.
 * Responses are never encrypted: every request sends encodeResponse=false.
 */
class ApiResponseHandler {
    private final boolean compressed;

    private ApiResponseHandler(boolean compressed) {
        this.compressed = compressed;
    }

    static ApiResponseHandler bypass() {
        return new ApiResponseHandler(false);
    }

    String handleToString(InputStream inputStream) throws IOException {
        InputStream in = compressed ? Decompressor.decompress(inputStream) : inputStream;
        return IOUtils.toString(in, "UTF-8");
    }

    static class Builder {
        private boolean compression;

        Builder useCompression(boolean compression) {
            this.compression = compression;
            return this;
        }

        Builder useEncryption(boolean encryption) {
            return this;
        }

        ApiResponseHandler build() {
            return new ApiResponseHandler(compression);
        }
    }
}
