package com.elbenia.sflowtrend.report;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.SFlowTrend;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.event.ScheduledReportEvent;
import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.server.LocalServer;
import com.elbenia.sflowtrend.server.ReportJob;
import com.elbenia.sflowtrend.support.FileUtil;
import com.elbenia.sflowtrend.support.IllegalNodeException;
import com.elbenia.sflowtrend.support.JsonFileWriter;
import com.elbenia.sflowtrend.http.MimeType;

import it.sauronsoftware.cron4j.Scheduler;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeBodyPart;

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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.ObjectWriter;

/**
 * Holds reports, manages execution and caching, and handles download requests.
 */

public class ReportStore {
	private static final String SYSTEM_REPORTS_RESOURCE = "/resources/systemReports.json";

    private static final int URL_BUILDER_CAPACITY = 80;
    private static final String DEFINITIONS_DIR = "definitions";
    private static final String RESULTS_DIR = "results";
    private static final String UPGRADE_DIR = "upgrade";

    private static final String STATE_FILE_NAME = "state.prp";
    private static final String LAST_ID_PROPERTY = "report.lastID";

    private static final String PREFS_NODE = "report";
    private static final String LAST_ID_KEY = "lastID";
    
    // namespace used in legacy XML format
    public static final Namespace REPORT_NAMESPACE = Namespace.getNamespace("http://www.vendor.example/sflowtrend/report");
    
    private static final String LEGACY_XML_EXTENSION = ".xml";
    private static final String JSON_EXTENSION = ".json";
    private static final String JSON_SUFFIX = ".json";
    /**
     * These lengths are used to strip ".json" and "-sched" from file names to recover the
     * timestamp or report ID.
     */
    private static final int JSON_EXTENSION_LENGTH = JSON_SUFFIX.length();
    private static final String SCHEDULE_SUFFIX = "-sched";
    private static final int SCHEDULE_SUFFIX_LENGTH = SCHEDULE_SUFFIX.length();
    
    private static final Charset UTF8 = StandardCharsets.UTF_8;
    
    private static final TypeReference<List<Report>> REPORT_LIST_TYPE = new TypeReference<List<Report>>() {};

    private static final Logger LOG = Logger.getLogger("com.elbenia.sflowtrend.report");

    /**
     * Filter that accepts JSON report definition files.
     */
    
    private static final FileFilter jsonFileFilter = new FileFilter()
    {
        @Override
        public boolean accept (File file) {
            // Directories are rejected even if their names end in ".json".
            return file.isFile() ? file.getName().endsWith(JSON_EXTENSION) : false;
        }
    };

    /**
     * Filter that accepts JSON report result files.
     * This is used only when listing saved results.
     */
    
    private static final FileFilter jsonReportFilter = new FileFilter()
    {
        @Override
        public boolean accept (File file) {
            return file.isFile() ? file.getName().endsWith(JSON_EXTENSION) : false;
        }
    };

    /**
     * Filter that accepts JSON files for persistent scheduled reports.
     * These have an additional suffix "-sched".
     * This is used only when pruning old scheduled results.
     */
    
    private static final FileFilter scheduledJsonFilter = new FileFilter()
    {
        @Override
        public boolean accept (File file) {
            // Matches only "<timestamp>-sched.json", so pruning never deletes results from
            // interactive runs.
            return file.isFile() ? file.getName().endsWith(SCHEDULE_SUFFIX + JSON_EXTENSION) :
            	                   false;
        }
    };

    /**
     * Filter that accepts legacy XML report and result files.
     * This is used only when upgrading existing XML files to the new JSON format.
     */
    
    private static final FileFilter legacyXmlFilter = new FileFilter()
    {
        @Override
        public boolean accept (File file) {
            return file.isFile() ? file.getName().endsWith(LEGACY_XML_EXTENSION) : false;
        }
    };
    
    private LocalServer localServer;
    private AggregatorSpec dataSource;
    
    private ReportCache resultCache;
    private File definitionsDir;
    private File resultsDir;
    private Preferences prefs;    
    private String contextPath;
    
