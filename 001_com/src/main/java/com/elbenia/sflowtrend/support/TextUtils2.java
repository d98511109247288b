/*
 * Small static text helpers: one reads an entire stream into a string with a given charset, and
 * the others join items with a delimiter.
 */
package com.elbenia.sflowtrend.support;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

//
// Read all text from a stream – and other useful text-related functions
//
public class TextUtils2 {
    /**
     * Closes inStream through the reader when done. Reads repeat until read returns -1, and a
     * zero-count read appends nothing.
     */
    public static String readFully(InputStream inStream, Charset charset) throws IOException {
        char[] buffer = new char[128];
        StringBuilder builder = new StringBuilder();
        try (Reader reader = new InputStreamReader(inStream, charset)) {
            for (int count; (count = reader.read(buffer, 0, buffer.length)) >= 0; ) {
                if (count > 0) builder.append(buffer, 0, count);
            }
        }
        return builder.toString();
    }

    /**
     * A null iterable appends nothing. Items go through StringBuilder.append(Object), so a null
     * item becomes "null". Example: [a, b, c] with ", " appends "a, b, c".
     */
    public static void appendJoined(Iterable<?> strings, StringBuilder buffer, String delimiter) {
        if (strings != null) {
            boolean firstSeen = true;
            for (Object string : strings) {
                if (firstSeen) firstSeen = false;
                else buffer.append(delimiter);
                buffer.append(string);
            }
        }
    }

    public static String join(Iterable<?> strings, String delimiter) {
        StringBuilder buffer = new StringBuilder();
        appendJoined(strings, buffer, delimiter);
        return buffer.toString();
    }
}
