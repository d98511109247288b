package com.elbenia.sflowtrend.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

public class TextUtil {
    // standard text file read size
    private static final int READ_SIZE = 128;

    //
    // Read the given input stream text into a string, using the given charset.
    //

    public static String readStream(InputStream stream, Charset charSet) throws IOException {
        char[] buf = new char[READ_SIZE];
        int count;

        StringBuilder text = new StringBuilder();

        try (Reader reader = new InputStreamReader(stream, charSet)) {
            do {
                // read returns -1 only at end of stream; a zero count keeps looping without
                // appending.
                if ((count = reader.read(buf, 0, buf.length)) > 0)
                    text.append(buf, 0, count);
            } while (count >= 0);
        }

        return text.toString();
    }

    //
    // Append the given items with the given separator to the given StringBuilder.
    //

    public static void appendJoined(Iterable<?> items, StringBuilder string, String glue) {
        if (items != null) {
            boolean isFirst = true;

            for (Object item : items) {
                // Glue goes only between items; a null or empty iterable appends nothing.
                if (isFirst)
                    isFirst = false;
                else
                    string.append(glue);
                string.append(item);
            }
        }
    }

    //
    // Return a string with the given string representations joined by the specified glue.
    //

    public static String join(Iterable<?> items, String glue) {
        StringBuilder string = new StringBuilder();
        TextUtil.appendJoined(items, string, glue);

        return string.toString();
    }

}