    private SAXBuilder xmlBuilder = new SAXBuilder();    
    /**
     * One mapper and pretty-printing writer are shared by every read and write in this store.
     */
    private ObjectMapper mapper = SFlowTrend.createObjectMapper(null, false, true);
    private ObjectWriter writer = mapper.writerWithDefaultPrettyPrinter();

    private int lastId = 0;    
    /**
     * Maps a report ID to the schedules last activated for it, so they can be deactivated when the
     * report is saved again.
     */
    private Map<String, List<ReportSchedule>> schedulesByReport = new HashMap<String, List<ReportSchedule>>();
    /**
     * Keyed by schedule UUID; it holds at most one run per schedule at a time (see tryStartRun).
     */
    private Map<UUID, ReportSchedule> runningSchedules = new HashMap<UUID, ReportSchedule>();
    private ScheduleStatusStore scheduleStore;
    private Scheduler scheduler;
        
    private URL baseUrl;
    private URL imageBaseUrl;

    /**
     * Open or create a report store.
     * 
     * @param localServer local server
     * @param dataSource local data source
     * @param dataDir data directory
     * @param scheduleFile schedule status file
     * @param servletPath path of the servlet handling report downloads
     * @param prefs user preferences node for reporting
     * @param timer timer for the result cache
     */

    public ReportStore (LocalServer localServer, AggregatorSpec dataSource, File dataDir, File scheduleFile,
    		            String servletPath, java.util.prefs.Preferences prefs, java.util.Timer timer) throws IOException {
        
    	this.localServer = localServer;
        this.dataSource = dataSource;
        
        // Keeps only the last path segment, so "/app/report" gives "report"; download URLs are
        // relative to it.
        contextPath = servletPath.substring(servletPath.lastIndexOf('/') + 1);
        this.prefs = prefs.node(PREFS_NODE);
        
        FileUtil.ensureDirectory(dataDir, "ReportStore.ReportStore");
        
        scheduleStore = ScheduleStatusStore.load(scheduleFile);
        scheduler = new Scheduler();
        
        definitionsDir = new File(dataDir, DEFINITIONS_DIR);
        
        // System reports are copied only when the definitions directory did not already exist,
        // which means a first start. It is assumed here that ensureDirectory returns false after
        // creating the directory.
        if (!FileUtil.ensureDirectory(definitionsDir, "ReportStore.ReportStore")) {
    		copySystemReports();
        }
        
        // Upgrading runs before the results directory is set up; schedules in
        // converted reports are activated when each one is saved.
        upgradeReports();
        
        resultsDir = new File(dataDir, RESULTS_DIR);
        
        FileUtil.ensureDirectory(resultsDir, "ReportStore.ReportStore");
        upgradeLegacyResults();
        
        resultCache = new ReportCache(timer);
        
        // in older versions, the report ID was persisted in a properties file;
        // upgrade by setting preference to value from file (if any), then
        // deleting the file

        lastId = this.prefs.getInt(LAST_ID_KEY, 0);
        
        // Zero means no ID has been stored as a preference yet, so the legacy state file is
        // consulted once and then deleted.
        if (lastId == 0) {
        	File stateFile = new File(dataDir, STATE_FILE_NAME);
        	
        	if (stateFile.canRead()) {
        		try (InputStream stream = new FileInputStream(stateFile)) {
        			Properties properties = new Properties();
        			
        			properties.load(stream);
            		lastId = Integer.parseInt(properties.getProperty(LAST_ID_PROPERTY, "0"));
        		} catch (NumberFormatException ex) {
            		// ignore badly formatted ID property
        		}
        		
                // The file is deleted even if its value could not be parsed, so this upgrade runs
                // at most once.
                stateFile.delete();
        	}
        	
        	// Zero is written too, which stops later starts from looking for the state file again.
        	this.prefs.putInt(LAST_ID_KEY, lastId);
        }

        // Activates the schedules of every stored report before the scheduler starts running them.
        scheduleAllReports();
        
        scheduler.start();
    }
    
    /**
     * Upgrade existing legacy XML-formatted report definitions.
     * XML reports are converted to JSON, and the XML files moved to
     * subdirectory "upgrade".
     */
    
