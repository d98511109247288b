/*
 * File helpers: one makes sure a directory exists, the other copies every character from a Reader
 * to a Writer.
 */
package com.elbenia.sflowtrend.support;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

public class FileUtil {

    /**
     * Returns true only if the directory already existed. A failed mkdirs is caught by the
     * isDirectory check, which also throws when the path is a regular file.
     */
    public static boolean ensureDirectory(File dir, String nameForErrMsg) throws IOException {

        boolean existedAlready = true;
        if (!dir.exists()) {
            existedAlready = false;
            dir.mkdirs();
        }

        if (dir.isDirectory()) {
            return existedAlready;
        } else {
            throw new IOException(nameForErrMsg + ": " + dir + " is not a directory");
        }
    }

    public static void copy(Reader in, Writer out) throws IOException {
        char[] buff = new char[1024];
        int len;

        // Neither stream is closed or flushed here; that is left to the caller.
        while ((len = in.read(buff)) != -1) {
            out.write(buff, 0, len);
        }
    }


}
