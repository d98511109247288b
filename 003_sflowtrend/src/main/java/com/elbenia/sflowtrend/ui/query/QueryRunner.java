/*
 * Runs query tasks one at a time on SwingWorker threads, each with its own progress dialog and a
 * ClientQueryController under a fresh random UUID. A fair single-permit semaphore serialises the
 * runs. submitQuery waits for the permit inside the worker, so it queues behind a running query,
 * while submitPrimary and submitSecondary try for it on the calling thread and drop the request if
 * it is taken. Each completed run calls the task's finish with any error message, hides the
 * dialog, records the task's last date, releases the permit and clears the owner's busy flag.
 */
package com.elbenia.sflowtrend.ui.query;

import com.elbenia.sflowtrend.query2.QueryException;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.config.ConnectionException;
import com.elbenia.sflowtrend.connection.ClientQueryController;
import com.elbenia.sflowtrend.connection.LocalClient;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.ui.SFlowTrendUI;
import com.elbenia.sflowtrend.ui.dialogs.ProgressDialog;

import java.awt.Component;
import java.awt.Frame;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

public class QueryRunner {
	
	/**
	 * Localised notes shown in every progress dialog.
	 */
	private static final String [] progressKeys = {
		Localisation.getText("progress.query"),
		Localisation.getText("progress.dns")
	};
	
	private final LocalClient engine;
	private final SFlowTrendUI owner;
	private final Frame frame;
	private final String keyPrefix;
	private final String progressMessage;
	private final String cancelMessage;
	
	/**
	 * Create query serialiser
	 * @param owner
	 * @param engine
	 * @param keyPrefix - key prefix for per query localisation keys
	 */
	public QueryRunner(
			SFlowTrendUI owner
		,	LocalClient engine
		,	Component component
		,	String keyPrefix
		) {
		this.owner = owner;
		this.engine = engine;
		this.frame = JOptionPane.getFrameForComponent(component);
		this.keyPrefix = keyPrefix;
		// Per-query texts come from keys built on the prefix, such as keyPrefix followed by
		// "progress.message".
		progressMessage = Localisation.getText(keyPrefix + "progress.message");
		cancelMessage = Localisation.getText(keyPrefix + "progress.cancelling");
	}
	
	private ProgressDialog createProgressDialog() {
		ProgressDialog d = new ProgressDialog(
				frame,
				Localisation.getText(keyPrefix + "progress.title",
					SFlowTrendUI.getHomeName()),
				engine.getTaskTimer(),
				progressMessage,
				"",
				0,
				100
			);
		d.setNotes(progressKeys);
		// Each dialog starts at zero progress on a 0–100 scale.
		d.updateProgress(0, 0);
		return d;
	}
	
	private ClientQueryController createTracker(final ProgressDialog d) {
		// A fresh ID for every run, so each run gets its own tracker.
		UUID queryID = UUID.randomUUID();
		ClientQueryController tracker = new ClientQueryController(engine, queryID, d);
		return tracker;
	}
	
	private Date lastQueryDate = null;
	/**
	 * A single permit means one query at a time; fairness makes waiting submitQuery workers get it
	 * in the order they asked.
	 */
	private Semaphore querySemaphore = new Semaphore(1, true);

	private void runInBackground(final QueryTask task, final boolean releaseSemaphore) {
		final ProgressDialog d = createProgressDialog();
		final ClientQueryController tracker = createTracker(d);
		// Cancel asks the tracker to stop the query and changes the dialog message; the worker
		// still runs its done step.
		ProgressDialog.Callback cancelCallback = new ProgressDialog.Callback() {
			@Override
			public void onCancel() {
				tracker.terminateQuery();
				d.setMessage(cancelMessage);
			}
		};
				
		d.showDelayed(cancelCallback);

		new SwingWorker<Object, Object>() {
			
			String message = null;
			
			@Override
			protected Object doInBackground() {
				// true means the caller holds no permit yet, so it is taken here, off the event
				// thread, blocking until a running query's done step releases it; false means
				// submitPrimary or submitSecondary already took it.
				if (releaseSemaphore) querySemaphore.acquireUninterruptibly();
				
				try {
					task.execute(tracker);
				} catch (QueryException e) {
					message = e.getLocalizedMessage();
				} catch (ConnectionException e) {
					tracker.hideView();
				    engine.handleConnectionException("QuerySerializer.runQueryWorker().SwingWorker.doInBackground()", e);
				    message = e.getLocalizedMessage();
				}
				
				return null;
			}
			
			@Override
			protected void done() {
				try {
					get();										
					task.finish(message);
					
					// hide progress dialog
					d.setVisible(false); d.dispose();
						
					lastQueryDate = task.getLastDate();
				} catch (ExecutionException e) {
					Debugger.reportInternalError("QuerySerializer.done", e);
				} catch (InterruptedException e) {
					Debugger.reportInternalError("QuerySerializer.done", e);
				}
				// Placed after the try so that every run gives back its single permit, whichever
				// path it took.
				querySemaphore.release();
				owner.setBusy(false);
			}

		}.execute();
	}
	
	public interface QuerySource {
		/**
		 * Get the task that executes the primary query.
		 * @return primary task, or null if there is nothing to run
		 */
		QueryTask getPrimaryQuery();
		/**
		 * Get the task that executes the secondary query.
		 * @return secondary task, or null if there is nothing to run
		 */
		QueryTask getSecondaryQuery();
		/**
		 * Get the task that executes the tertiary query.
		 * @return tertiary task, or null if there is nothing to run
		 */
		QueryTask getTertiaryQuery();
		/**
		 * Sets the current query date
		 * @param queryDate
		 */
		void setQueryDate(Date queryDate);
	}
	
	/**
	 * Runs the source's primary query in the background,
	 * waiting for any running query to finish first.
	 * @param source
	 */
	public void submitQuery(final QuerySource source) {
		owner.setBusy(true);
		// Copies the engine's last data time into a new Date, so the source gets its own instance.
		source.setQueryDate(new Date(engine.getLastDataTime().getTime()));
		
		final QueryTask primary = source.getPrimaryQuery();
		// With no primary task, busy is cleared and no permit is taken.
		if (primary == null) { owner.setBusy(false); return; }
		
		runInBackground(primary, true);
	}
	
	public void submitPrimary(final QuerySource source) {
		source.setQueryDate(new Date(engine.getLastDataTime().getTime()));
		// Non-blocking: if a query holds the permit, the request is dropped and the busy flag
		// stays as it is.
		if (!querySemaphore.tryAcquire()) {
			return;
		}
		
		owner.setBusy(true);
		// This method runs the source's secondary query; if there is none, the permit taken above
		// is released again.
		final QueryTask secondary = source.getSecondaryQuery();
		if (secondary == null) { 
			querySemaphore.release();
			owner.setBusy(false); return; }
		
		runInBackground(secondary, false);
	}
	
	public void submitSecondary(final QuerySource source) {
		source.setQueryDate(new Date(engine.getLastDataTime().getTime()));
		
		if (!querySemaphore.tryAcquire()) {
			return;
		}
		owner.setBusy(true);
		// This method runs the source's tertiary query; if there is none, the permit is released.
		final QueryTask tertiary = source.getTertiaryQuery();
		if (tertiary == null) {
			querySemaphore.release();
			owner.setBusy(false); return; }
		
		runInBackground(tertiary, false);
	}
	
	/**
	 * Null until a run completes; after that it holds the date from that run's task and is
	 * overwritten by each later run.
	 */
	public Date getLastQueryDate() {
		return lastQueryDate;
	}
}