    private void upgradeReports() {
    	File upgradeDir = new File(definitionsDir, UPGRADE_DIR);
    	File[] list = definitionsDir.listFiles(legacyXmlFilter);
    	
    	if (list != null) {
    		for (File file : list) {
    			upgradeLegacyReport(file);
    			
                if (!upgradeDir.isDirectory())
                    upgradeDir.mkdirs();

      	        // If the file cannot be moved into "upgrade" it is deleted instead, so the XML
      	        // file is never converted again on the next start.
      	        if (!file.renameTo(new File(upgradeDir, file.getName()))) {
          	        LOG.warning("ReportStore.upgradeReports: could not back up legacy report " + file);
                    file.delete();
                }
    		}
    	}
    }

    private synchronized void upgradeLegacyReport (File file) {
    	String fileName = file.getName();
		Reader reader;
		
		try {
			reader = new InputStreamReader(new FileInputStream(file), UTF8);

			try {
	  	    	// The SAXBuilder is shared and is only used while holding its lock.
	  	    	synchronized (xmlBuilder) {
	    	    	Document doc = xmlBuilder.build(reader);
	        	    
	    	    	// The converted report keeps the ID from the XML, and saving it also activates
	    	    	// its schedules.
	    	    	saveReport(new Report(doc.getRootElement(), REPORT_NAMESPACE));
	    	    }
			} finally {
				reader.close();
			}
		} catch (IllegalNodeException | JDOMException | IOException ex) {
 	        Debugger.logError(LOG, "ReportStore.upgradeLegacyReport",
	                          ServerResource.reportsErrorLoad, fileName, ex.getLocalizedMessage());
		}
    }
    
    /**
     * Convert legacy XML result files.
     */
    
    private void upgradeLegacyResults() {
    	File[] list = resultsDir.listFiles();
    	
    	if (list != null) {
    		for (File dir : list) {
    			if (dir.isDirectory()) {
    				// Only subdirectories (one per report ID) are searched. A file that fails to
    				// convert is left in place and is tried again on the next start.
    				for (File file : dir.listFiles(legacyXmlFilter)) {
    					upgradeLegacyResult(file);
    				}
    			}
    		}
    	}
    }
    
    private boolean upgradeLegacyResult (File file) {
		Reader reader;
		boolean status = false;
		
		try {
			reader = new InputStreamReader(new FileInputStream(file), UTF8);

			try {
	  	    	synchronized (xmlBuilder) {
	    	    	Document doc = xmlBuilder.build(reader);
	        	    
	    	    	writeResult(new ReportResult(this, doc.getRootElement(), REPORT_NAMESPACE));
	  	    		status = true;
	    	    }
			} finally {
				reader.close();
			}
		} catch (IllegalNodeException | JDOMException | IOException ex) {
        	LOG.severe("ReportStore.upgradeLegacyReportResult: exception loading report result " +
        	           file + ": " + ex);
		}
		
		// The XML file is deleted only after the JSON copy has been written.
		if (status) file.delete();
		return status;
    }

    // =========================================================================
    // Report schedules

    void recordScheduleStatus (Report report, ReportSchedule schedule, ScheduleStatus status) {
        updateScheduleStatus(report, schedule, status, true, true);
    }

    void updateScheduleStatus (Report report, ReportSchedule schedule, ScheduleStatus status,
                               boolean save, boolean notify) {

        // update schedule store only if new status is more recent
        
        UUID uuid = schedule.getUuid();
        ScheduleStatus oldStatus = scheduleStore.getStatus(uuid);
        
        // A status older than the stored one is ignored: no event is sent, nothing is stored and
        // no client is disconnected.
        if (status.canReplace(oldStatus)) {
            if (notify)
                sendEvent(new ScheduledReportEvent(new Date(), report.getId(), report.getName(), uuid, status));
            
            // The merge happens after the event is sent, so the event carries the new status as it
            // was before merging.
            status.mergeFrom(oldStatus);            
            
            try {
                scheduleStore.putStatus(uuid, status, save);
            } catch (IOException ex) {
                LOG.warning("ReportStore.updateScheduleStatus: exception saving schedule status store: " +
                            ex.getLocalizedMessage());
            }
            
            // Clients watching this schedule are disconnected whenever its status changes, so that
            // they pick up the new status.
            localServer.sendClientDisconnect(uuid);
        }
    }
    
