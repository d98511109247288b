/*
 * Stores per-user text files under a root directory, each addressed by a subdirectory name and a
 * file name. Both names go through resolve, which rejects paths that leave their parent. Each file
 * has its own read/write lock, so reads of a file can run together while a write to it is
 * exclusive. Reading a missing file returns a default body for its MIME type. Writing goes to a
 * temporary file first, then replaces the old file, which is kept as a backup.
 */
package com.elbenia.sflowtrend.server;

import com.elbenia.sflowtrend.http.MimeType;
import com.elbenia.sflowtrend.support.FileUtil;
import com.elbenia.sflowtrend.support.ReadWriteLockMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.EnumMap;
import java.util.Map;

public class UserFileManager {

    private static final Charset utf8 = Charset.forName("UTF-8");
    /**
     * Bodies served for files not yet written: "{}" for JSON and empty text for CSS; other types
     * get the empty string as well.
     */
    private static final Map<MimeType,String> defaultContents = new EnumMap<>(MimeType.class);

    static {
        defaultContents.put(MimeType.applicationJson, "{}");
        defaultContents.put(MimeType.textCss, "");
    }

    private File rootDir;
    private ReadWriteLockMap<File> fileLocks = new ReadWriteLockMap<>();

    UserFileManager(File rootDir) throws IOException {
        this.rootDir = rootDir;
        FileUtil.ensureDirectory(rootDir, "UserFileManager.UserFileManager");
    }

    private static File resolve(File base, String name) throws IOException {
        File file = new File(base, name);
        String basePath = base.getCanonicalPath();
        // The trailing separator stops a sibling such as /root2 from passing as inside /root. E.g.
        // base /root with name "../x" resolves to /x, which is rejected.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        String path = file.getCanonicalPath();
        if(!path.equals(basePath) && !path.startsWith(prefix))
            throw new IOException("Invalid file name: " + name);
        return file;
    }

    void readFile(String dirName, String fileName, MimeType mimeType, Writer writer)
            throws IOException {
        // The directory is checked against rootDir first, then the file against that directory, so
        // neither name can escape.
        File dir = resolve(rootDir, dirName);
        File file = resolve(dir, fileName);
        try {
            fileLocks.lock(file, false);
            // The directory is created even on reads.
            dir.mkdirs();
            if(file.canRead()) {
                InputStreamReader rdr =
                        new InputStreamReader(new FileInputStream(file), utf8);
                try {
                    FileUtil.copy(rdr, writer);
                } finally {
                    rdr.close();
                }
            } else {
                // No file yet: serve the default contents for the type
                String contents = defaultContents.get(mimeType);
                if(contents == null) contents = "";
                StringReader rdr = new StringReader(contents);
                try {
                    FileUtil.copy(rdr, writer);
                } finally {
                    rdr.close();
                }
            }
        } finally {
            fileLocks.unlock(file, false);
        }
    }

    void writeFile(String dirName, String fileName, Reader reader)
            throws IOException {
        File dir = resolve(rootDir, dirName);
        File file = resolve(dir, fileName);
        try {
            fileLocks.lock(file, true);
            dir.mkdirs();
            // Write to a temporary file, keep the old file as a backup, then swap in the new one
            File tempFile = new File(file.getPath() + "#");
            OutputStreamWriter wrt =
                    new OutputStreamWriter(new FileOutputStream(tempFile), utf8);
            try {
                // Copies the caller's reader to the end but does not close it; both reads and
                // writes use UTF-8.
                FileUtil.copy(reader, wrt);
            } finally {
                wrt.close();
            }
            File backup = new File(file.getPath() + "~");
            // Only one backup is kept: the previous "~" file is deleted and the current file takes
            // its place. A failure while copying above leaves the current file untouched, since
            // only the "#" file was written.
            backup.delete();
            file.renameTo(backup);
            tempFile.renameTo(file);
        } finally {
            fileLocks.unlock(file, true);
        }
    }
}
