package com.elbenia.sflowtrend.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.SFlowTrend;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.event.ScheduledReportEvent;
import com.elbenia.sflowtrend.http.MimeType;
import com.elbenia.sflowtrend.server.LocalServer;
import com.elbenia.sflowtrend.support.LocalizedException;
import com.lowagie.text.DocumentException;

import it.sauronsoftware.cron4j.InvalidPatternException;
import it.sauronsoftware.cron4j.SchedulingPattern;
import it.sauronsoftware.cron4j.Task;
import it.sauronsoftware.cron4j.TaskExecutionContext;

import jakarta.activation.DataHandler;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;

/**
 * A schedule defines when its parent {@link Report} should be run to generate 
 * a report which can optionally be emailed as a PDF.
 */
public class ReportSchedule extends Task {
	
	/*
	 * keys for serialising the schedule
	 */
	private static final String
	nameKey = "name",
	uuidKey = "uuid",
	cronSpecKey = "cronSpec",
	enabledKey = "enabled",
	keepKey = "keep",
	maxTimeKey = "maxTime",
	emailRecipientKey = "emailRecipient";
	
	/**
	 * The name of the schedule itself.
	 */
	@JsonProperty(nameKey)
	private String name;
	
	/**
	 * Identifier for this schedule.
	 */
	@JsonProperty(uuidKey)
	private UUID uuid;
	
	/**
	 * Instructions on when to run this report.
	 */
	@JsonProperty(cronSpecKey)
	private String cronSpec;
	
	/**
	 * Whether this schedule is active.
	 */
	@JsonProperty(enabledKey)
	private boolean enabled;
	
	/**
	 * The number of generated reports to keep.
	 */
	@JsonProperty(keepKey)
	private int keep;
	
	/**
	 * The maximum time this schedule's report is allowed to run for.
	 */
	@JsonProperty(maxTimeKey)
	private long maxTime;
	
	/**
	 * The email address to send the report to. <br>
	 * <i>The email will be resent to this address each time the schedule runs!</i>
	 */
	@JsonProperty(emailRecipientKey)
	private String emailRecipient;
	
	/*
	 * computed (transient) data, not used in serialisation
	 */
	@JsonIgnore
	private Report report;
	
	/**
	 * Hook onto the report store.
	 * <i>Not saved persistently</i>
	 */
	@JsonIgnore
	private ReportStore engine = null;
	
	/**
	 * Time when this schedule was activated.
	 * <i>Not saved persistently</i>
	 */
	@JsonIgnore
	private Date startedAt = null;
	
	/**
	 * The identifier of this schedule for use by the 
	 * scheduler.
	 * <i>Not saved persistently</i>
	 */
	@JsonIgnore
	private String schedulerId = null;
	
	/*
	 * computed (cached) data
	 */
	@JsonIgnore
	private SchedulingPattern schedulingPattern;
	
	/**
	 * a reference to a report that is presently running under this schedule
	 */
	@JsonIgnore
	ExpiringReport expiringReport = null;

	/*
	 * Ctors
	 */
	
	/**
	 * Construct a report schedule
	 * @throws LocalizedException if the cron specification is invalid
	 */
	@JsonCreator
	private ReportSchedule(
		@JsonProperty("name") final String qname,
		@JsonProperty("uuid") final UUID uuid,
		@JsonProperty(cronSpecKey) final String cronSpec,
		@JsonProperty(enabledKey) final boolean enabled,
		@JsonProperty(keepKey) final int keep,
		@JsonProperty(maxTimeKey) final long maxTime,
		@JsonProperty(emailRecipientKey) final String emailRecipient
	) throws LocalizedException {
		this.name = qname;
		this.uuid = uuid;
		this.cronSpec = cronSpec;
		this.enabled = enabled;
		this.keep = keep;
		this.maxTime = maxTime;
		this.emailRecipient = emailRecipient;
		try {
			// The pattern is parsed eagerly so an invalid cron specification fails at construction
			// instead of when the schedule is activated.
			schedulingPattern = new SchedulingPattern(cronSpec);
		} catch (InvalidPatternException ipe) {
			throw new LocalizedException("Schedule.Schedule", ipe, ServerResource.servletReportScheduleCronInvalid, cronSpec);
		}
	}
	
	/**
	 * Get the UUID of this schedule.
	 * 
	 * @return the uuid
	 */
	final UUID getUuid() { return uuid; }
	
	/**
	 * Get the name of this schedule.
	 * 
	 * @return the name
	 */
	final String getName() { return name; }
	
	/**
	 * Schedule the time when this report should be run.
	 * 
	 * @param store the report store to schedule with
	 * @param report the report to run
	 * @throws IllegalStateException If the schedule has already been activated.
	 */
	void activate(final ReportStore store, final Report report) throws IllegalStateException {
		// Activating a disabled schedule does nothing and leaves it inactive, so it can be
		// activated again later; only a second activation of a started schedule throws.
		if (startedAt == null) {
			if (enabled) {
				engine = store;
				this.report = report;
				startedAt = new Date();
				// The scheduler id is kept so that deactivate can deschedule this task later.
				schedulerId = engine.getScheduler().schedule(schedulingPattern, this);
			}
		} else {
			throw new IllegalStateException("Schedule.activate: attempt to activate already actived schedule "+ uuid);
		}
	}
	