    void sendEvent (ScheduledReportEvent event) {
        localServer.addEvent(event, true);
    }
    
    /**
     * Get the schedule statuses for a user.
     */

    public Map<UUID, ScheduleStatus> getScheduleStatuses (UUID user) {
        return scheduleStore.getStatuses(user);
    }
    
    /**
     * Get the scheduler used for report schedules.
     */

    Scheduler getScheduler () {
        return scheduler;
    }
    
    /**
     * Schedule all persistent reports for execution.
     * During the processing, cancel all schedules; delete schedule status
     * items for any schedules that no longer exist; and cancel scheduled
     * execution for any schedules that were previously defined but are
     * no longer.
     */
    
    private void scheduleAllReports () {
        for (Report report : loadReports(null))
            scheduleReport(report, false);
    }
    
    /**
     * Activate the schedules of a report, replacing any schedules
     * previously activated for it.
     */
    
    private void scheduleReport (Report report, boolean disconnect) {
        // Starts with every schedule that was active before; any that are still defined are
        // removed from this map below, and the rest are cleaned up at the end.
        Map<UUID, ReportSchedule> remove = new HashMap<UUID, ReportSchedule>();
        
        synchronized (schedulesByReport) {
            List<ReportSchedule> old = schedulesByReport.remove(report.getId());
            
            if (old != null) {            
                for (ReportSchedule schedule : old) {
                    schedule.deactivate();
                    remove.put(schedule.getUuid(), schedule);
                }
            }
            
            List<ReportSchedule> schedules = report.getSchedules();
            
            if (schedules != null && !schedules.isEmpty()) {
                for (ReportSchedule schedule : schedules) {
                    // A schedule that still exists keeps its stored status and is not treated as
                    // removed.
                    remove.remove(schedule.getUuid());
                    
                    // Status is not saved to disk here; the save happens later when a removed
                    // schedule is cleared, or on the next saving update.
                    updateScheduleStatus(report, schedule, new ScheduleStatus(schedule.isEnabled()),
                                         false, disconnect);

                    try {
                        schedule.activate(this, report);
                    } catch (IllegalStateException ex) {
                        Debugger.reportInternalError("ReportStore.scheduleReport", ex);
                    }
                }
                
                // A copy is stored so that later changes to the report's own list do not change
                // the set that was activated.
                schedulesByReport.put(report.getId(), new ArrayList<ReportSchedule>(schedules));
            }
            
            for (Map.Entry<UUID, ReportSchedule> entry : remove.entrySet()) {
                // A schedule that no longer exists is first marked disabled, which may notify
                // clients, and then its status is dropped and the store saved.
                updateScheduleStatus(report, entry.getValue(), new ScheduleStatus(false),
                                     false, disconnect);
                
                scheduleStore.removeStatus(entry.getKey());
                
                try {
                    scheduleStore.save();
                } catch (IOException ex) {
                    LOG.warning("ReportStore.scheduleReport: exception saving schedule status store: " +
                                ex.getLocalizedMessage());
                }
            }
        }
        
    }
    
    void sendMail (String subject, String recipient, String body, MimeBodyPart... attachments) throws MessagingException {
        localServer.sendEmail(subject, recipient, body, attachments);
    }
    
    /**
     * Try to insert a scheduled report in the list of currently running reports.
     * Returns false if a report for the same schedule is already running.
     */
    
    boolean tryStartRun (ReportSchedule schedule) {
        synchronized (runningSchedules) {
            // The check and the insert happen under one lock, so two triggers of the same schedule
            // cannot both start.
            if (runningSchedules.containsKey(schedule.getUuid()))
                return false;
            else {
                runningSchedules.put(schedule.getUuid(), schedule);
                return true;
            }
        }
    }
    
    void finishRun (ReportSchedule schedule) {
        synchronized (runningSchedules) {
            runningSchedules.remove(schedule.getUuid());
        }
    }
    
