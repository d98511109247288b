package com.elbenia.sflowtrend.report;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.ServerResourceMapper;
import com.elbenia.sflowtrend.agent.ProgressTracker;
import com.elbenia.sflowtrend.core.IllegalNodeException;
import com.elbenia.sflowtrend.core.IoUtil;
import com.elbenia.sflowtrend.core.JsonFileWriter;
import com.elbenia.sflowtrend.database.Database;
import com.elbenia.sflowtrend.http.MimeType;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Timer;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;

/**
 * Stores, retrieves, deletes reports definitions and results.
 */
public class ReportStore {
    private static final String systemReportsPath = "/resources/systemReports.json";
    private static final int urlBuilderCapacity = 80;
    private static final String definitionsDirName = "definitions";
    private static final String resultsDirName = "results";
    private static final String upgradeDirName = "upgrade";
    private static final String stateFileName = "state.prp";
    private static final String lastIdPropertyKey = "report.lastID";
    private static final String preferencesNodeName = "report";
    private static final String lastIdKey = "lastID";

    public static final Namespace reportNamespace = Namespace.getNamespace("http://www.elbenia.com/sflowtrend/report");
    private static final String xmlSuffix = ".xml";
    private static final String jsonSuffix = ".json";
    /**
     * This has the same value as jsonSuffix; results use this constant and definitions use the
     * other.
     */
    private static final String jsonExtension = ".json";
    private static final Charset utf8Charset = Charset.forName("UTF-8");
    private static final TypeReference<List<Report>> reportListType = new TypeReference<List<Report>>(){};

    private static final Logger logger = Logger.getLogger("com.elbenia.sflowtrend.report");