	/**
	 * Is this schedule enabled?
	 */
	boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * Is this schedule still activated, i.e. not deactivated since by a save or removal of its report?
	 */
	boolean isPersistent() {
		return startedAt != null;
	}
	
	/**
	 * Cancel this schedule.
	 */
	void deactivate() {
		// When deschedule throws, schedulerId and startedAt keep their values, so the schedule
		// still counts as activated.
		if (schedulerId != null) {
			try {
				engine.getScheduler().deschedule(schedulerId);
				schedulerId = null;
				startedAt = null;
			} catch (IndexOutOfBoundsException ioobe) {
				// range error raised by scheduler
				Debugger.reportInternalError("Schedule.deactivate", ioobe);
			}
		}
	}

	/* (non-Javadoc)
	 * @see it.sauronsoftware.cron4j.Task#execute(it.sauronsoftware.cron4j.TaskExecutionContext)
	 */
	@Override
	public void execute(final TaskExecutionContext context) throws RuntimeException {
		// tryStartRun prevents overlapping runs of the same schedule; a run that cannot start is
		// reported as an overlap event and nothing is generated.
		if (engine.tryStartRun(this)) {
			ScheduleStatus status = ScheduleStatus.start();
			engine.recordScheduleStatus(report, this, status);
			try {
				ReportInstance inst;
				
				// kick off the report generation
				synchronized (this) {
					// Set under the lock so that interrupt, which synchronises on this schedule,
					// either sees no running report or sees this one and can terminate it.
					expiringReport = new ExpiringReport(uuid, maxTime);
				}
				inst = engine.generateReport(report, expiringReport, Locale.getDefault(), true, true, keep);
				
				// email the report
				if (emailRecipient != null) {
					// The result is looked up by report id and the instance timestamp in
					// milliseconds, written as a decimal string.
					final ReportResult result = engine.getResult(inst.getReportId(), String.valueOf(inst.getTimestamp().getTime()));
					
					// construct the PDF
					final MimeBodyPart mbp = new MimeBodyPart();
					final ByteArrayOutputStream baos = new ByteArrayOutputStream();
					result.writePdf(baos, Locale.getDefault(), engine.getBaseUrl());
					final ByteArrayDataSource source = new ByteArrayDataSource(baos.toByteArray(), MimeType.applicationPdf.getMimeType());
					mbp.setDataHandler(new DataHandler(source));
					// Colons from the formatted date are replaced with underscores in the
					// attachment file name, which may come from either the report name or the
					// date.
					mbp.setFileName((report.getName() +"-"+ LocalServer.formatDate(inst.getTimestamp())).replace(':', '_'));

					// now construct a full URL to read the report
					final String imgUrl = engine.getImageBaseUrl().toExternalForm() + inst.getUri();
					
					engine.sendMail(
						ServerResource.reportsEmailSubject.format(SFlowTrend.getProductName(), report.getName()),
						emailRecipient,
						ServerResource.reportsEmailMessage.format(SFlowTrend.getProductName(), report.getName(), imgUrl),
						mbp);
				}
								
			} catch (URISyntaxException e) {
				Debugger.reportInternalError("Schedule.execute", e);
			} catch (MalformedURLException e) {
				Debugger.reportInternalError("Schedule.execute", e);
			} catch (ParserConfigurationException | DocumentException | IOException e) {
				Debugger.reportInternalError("Schedule.execute", e);
				
			} catch (MessagingException e) {
				Debugger.reportInternalError("Schedule.execute", e);
				
			} finally {
				// notify the system of the completion status of this run
				// if the report execution was terminated externally, this is
				// signalled in the expiring report
				if (expiringReport.isTerminated()) {
					if (expiringReport.hasTimedOut()) {
						status.markTimeExceeded();
					} else {
						status.cancel();
					}
				} else {
					status.complete();
				}
				
				// cleanup expiring report and synchronisation
				synchronized (this) {
					// Cleared under the same lock as interrupt, so an interrupt after this point
					// returns false instead of terminating a finished run.
					expiringReport = null;
				}
				
				engine.recordScheduleStatus(report, this, status);
				// finishRun is in the finally block so the run slot is always released and the
				// next scheduled run is not treated as an overlap.
				engine.finishRun(this);
			}
		} else {
			engine.sendEvent(new ScheduledReportEvent(
				new Date(), report.getId(), report.getName(), uuid, ScheduleStatus.overlap()));
		}
	}
	
	/**
	 * Forcefully terminate the schedule.
	 * @return true if a report was running under this schedule
	 */
	boolean interrupt() {
		// Returns true only while a run is between setting and clearing expiringReport in execute.
		synchronized (this) {
			if (expiringReport != null) {
				// tell the expiring report to terminate itself
				// no need to set other fields, the running thread will do this itself when it terminates
				expiringReport.terminate();
				return true;
			} else {
				return false;
			}
		}
		
	}
	
	@Override
	public String toString() {
		return "ReportSchedule("
				+"name = "+ name
				+", UUID = "+ uuid
				+", schedulerId = "+ schedulerId
				+", report = "+ (report == null ? "(null)" : report.getId())
				+", enabled = "+ enabled
				+", keep = "+ keep
				+", maxTime = "+ maxTime
				+")";
	}
	
}