    public boolean isRunning (UUID uuid) {
        ReportSchedule schedule = null;
        
        synchronized (runningSchedules) {
            schedule = runningSchedules.get(uuid);
        }
        
        // Returns true only for a persistent schedule that is running; a non-persistent running
        // schedule reports false.
        return schedule != null ? schedule.isPersistent() : false;
    }

    /**
     * Stop the report running under a schedule.
     * @return true if a report was running under the schedule
     */
    public boolean interrupt (UUID uuid) {
        ReportSchedule schedule = null;
        
        synchronized (runningSchedules) {
            schedule = runningSchedules.get(uuid);
        }
        
        return schedule != null && schedule.interrupt();
    }

    /**
     * Orders scheduled result files newest first, by the timestamp in their names.
     */
    
    private class ModificationTimeComparator implements Comparator<File> {

        private long parseTimestamp (File file) {
            try {
                String name = file.getName();
                
                // Strips "-sched.json" from the name, so "1700000000000-sched.json" gives
                // 1700000000000. A name that does not parse sorts as 0, which puts it last.
                return Long.parseLong(name.substring(0, name.length() -
                                                        SCHEDULE_SUFFIX_LENGTH -
                                                        JSON_EXTENSION_LENGTH));
            } catch (NumberFormatException ex) {
                return 0;
            }
        }
        
        @Override
        public int compare(File file1, File file2) {
            // The comparison is negated to sort newest first, so the files after index keep are
            // the oldest ones.
            return -Long.compare(parseTimestamp(file1), parseTimestamp(file2));
        }
       
    }
    
    /**
     * Delete older scheduled results for a report to limit the number of results kept.
     */
    
    private synchronized void pruneResults (String id, int keep) {
        File dir = new File(resultsDir, id);
        File[] files = dir.listFiles(scheduledJsonFilter);
        
        if (files != null) {
            Arrays.sort(files, new ModificationTimeComparator());
            
            try {
                // With keep = 5 and 8 files, the three oldest (indexes 5 to 7) are deleted.
                if (files.length > keep) {
                    for (int i = keep; i < files.length; i++) {
                        files[i].delete();
                    }
                }
            } catch (SecurityException ex) {
                LOG.warning("ReportStore.pruneScheduledReportResults: exception pruning results for " +
                            id + ": " + ex.getLocalizedMessage());
            }
        }
    }

    // =========================================================================

    /**
     * Find a report result in the cache or on disk.
     */
    
    public ReportResult getResult (String id, String timestamp) {
        ReportResult result = resultCache.findReport(id, timestamp);
        
        if (result == null) {
            File file = resultFile(id, timestamp);

            // Stops id or timestamp values containing ".." from reading files outside the results
            // directory.
            if (!isWithin(resultsDir, file))
                return null;

            result = readResultFile(file);

            if (result != null)
                resultCache.addReport(result);
        }
        
        return result;
    }

    /**
     * Get the result file for a specific run of a report.
     */
    
    private File resultFile (String id, String timestamp) {
        File dir = new File(resultsDir, id);
        File file = new File(dir, timestamp + JSON_EXTENSION);
        
        // Falls back to the "-sched" name when there is no interactive result file with this
        // timestamp.
        if (!file.isFile())
            file = new File(dir, timestamp + SCHEDULE_SUFFIX + JSON_EXTENSION);
        
        return file;
    }

    /**
     * Return true if a file lies inside a base directory.
     */
    
    private static boolean isWithin (File base, File file) {
        try {
            // The separator is appended so that a sibling directory such as "results2" does not
            // pass as being inside "results".
            String basePath = base.getCanonicalPath() + File.separator;
            
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException ex) {
            return false;
        }
    }

    // =========================================================================
    // report definitions

    /**
     * Called when the store is first created to copy system reports
     * from the system report file ({@link #SYSTEM_REPORTS_RESOURCE}).
     */
    
    private void copySystemReports () {
        LOG.info("ReportStore.copySystemReports: instantiating system reports");
        URL url = getClass().getResource(SYSTEM_REPORTS_RESOURCE);
        
        if (url != null) {
        	try (InputStream stream = url.openStream()) {
        		for (Report report : mapper.readValue(stream, REPORT_LIST_TYPE)) {
        			saveReport(report);
        		}
        	} catch (IOException ex) {
                LOG.severe("ReportStore.copySystemReports: Exception getting report: " + ex);
            }
        } else
            LOG.severe("ReportStore.copySystemReports: could not load system reports from " +
        	           SYSTEM_REPORTS_RESOURCE);
    }
    
