package com.elbenia.sflowtrend.ui.reports;

import com.elbenia.sflowtrend.report.Named;
import com.elbenia.sflowtrend.report.Report;

/**
 * A folder of the reports tree. The server keeps a folder as a report with no name whose path
 * ends in the folder's name.
 */
public class FolderItem implements Named {

    private final Report report;

    public FolderItem(Report report) {
        this.report = report;
    }

    public Report getReport() {
        return report;
    }

    @Override
    public String getName() {
        String path = report.getPath();
        // A path with no slash is returned whole. "/net/daily" gives "daily"; a null path gives
        // "".
        return path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
    }

    @Override
    public void setName(String name) {
        String path = report.getPath() == null ? "" : report.getPath();
        // Keeps the part before the last slash. "/net/daily" renamed to "weekly" becomes
        // "/net/weekly"; a path with no slash, such as "x", becomes "/weekly".
        report.setPath(path.substring(0, Math.max(0, path.lastIndexOf('/'))) + '/' + name);
    }

    @Override
    public String toString() {
        return getName();
    }
}
