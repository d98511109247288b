/*
 * Schedules license-expiry notifications on a shared Timer, one CheckTask at a time, at the
 * offsets in WARNING_DAYS before the license end date. restart cancels any pending task, which
 * also clears the host's notification, and schedules the first check. Each task verifies the
 * license dates when it runs, shows a buy or renew notification, and then schedules its successor
 * at the next warning date that is still in the future. The calendar is used from both restart's
 * thread and the timer thread, so every use of it is synchronized on it.
 */
package com.elbenia.sflowtrend.server;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.support.InvalidLicenseException;
import com.elbenia.sflowtrend.support.License;
import com.elbenia.sflowtrend.support.LocalisedString;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Uses a Timer to show license expiry notifications at set numbers of days
 * before the license end date.
 */
public class LicenseExpiryCheck {

	/**
	 * the number of days before the expiry date at which to notify.
	 */
	private static final int[] WARNING_DAYS = { 30, 20, 10, 5, 4, 3, 2, 1, 0};

	/**
	 * index into WARNING_DAYS of the first warning for evaluation licenses
	 */
	private static final int EXPIRING_SOON_DAYS = 3;

	private Calendar calendar = Calendar.getInstance();

	private Timer timer;

	private LicenseManager host;

	/**
	 * Each run replaces this with its successor, so restart cancels only the most recently
	 * scheduled check.
	 */
	private CheckTask pendingTask;

	LicenseExpiryCheck(LicenseManager host, Timer timer) {
		this.host = host;
		this.timer = timer;
	}

	void restart() {
		if(pendingTask != null)
			pendingTask.cancel();
		// Index 3 means 5 days before expiry for evaluation licenses, and index 0 means 30 days
		// otherwise.
		scheduleCheck(this.host.isEvaluation() ? EXPIRING_SOON_DAYS : 0);
	}

	private class CheckTask extends TimerTask {

		private int warningIndex = 0;

		private CheckTask(int warningIndex, Date checkDate) {
			super();
			this.warningIndex = warningIndex;
			// Constructing a CheckTask is what queues it, and the Timer runs a task whose date has
			// already passed as soon as it can.
			timer.schedule(this, checkDate);
		}

		@Override
		public boolean cancel() {
			host.clearNotification();
			return super.cancel();
		}

		/**
		 * Advances this task's warningIndex past every warning date already gone. For example,
		 * with expiry 12 days ahead and index 0, index 1 gives 20 days before (past) and index 2
		 * gives 10 days before (future), so that date is returned. Past the table's end, the
		 * expiry date itself is returned.
		 */
		private Date nextCheckDate(Date expiryDate) {
			int length = WARNING_DAYS.length;
			Date now = new Date();
			Date next = null;
			do {
				if (++warningIndex < length) {
					synchronized (calendar) {
						calendar.setTime(expiryDate);
						calendar.add(Calendar.DAY_OF_YEAR,
								-WARNING_DAYS[warningIndex]);
						next = calendar.getTime();
					}
				} else {
					next = expiryDate;
				}
			} while (warningIndex < length && next.before(now));
			return next;
		}

		@Override
		public void run() {
			try {
				License lic = host.getLicense();
				Date expiry = (Date) lic.getField(License.LicenseField.endDate);
				// If this throws, no notification is shown and no further check is scheduled; the
				// failure goes to handleLicenseError.
				lic.verifyDates();
				if (host.isEvaluation()) {
					host.showNotification(
							lic.getSerial(),
							new LocalisedString(
									ServerResource.licenseExpires, expiry),
							null,
							ServerResource.licenseBuyInstruction,
							ServerResource.licenseBuyURL);
				} else {
					host.showNotification(
							lic.getSerial(),
							new LocalisedString(
									ServerResource.licenseExpires, expiry),
							null,
							ServerResource.licenseRenewInstruction,
							ServerResource.licenseRenewURL);
				}
				// nextCheckDate advanced warningIndex, and the successor continues from that
				// value.
				Date next = nextCheckDate(expiry);
				pendingTask = new CheckTask(warningIndex, next);
			} catch (InvalidLicenseException e) {
				host.handleLicenseError("LicenseExpiryCheck.CheckTask.run", e);
			}
		}

	}

	private void scheduleCheck(int warningIndex) {
		Date expiry = (Date) host.getLicense().getField(License.LicenseField.endDate);
		if (expiry != null) {
			Date checkDate = computeCheckDate(warningIndex, expiry);
			if (checkDate != null) {
				pendingTask = new CheckTask(warningIndex, checkDate);
			}
		}
	}

	private Date computeCheckDate(int warningIndex, Date expiry) {
		Date next = null;
		if (WARNING_DAYS.length > warningIndex && expiry != null) {
			synchronized (calendar) {
				calendar.setTime(expiry);
				calendar.add(Calendar.DAY_OF_YEAR, -WARNING_DAYS[warningIndex]);
				next = calendar.getTime();
			}
		}
		return next;
	}

}