    /**
     * Create a new report definition.
     * The definition is assigned an ID and saved.
     * 
     * @param name display name
     * @param description long description
     * @param category category
     * 
     * @return new report object, or null if none could be created
     */
    
    public Report createReport (String name, String description, String category) {
        // An ID is used up even if the save fails.
        Report report = new Report(nextId(), name, description, category);

        return saveReport(report) ? report : null;
    }
    
    private synchronized String nextId () {
        // The preference is updated on every call, so IDs are not handed out again after a
        // restart.
        ++lastId;
        prefs.putInt(LAST_ID_KEY, lastId);
        
        return String.valueOf(lastId);
    }
    
    /**
     * Return all reports from the store if the filter argument is null. If the filter
     * is not null, then the filter is interpreted as the identifier for a report, and
     * the report is loaded and returned in a collection if found.
     */

    public synchronized Collection<Report> loadReports (String id) {
        ArrayList<Report> list = new ArrayList<Report>();
        
        if (id == null) {
            File[] files = definitionsDir.listFiles(jsonFileFilter);
            
            if (files != null) {
	            for (File file : files) {
	            	loadReportFile(file, list);
	            }
            }
        } else {
        	File file = new File(definitionsDir, id + JSON_EXTENSION);
        	
        	if (isWithin(definitionsDir, file) && file.isFile())
        		loadReportFile(file, list);
        }

        return list;
    }
    
    /**
     * Load a report definition file into the report collection.
     * If the loaded definition is OK, it is added to the collection.
     */
    
    private synchronized void loadReportFile (File file, Collection<Report> list) {
    	String fileName = file.getName();

    	try {
            Report report = mapper.readValue(file, Report.class);
            // Takes the text before the last ".json" in the file name.
            String rptId = fileName.substring(0, fileName.lastIndexOf(JSON_EXTENSION));
            
            // A definition whose stored ID does not match its file name is skipped without
            // logging.
            if (report.getId().equals(rptId))
                list.add(report);
    	} catch (JacksonException ex) {
	        Debugger.logError(LOG, "ReportStore.addReport", ServerResource.reportsErrorLoad,
    	                      fileName, ex.getLocalizedMessage());
    	}
    }

    /**
     * Return a collection of the identifiers of all report definitions.
     */
    
    public Collection<String> listReportNames () {
    	Collection<String> names = new ArrayList<String>();
    	
        File[] files = definitionsDir.listFiles(jsonFileFilter);

        if (files != null) {
        	for (File file : files) {
                String fileName = file.getName();
                
                names.add(fileName.substring(0, fileName.length() - JSON_EXTENSION.length()));
        	}
        }
        
        return names;
    }
    
    /**
     * Update a report definition.
     * @return true if the definition is saved successfully
     */
    
    public synchronized boolean updateReport (Report report) {
        File file = new File(definitionsDir, report.getId() + JSON_EXTENSION);
        
        if (!isWithin(definitionsDir, file))
            return false;
        
        // Only existing reports are updated; createReport is used to add new ones.
        return file.exists() ? saveReport(report) : false;
    }

    private synchronized boolean saveReport (Report report) {
        try {
	       	JsonFileWriter.writeJsonFile(new File(definitionsDir, report.getId() + JSON_EXTENSION),
	       			               writer, report);
            // Saving a definition always reactivates its schedules and replaces the previous ones.
            scheduleReport(report, true);
                            
        	return true;
        } catch (IOException ex) {
            Debugger.logError(LOG, "ReportStore.saveReport",
                              ServerResource.reportsErrorSave, ex.getLocalizedMessage());
        }

        return false;
    }

    /**
     * Render an instance of a report.
     */
    
    public ReportInstance renderReport (Report report, ReportJob job, Locale locale, boolean interactive)
                                                                throws URISyntaxException {
    	return generateReport(report, job, locale, interactive, false, 0);
    }
    
