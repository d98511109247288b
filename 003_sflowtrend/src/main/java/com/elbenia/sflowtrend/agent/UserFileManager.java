/*
 * Serves reads and writes of files under one base directory. Each call builds dir and file from
 * baseDir, path and filename, and rejects any that resolve outside the base. It holds the
 * fileLocks entry for that file for the whole operation. readFile streams UTF-8 text, or a
 * per-MimeType default, to a Writer; writeFile streams a Reader into a '#' temp file, then swaps
 * it in and keeps the old file as '~'.
 */
package com.elbenia.sflowtrend.agent;

import com.elbenia.sflowtrend.support.FileUtil;
import com.elbenia.sflowtrend.core.LockMap;
import com.elbenia.sflowtrend.http.MimeType;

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

/**
 * Reads and writes user files below a base directory. A write goes to a
 * temporary file that then replaces the original, keeping the previous
 * version as a backup. Missing files read as default content for their type.
 */

public class UserFileManager {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static final Map<MimeType,String> defaultContent =
	new EnumMap<MimeType,String>(MimeType.class);

    static {
	// Only JSON has non-empty default content, so a missing JSON file reads as an empty object and
	// any other type reads as empty text.
	defaultContent.put(MimeType.applicationJson, "{}");
	defaultContent.put(MimeType.textCss, "");
    }

    private File baseDir;
    private LockMap<File> fileLocks = new LockMap<File>();

    UserFileManager(File root) throws IOException {
	baseDir = root;
	FileUtil.ensureDirectory(baseDir,
			       "UserFileManager.UserFileManager");
    }

    void readFile(String path, String filename,
		  MimeType type, Writer out) throws IOException {
	File dir = new File(baseDir, path);
	File file = new File(dir, filename);
	checkInsideBase(dir);
	checkInsideBase(file);

	try {
	    fileLocks.acquire(file);

	    dir.mkdirs();

	    if (file.canRead()) {
		try (InputStreamReader in = new InputStreamReader(new FileInputStream(file),
							       UTF8)) {
		    FileUtil.copy(in, out);
		}
	    }
	    else {
		String content = defaultContent.get(type);
		if (content == null) content = "";
		try (StringReader in = new StringReader(content)) {
		    FileUtil.copy(in, out);
		}
	    }
	}
	finally {
	    fileLocks.release(file);
	}
    }

    void writeFile(String path, String filename, Reader in) throws IOException {
	File dir = new File(baseDir, path);
	File file = new File(dir, filename);
	checkInsideBase(dir);
	checkInsideBase(file);

	try {
	    fileLocks.acquire(file);
	    dir.mkdirs();

	    // The new content is written in full to the temp file first, e.g. settings.json# for
	    // settings.json, so a failed copy leaves the current file untouched.
	    File tmp = new File(file.getPath() + '#');
	    try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(tmp), UTF8)) {
		FileUtil.copy(in, out);
	    }

	    File prev = new File(file.getPath() + '~');
	    prev.delete();
	    file.renameTo(prev);
	    tmp.renameTo(file);
	}
	finally {
	    fileLocks.release(file);
	}
    }

    private void checkInsideBase(File f) throws IOException {
	// Canonical forms resolve '..' and symbolic links before comparing, and Path.startsWith
	// matches whole name elements, so ../other or a sibling directory such as base2 is refused.
	if (!f.getCanonicalFile().toPath().startsWith(baseDir.getCanonicalFile().toPath())) {
	    throw new IOException("UserFileManager: path outside base directory: " + f);
	}
    }
}
