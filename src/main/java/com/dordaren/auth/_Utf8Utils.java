/*
 * Static UTF-8 helpers: one form-encodes a single field value, and the other reads a stream to its
 * end and closes it.
 */
package com.dordaren.auth;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * UTF-8 helpers for the requests of DordarenServerAuth
 */
final class _Utf8Utils {
    /**
     * No instances; the members are static
     */
    private _Utf8Utils() {
    }

    /**
     * Form-encode one value as UTF-8
     * @param value The value to encode
     * @return The value, encoded for an application/x-www-form-urlencoded body
     */
    static String urlEncode(String value) {
        // Reserved characters are escaped and spaces become '+', so "a&b=c" becomes "a%26b%3Dc"
        // and cannot split a form field, and "ä" becomes "%C3%A4".
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Read a whole stream as UTF-8 text, then close it
     * @param in The stream to read
     * @return The text of the stream
     * @throws IOException If the stream cannot be read
     */
    static String streamToString(InputStream in) throws IOException {
        // Closing the parameter through try-with-resources happens even when reading fails, so the
        // caller must not use the stream afterwards.
        try (in) {
            // The whole body is held in memory, and malformed UTF-8 bytes are replaced rather than
            // rejected.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