    /**
     * Run a report and return a result instance.
     */
    
    public ReportInstance generateReport (Report report, ReportJob job, Locale locale,
    		boolean interactive, boolean scheduled, int retention) throws URISyntaxException {
    	
        ReportResult result = new ReportResult(this, report.getName(), report.getId(),
        		                               new Date(), interactive, scheduled);
        
        report.renderSections(dataSource, job, locale, result);
        storeResult(result, locale);
	    
        // Only scheduled runs with a positive retention are pruned; a retention of 0 keeps every
        // result.
        if (scheduled && retention > 0)
            pruneResults(result.getId(), retention);

        return new ReportInstance(this, locale, result.getId(), result.getTimestamp(),
                                  scheduled, MimeType.textHtml);
    }
    
    /**
     * Store a result object. If it cannot be saved, an error message is added to the result.
     */

    private synchronized void storeResult (ReportResult result, Locale locale) {
        // A result that fails to save is still cached, with an error component added, so the user
        // sees why it was not kept.
        if (result.isPersistent())
            try {
                writeResult(result);
            } catch (IOException ex) {
                Debugger.logError(LOG, "ReportStore.add", ServerResource.reportsErrorSaveResult,
                                  ex.getLocalizedMessage());
                StringBuilder stmp = new StringBuilder();
                
                stmp.append("<h1>").append(ServerResource.reportsErrorSaveResultHeading.formatFor(locale)).append("</h1>\n")
                	.append("<p>").append(ServerResource.reportsErrorSaveResult.formatFor(locale, ex.getLocalizedMessage())).append("</p>\n");
                	
                result.addComponent(new HtmlComponent(result.nextComponentId(), stmp.toString()));
            }
        
        resultCache.addReport(result);
    }
    
    /**
     * Write a report result to persistent storage.
     * 
     * Scheduled reports are stored with the timestamp suffixed by "-sched" to make them
     * easier to identify for pruning.
     */
    
    private void writeResult (ReportResult result) throws IOException {
        // The file name is the time in epoch milliseconds, and listResults and resultFile parse it
        // back from the name.
        String timestamp = String.valueOf(result.getTimestamp().getTime());
        
        if (result.isScheduledReport())
            timestamp += SCHEDULE_SUFFIX;
        
        File reportDir = new File(resultsDir, result.getId());
        
        FileUtil.ensureDirectory(reportDir, "ReportStore.ReportStore");
        
        File outputFile = new File(reportDir, timestamp + JSON_EXTENSION);
        
        try {
	       	JsonFileWriter.writeJsonFile(outputFile, writer, result);
        } catch (IOException ex) {
           // A partly written file is removed so that a broken result is not listed later.
           outputFile.delete();
           throw ex;
        }
    }

    /**
     * Delete a report definition.
     * 
     * @param id identifier for report definition
     */

    public synchronized boolean deleteReport (String id) {
    	File file = new File(definitionsDir, id + JSON_EXTENSION);

    	if (!isWithin(definitionsDir, file))
    		return false;

    	// The results are deleted before the definition; the return value reflects only the
    	// definition delete.
    	deleteResult(id, null);

    	boolean deleted = file.delete();

    	if (deleted) {
    		synchronized (schedulesByReport) {
    			List<ReportSchedule> old = schedulesByReport.remove(id);

    			if (old != null) {
    				for (ReportSchedule schedule : old) {
    					schedule.deactivate();
    					scheduleStore.removeStatus(schedule.getUuid());
    				}

    				try {
    					scheduleStore.save();
    				} catch (IOException ex) {
    					LOG.warning("ReportStore.deleteReport: exception saving schedule status store: " +
    					            ex.getLocalizedMessage());
    				}
    			}
    		}
    	}

    	return deleted;
    }

    /**
     * Get the saved results for a report.
     * Returns a collection of ReportInstance objects for each saved result.
     * 
     * @param id identifier for report definition
     */
    
