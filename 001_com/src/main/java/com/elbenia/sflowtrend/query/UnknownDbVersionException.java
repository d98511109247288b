package com.elbenia.sflowtrend.query;

import java.io.File;
import java.io.IOException;

/**
 * Thrown when a stored table file has a version this program cannot read.
 */
public class UnknownDbVersionException extends IOException {
    private static final long serialVersionUID = 1L;

    public UnknownDbVersionException(String className, String method, long version, File file) {
        super(className + "." + method + ": unknown version " + version + " of " + file);
    }
}