    private static final FileFilter jsonFileFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            return pathname.isFile() && pathname.getName().endsWith(jsonSuffix);
        }
    };

    private static final FileFilter jsonResultFileFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            return pathname.isFile() && pathname.getName().endsWith(jsonExtension);
        }
    };

    private static final FileFilter xmlFileFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            return pathname.isFile() && pathname.getName().endsWith(xmlSuffix);
        }
    };

    private ReportCache resultCache;
    private File definitionsDir;
    private File resultsDir;
    private Preferences preferences;
    private String baseUrl;

    private SAXBuilder saxBuilder;
    private ObjectMapper objectMapper;
    private ObjectWriter objectWriter;

    /**
     * The last report ID handed out. nextId increments it and writes it to preferences, so IDs
     * survive restarts.
     */
    private int lastId = 0;

    public ReportStore(File dir, String path, Preferences preferences, Timer timer) throws IOException {
        // Initialise objects
        saxBuilder = new SAXBuilder();
        objectMapper = ServerResourceMapper.createMapper(null, false);
        objectWriter = objectMapper.writerWithDefaultPrettyPrinter();

        // Ensure that the definitions directory exists, then upgrade reports that
        // may exist in a legacy format.
        // TODO: get appName here
        baseUrl = path.substring(path.lastIndexOf('/') + 1);
        this.preferences = preferences.node(preferencesNodeName);
        IoUtil.ensureDirectory(dir, "ReportStore.ReportStore"); // TODO: refactor

        this.definitionsDir = new File(dir, definitionsDirName);
        // System reports are copied only when ensureDirectory returns false, which by this use
        // appears to mean the directory was just created, i.e. first start.
        if (!IoUtil.ensureDirectory(definitionsDir, "ReportStore.ReportStore")) {        // TODO: refactor
            copySystemReports();
        }
        // This must run after definitionsDir is set, because it scans that directory for legacy
        // XML reports.
        upgradeReports();

        // Ensure that the results directory exists, then upgrade results that
        // may exist in a legacy format.
        resultsDir = new File(dir, resultsDirName);
        IoUtil.ensureDirectory(resultsDir, "ReportStore.ReportStore");  // TODO: refactor
        // This must run before the cache exists, because writeResult uses only resultsDir and
        // objectWriter.
        upgradeLegacyResults();

        // Create the cache for completed Reports
        resultCache = new ReportCache(timer);

        // Initialise the last ID stored in preferences. We do this before reading it from
        // the state file in case we crashed previously.
        lastId = this.preferences.getInt(lastIdKey, 0);

        // Initialise last ID from preferences if it is not already there, reading it from
        // the legacy state file if it exists.
        if (lastId == 0) {
            File stateFile = new File(dir, stateFileName);
            if (stateFile.canRead()) {
                // Get the stored ID, if any
                try (InputStream in = new FileInputStream(stateFile)) {
                    Properties properties = new Properties();
                    properties.load(in);
                    // A malformed ID is ignored, leaving lastId at 0. The file is still deleted
                    // and 0 is written to preferences.
                    lastId = Integer.parseInt(properties.getProperty(lastIdPropertyKey, "0"));
                } catch (NumberFormatException ignore) {
                }

                // Clean up state file
                stateFile.delete();
            }

            // Writing even 0 here means the legacy state file is never consulted again.
            this.preferences.putInt(lastIdKey, lastId);
        }
    }

    // Find report definitions with the legacy .xml format and re-save them in the new .json format.
    // This may be called every time the server runs, as it is fairly quick in the absence of
    // legacy reports.
    private void upgradeReports() {
        File backupDir = new File(definitionsDir, upgradeDirName);
        File[] reportFiles = definitionsDir.listFiles(xmlFileFilter);
        if (reportFiles != null) {
            for (File reportFile : reportFiles) {
                // A report that fails to parse is still moved to backup below, so it is not
                // retried on the next start.
                upgradeLegacyReport(reportFile);

                if (!backupDir.isDirectory()) {
                    backupDir.mkdirs();
                }

                // Back up the legacy XML report in case we need it later
                if (!reportFile.renameTo(new File(backupDir, reportFile.getName()))) {
                    // Something has gone wrong backing up the report, so we will just delete it.
                    logger.warning("ReportStore.upgradeReports: could not back up legacy report " + reportFile);
                    // If the move fails, the file is deleted so the upgrade does not rerun on
                    // every start.
                    reportFile.delete();
                }
            }
        }
    }

    private synchronized void upgradeLegacyReport(File reportFile) {
        String reportFileName = reportFile.getName();
        try (Reader in = new InputStreamReader(new FileInputStream(reportFile), utf8Charset)) {
            // saxBuilder is shared by both upgrade paths and is used under its own lock.
            synchronized (saxBuilder) {
                Document doc = saxBuilder.build(in);
                Report report = new Report(doc.getRootElement(), reportNamespace);
                saveReport(report);
            }
        } catch (IOException e) {
            Debugger.logSevere(
                    logger,
                    "ReportStore.upgradeLegacyReport",
                    ServerResource.reportsErrorLoad,
                    reportFileName,
                    e.getLocalizedMessage()
            );
        } catch (JDOMException e) {
            Debugger.logSevere(
                    logger,
                    "ReportStore.upgradeLegacyReport",
                    ServerResource.reportsErrorLoad,
                    reportFileName,
                    e.getLocalizedMessage()
            );
        } catch (IllegalNodeException e) {
            Debugger.logSevere(
                    logger,
                    "ReportStore.upgradeLegacyReport",
                    ServerResource.reportsErrorLoad,
                    reportFileName,
                    e.getLocalizedMessage()
            );
        }
    }

    // Load legacy report results and save them in the new JSON format. This may be called
    // every time the server runs, as it is fairly quick in the absence of legacy results.
    private void upgradeLegacyResults() {
        File[] reportDirs = resultsDir.listFiles();
        if (reportDirs != null) {
            for (File reportDir : reportDirs) {
                if (reportDir.isDirectory()) {
                    File[] reportResultsFiles = reportDir.listFiles(xmlFileFilter);
                    // listFiles may return null if the directory is unreadable; unlike the outer
                    // loop, this one does not check.
                    for (File reportResultFile : reportResultsFiles) {
                        // The XML file is deleted only after its JSON copy was written; failed
                        // files stay and are retried on the next start.
                        if (upgradeLegacyReportResult(reportResultFile)) {
                            reportResultFile.delete();
                        }
                    }
                }
            }
        }
    }

    // Attempt to load a report result file using legacy XML parsing in case there was a
    // previous product version that supported storing reports in the old XML format.
    private boolean upgradeLegacyReportResult(File reportResultFile) {
        boolean success = false;
        try (Reader in = new InputStreamReader(new FileInputStream(reportResultFile), utf8Charset)) {
            synchronized (saxBuilder) {
                Document doc = saxBuilder.build(in);
                writeResult(new ReportOutput(this, doc.getRootElement(), reportNamespace));
                success = true;
            }
        } catch (IOException e) {
            logger.severe("ReportStore.upgradeLegacyReportResult: exception loading report result " + reportResultFile + ": " + e);
        } catch (JDOMException e) {
            logger.severe("ReportStore.upgradeLegacyReportResult: exception loading report result " + reportResultFile + ": " + e);
        } catch (IllegalNodeException e) {
            logger.severe("ReportStore.upgradeLegacyReportResult: exception loading report result " + reportResultFile + ": " + e);
        }

        return success;
    }

    /**
     * Gets the specified result.
     * @param reportId The ID of the requested report.
     * @param resultId The ID (timestamp) of the report result.
     */
    public ReportOutput getResult(String reportId, String resultId) {
        // Check the cache
        ReportOutput reportOutput = resultCache.get(reportId, resultId);

        // Cache miss; try loading the report results from persistent storage.
        if (reportOutput == null) {
            File reportDir = new File(resultsDir, reportId);
            File resultFile = new File(reportDir, resultId + jsonExtension);
            // reportId and resultId come from requests, so paths like "../x" are rejected here,
            // before any file is read.
            if (!isInsideDirectory(resultsDir, reportDir) || !isInsideDirectory(reportDir, resultFile)) {
                return null;
            }
            reportOutput = loadResult(resultFile);

            // Cache the loaded report
            if (reportOutput != null) {
                resultCache.put(reportOutput);
            }
        }
        return reportOutput;
    }

    private void copySystemReports() {
        logger.info("ReportStore.copySystemReports: instantiating system reports");

        // Open the system reports file
        URL reportsUrl = getClass().getResource(systemReportsPath);
        if (reportsUrl == null) {
            logger.severe("ReportStore.copySystemReports: could not load system reports from " + systemReportsPath);
            return;
        }

        // Copy the reports.
        try (InputStream in = reportsUrl.openStream()) {
            List<Report> reports = objectMapper.readValue(in, reportListType);
            // Saved reports keep the IDs in the resource file, and lastId is not advanced past
            // them.
            for (Report report: reports) {
                saveReport(report);
            }
        } catch (IOException e) {
            logger.severe("ReportStore.copySystemReports: Exception getting report: " + e);
        }
    }

    public Report createReport(String name, String description, String author) {
        // The ID is used up even if saving fails, so ID numbers can have gaps.
        Report newReport = new Report(nextId(), name, description, author);
        if (saveReport(newReport)) {
            return newReport;
        } else {
            return null;
        }
    }

    /**
     * Holds the instance lock so concurrent creates never get the same ID; the value is saved
     * before it is returned.
     */
    private synchronized String nextId() {
        lastId++;

        // Update the saved last ID so we will not use it again if the server crashes.
        preferences.putInt(lastIdKey, lastId);

        return String.valueOf(lastId);
    }

    public synchronized Collection<Report> listReports(String reportId) {
        Collection<Report> reports = new ArrayList<Report>();

        // If no report ID was specified, load all reports in definitionsDir
        if (reportId == null) {
            File[] reportFiles = definitionsDir.listFiles(jsonFileFilter);
            // listFiles returns null if definitionsDir cannot be listed, and this loop does not
            // handle that case.
            for (File reportFile : reportFiles) {
                addReport(reportFile, reports);
            }
        } else {
            // Otherwise, load the single report from definitionsDir/$reportId.json, if it exists
            File reportFile = new File(definitionsDir, reportId + jsonSuffix);
            if (isInsideDirectory(definitionsDir, reportFile) && reportFile.isFile()) {
                addReport(reportFile, reports);
            }
        }
        return reports;
    }

    // Load the specified file and add the contained report to the given collection
    private synchronized void addReport(File reportFile, Collection<Report> reports) {
        String reportFileName = reportFile.getName();
        try {
            Report report = objectMapper.readValue(reportFile, Report.class);
            String fileReportId = reportFileName.substring(0, reportFileName.lastIndexOf(jsonSuffix));
            // A file whose stored ID does not match its file name is skipped without any log
            // message.
            if (report.getId().equals(fileReportId)) {
                reports.add(report);
            }
        } catch (IOException e) {
            Debugger.logSevere(
                    logger,
                    "ReportStore.addReport",
                    ServerResource.reportsErrorLoad,
                    reportFileName,
                    e.getLocalizedMessage()
            );
        }
    }

    public Collection<String> listReportIds() {
        Collection<String> reportIds = new ArrayList<String>();
        File[] reportFiles = definitionsDir.listFiles(jsonFileFilter);
        if (reportFiles != null) {
            for (File reportFile : reportFiles) {
                String fileName = reportFile.getName();
                // Unlike addReport, this takes the ID from the file name alone, without reading
                // the file contents.
                reportIds.add(fileName.substring(0, fileName.length() - jsonSuffix.length()));
            }
        }
        return reportIds;
    }

    public synchronized boolean saveReport(Report report) {
        File reportFile = new File(definitionsDir, report.getId() + jsonSuffix);
        // The report ID becomes part of the file name, so an ID that resolves outside
        // definitionsDir is refused.
        if (!isInsideDirectory(definitionsDir, reportFile)) {
            return false;
        }
        try {
            JsonFileWriter.writeJson(reportFile, objectWriter, report);
            return true;
        } catch (IOException e) {
            Debugger.logSevere(
                    logger,
                    "ReportStore.saveReport",
                    ServerResource.reportsErrorSave,
                    e.getLocalizedMessage()
            );
            return false;
        }
    }

    /**
     * Render a report, optionally using HTML for output.
     * @param database The database to query for
     * @param report The report to render
     * @param progress A tracker for rendering progress
     * @param locale The user's locale, used to localise date/time and other formatting
     * @param asHtml Set to "true" if HTML should be used, or "false" if it should be escaped for inclusion in XML
     * @return A link that the user can follow to retrieve the rendered report
     */
    public ReportLink renderReport(
            Database database,
            Report report,
            ProgressTracker progress,
            Locale locale,
            boolean asHtml) throws URISyntaxException {

        ReportOutput reportOutput = new ReportOutput(this, report.getName(), report.getId(), new Date(), asHtml);
        report.renderSections(database, progress, locale, reportOutput);
        storeResult(reportOutput, locale);
        // TODO: the link underlying mime type should match whether or not the report was rendered as HTML
        return new ReportLink(this, locale, reportOutput.getReportId(), reportOutput.getTimestamp(), MimeType.textHtml);
    }

    // Saves the result if necessary, caching the result when it is complete.
    private synchronized void storeResult(ReportOutput reportOutput, Locale locale) {
        // Outputs loaded from disk or already saved are only cached and not written again.
        if (reportOutput.needsSave()) {
            // FIXME: consider reporting to the progress tracker when an error occurs
            try {
                writeResult(reportOutput);
            } catch (IOException e) {
                Debugger.logSevere(logger, "ReportStore.add", ServerResource.reportsErrorSaveResult, e.getLocalizedMessage());
                StringBuilder errorMessage = new StringBuilder();
                errorMessage.append("<h1>")
                        .append(ServerResource.reportsErrorSaveResultHeading.formatFor(locale))
                        .append("</h1>\n")
                        .append("<p>")
                        .append(ServerResource.reportsErrorSaveResult.formatFor(locale, e.getLocalizedMessage()))
                        .append("</p>\n");

                // A failed save does not fail the render; the error is appended to the output as
                // an HTML section, which is still cached.
                reportOutput.addComponent(new HtmlComponent(
                        reportOutput.nextComponentId(),
                        errorMessage.toString()
                ));
            }
        }
        resultCache.put(reportOutput);
    }

    // Write the given report output in JSON format to a file under resultsDir/$reportId
    private void writeResult(ReportOutput reportOutput) throws IOException {
        // Use the report start time as the result ID
        String resultId = String.valueOf(reportOutput.getTimestamp().getTime());

        // Write the result to resultsDir/$reportId/$resultId.json
        File reportDir = new File(resultsDir, reportOutput.getReportId());
        if (!isInsideDirectory(resultsDir, reportDir)) {
            throw new IOException("Invalid report ID: " + reportOutput.getReportId());
        }
        IoUtil.ensureDirectory(reportDir, "ReportStore.ReportStore"); // TODO: refactor
        File savedResultFile = new File(reportDir, resultId + jsonExtension);
        try {
            JsonFileWriter.writeJson(savedResultFile, objectWriter, reportOutput);
        } catch (IOException e) {
            // A partly written file is removed so it cannot later load as a corrupt result.
            savedResultFile.delete();
            throw e;
        }
    }

    public synchronized boolean deleteReport(String reportId) {
        File reportFile = new File(definitionsDir, reportId + jsonSuffix);
        if (!isInsideDirectory(definitionsDir, reportFile)) {
            return false;
        }
        // The return value is ignored, so the definition is deleted even if some results remain.
        deleteResults(reportId, null);
        return reportFile.delete();
    }

    public synchronized Collection<ReportLink> listResults(String reportId, Locale locale) throws URISyntaxException {
        Collection<ReportLink> results = new ArrayList<ReportLink>();
        // This local shadows the field; this.resultsDir is the root directory.
        File resultsDir = new File(this.resultsDir, reportId);
        if (!isInsideDirectory(this.resultsDir, resultsDir)) {
            return results;
        }
        File[] resultFiles = resultsDir.listFiles(jsonResultFileFilter);
        if (resultFiles != null) {
            for (File resultFile : resultFiles) {
                try {
                    String resultFileName = resultFile.getName();
                    // File names that are not numbers are skipped, so only files named by
                    // timestamp are listed.
                    String resultIdStr = resultFileName.substring(0, resultFileName.lastIndexOf(jsonExtension));
                    Date startTimestamp = new Date(Long.parseLong(resultIdStr));
                    results.add(new ReportLink(this, locale, reportId, startTimestamp, MimeType.textHtml));
                } catch (NumberFormatException ignore) {
                }
            }
        }
        return results;
    }

    /**
     * Deletes all results for the given report ID, or only the result with the given timestamp if one is given.
     *
     * @param reportId The ID of the report results to delete.
     * @param timestamp The timestamp of the single result to delete, or null to delete all results.
     * @return "true" if all results were deleted, "false" if any results were not deleted
     */
    public synchronized boolean deleteResults(String reportId, Date timestamp) {
        File reportResultsDir = new File(resultsDir, reportId);
        if (!isInsideDirectory(resultsDir, reportResultsDir)) {
            return false;
        }
        if (timestamp != null) {
            File resultFile = new File(reportResultsDir, String.valueOf(timestamp.getTime()) + jsonExtension);
            return deleteRecursively(resultFile);
        } else {
            // With no timestamp, the whole per-report directory is removed, including the
            // directory itself.
            return deleteRecursively(reportResultsDir);
        }
    }

    // Returns true if the given file lies strictly below the given directory.
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            // The trailing separator stops a sibling like "results2" from matching the prefix
            // "results". Because file names are appended after it, the directory itself never
            // counts as inside.
            if (!dirPath.endsWith(File.separator)) {
                dirPath = dirPath + File.separator;
            }
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    // Deletes a file or directory and all files within it, if a directory is given.
    // Returns true if and only if every file and directory was successfully deleted.
    private static boolean deleteRecursively(File fileOrDir) {
        boolean success = true;
        if (fileOrDir.isDirectory()) {
            // Uses the non-short-circuit &, so every child is still tried after one deletion
            // fails.
            for (File subfile : fileOrDir.listFiles()) {
                success = success & deleteRecursively(subfile);
            }
        }
        // If a directory's children could not all be removed, deleting the directory also fails,
        // and false is returned.
        return success & fileOrDir.delete();
    }

    /**
     * Generates a report link starting with the last path segment of the base URL.
     * @param reportId Unique ID of the report to get.
     * @param jSessionId Session ID to add to the link, if any.
     * @param timestamp Unique timestamp (acts as ID) of the report result to get.
     * @param mimeType MIME type of the report output to get.
     * @param escapeXml Set to "true" to escape all occurrences of "&" as "&amp;", or "false" to use "&"
     */
    String buildReportUrl(String reportId, String jSessionId, Date timestamp, MimeType mimeType, boolean escapeXml) {
        StringBuilder url = new StringBuilder(urlBuilderCapacity);
        url.append(baseUrl);

        // Add session ID, if present
        if (jSessionId != null) {
            // The session goes in a path parameter before the query, as servlet containers expect
            // for URL rewriting.
            url.append(";jsessionid=").append(jSessionId);
        }

        // Report ID parameter
        url.append('?').append("reportId").append('=').append(reportId);

        // Timestamp parameter
        url.append('&').append("timestamp").append('=').append(timestamp.getTime());

        // MIME type parameter
        if (mimeType != null) {
            url.append('&').append("mimeType").append('=').append(mimeType.name());
        }

        if (escapeXml) {
            // Escaping is done once, on the whole URL, so "&" inside values is escaped too.
            return url.toString().replace("&", "&amp;");
        } else {
            return url.toString();
        }
    }

    /**
     * Generates a component link with a query string appropriate for the corresponding report.
     * @param reportId Unique ID of the report to get.
     * @param jSessionId Session ID to add to the link, if any.
     * @param timestamp Unique timestamp (acts as ID) of the report result to get.
     * @param componentId ID of the report component to get
     * @param mimeType MIME type of the report component to get
     * @param escapeXml Set to "true" to escape all occurrences of "&" as "&amp;", or "false"to use "&"
     */
    String buildComponentUrl(String reportId,
                             String jSessionId,
                             Date timestamp,
                             String componentId,
                             MimeType mimeType,
                             boolean escapeXml) {
        StringBuilder url = new StringBuilder();
        // The base URL is built without a MIME type and unescaped; the component's own type is
        // added below, and escaping is then applied once.
        url.append(buildReportUrl(reportId, jSessionId, timestamp, null, false));

        // Append component ID and mime type parameters
        url.append('&').append("componentId").append('=').append(componentId);
        url.append('&').append("mimeType").append('=').append(mimeType.name());

        if (escapeXml) {
            return url.toString().replace("&", "&amp;");
        } else {
            return url.toString();
        }
    }

    // Loads a saved report result from a JSON file.
    private synchronized ReportOutput loadResult(File resultFile) {
        if (resultFile.canRead() && resultFile.isFile()) {
            try {
                ReportOutput reportOutput = objectMapper.readValue(resultFile, ReportOutput.class);
                // The store reference is not part of the JSON, so it is set again after every
                // load.
                reportOutput.setStore(this);
                return reportOutput;
            } catch (IOException e) {
                logger.severe("ReportStore.loadResultFromFile: Exception loading report result: " + e);
            }
        }
        return null;
    }
}