    public synchronized Collection<ReportInstance> listResults (String id, Locale locale) throws URISyntaxException {
        Collection<ReportInstance> results = new ArrayList<ReportInstance>();
        File resultDir = new File(resultsDir, id);
        
        if (!isWithin(resultsDir, resultDir))
            return results;
        
        File[] list = resultDir.listFiles(jsonReportFilter);

        if (list != null) {
            for (File file : list) {
                try {
                    long timestamp;
                    String name = file.getName();
                    name = name.substring(0, name.length() - JSON_EXTENSION_LENGTH);
                    
                    boolean scheduled = false;
                    
                    if (name.endsWith(SCHEDULE_SUFFIX)) {
                        scheduled = true;
                        name = name.substring(0, name.length() - SCHEDULE_SUFFIX_LENGTH);
                    }
                    
                    // Files whose names do not parse to a number are skipped.
                    timestamp = Long.parseLong(name);
                    
                    results.add(new ReportInstance(this, locale, id, new Date(timestamp), scheduled,
                                                   MimeType.textHtml));
                } catch (NumberFormatException ex) {                    
                }
            }            
        }
        
        return results;
    }
    
    /**
     * Delete a results set for a report.
     * If {@code timestamp} is null, results for all runs are deleted.
     * Otherwise only the run for the specified timestamp is deleted.
     */
    
    public synchronized boolean deleteResult (String id, Date timestamp) {
        File dir = new File(resultsDir, id);

        if (timestamp != null) {
        	File file = resultFile(id, String.valueOf(timestamp.getTime()));
        	
        	return isWithin(resultsDir, file) ? deleteRecursively(file) : false;
        } else
            return isWithin(resultsDir, dir) ? deleteRecursively(dir) : false;
    }

    private static boolean deleteRecursively (File item) {
        boolean status = true;

        if (item.isDirectory()) {
            File[] list = item.listFiles();

            for (File child : list)
                status &= deleteRecursively(child);
        }

        // Each item is deleted even if deleting one of its children failed; false means something
        // was left behind.
        status &= item.delete();
        
        return status;
    }

    // =========================================================================

    /**
     * Set the URLs to be used for navigation.
     */
    
    public void setUrls (URL baseUrl, URL imageBaseUrl) {
        this.baseUrl = baseUrl;
        this.imageBaseUrl = imageBaseUrl;
    }
    
    URL getBaseUrl () {
        return baseUrl;
    }
    
    URL getImageBaseUrl () {
        return imageBaseUrl;
    }
    
    /**
     * Build a URL query for a report result download.
     */
    
    String buildResultUrl (String id, String sessionId, Date timestamp, MimeType mimeType, boolean amp) {
        StringBuilder url = new StringBuilder(URL_BUILDER_CAPACITY);
        
        url.append(contextPath);

        if (sessionId != null)
            url.append(";jsessionid=").append(sessionId);
        
        url.append('?').append("reportId").append('=').append(id)
           .append('&').append("timestamp").append('=').append(timestamp.getTime());
        
        if (mimeType != null)
            url.append('&').append("mimeType").append('=').append(mimeType.name());
        
        // The "&" characters are escaped for embedding in HTML or XML attributes; the inner call
        // in buildComponentUrl passes false so they are not escaped twice.
        if (amp)
            return url.toString().replace("&","&amp;");
        else
            return url.toString();
    }
    
    /**
     * Build a URL query for a report component download.
     */
    
    String buildComponentUrl (String id, String sessionId, Date timestamp, String componentId,
                              MimeType mimeType, boolean amp) {
        StringBuilder url = new StringBuilder();
        
        url.append(buildResultUrl(id, sessionId, timestamp, null, false))
           .append('&').append("componentId").append('=').append(componentId)
           .append('&').append("mimeType").append('=').append(mimeType.name());
        
        if (amp)
            return url.toString().replace("&","&amp;");
        else
            return url.toString();
    }
    
    /**
     * Read a report result from a file.
     */
    
    private synchronized ReportResult readResultFile (File file) {
    	if (!(file.canRead() && file.isFile()))
    		return null;

    	try {
    		ReportResult result = mapper.readValue(file, ReportResult.class);

            // set owner reference
            result.setOwner(this);
            
            return result;
    	} catch (JacksonException ex) {
        	LOG.severe("ReportStore.loadResultFromFile: Exception loading report result: " + ex);
        	return null;
    	}
    }

}
