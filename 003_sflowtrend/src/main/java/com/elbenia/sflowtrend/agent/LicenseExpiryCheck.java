/*
 * Raises license-expiry notifications at fixed day offsets before the license end date, using a
 * shared Timer. restart picks a starting level, 0 for normal licenses and 3 for evaluation ones,
 * and schedules one CheckTask for that level's date. Each task shows a notification when it runs.
 * It then schedules its successor at the next level whose date is not already past. The checkTask
 * field always holds the latest task, so the next restart can cancel it.
 */
package com.elbenia.sflowtrend.agent;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.support.InvalidLicenseException;
import com.elbenia.sflowtrend.support.License;
import com.elbenia.sflowtrend.support.License.LicenseField;
import com.elbenia.sflowtrend.core.LocalisedString;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Schedules events to notify on the approach of an license expiry date.
 * 
 * <p> This event is sent a number of days before the actual expiry date
 * listed in a license.
 */
public class LicenseExpiryCheck {
	
	/**
	 * Days before the end date, indexed by level. The last entry, 0, is the end date itself.
	 */
	private static final int[] WARNING_DAYS = { 30, 20, 10, 5, 4, 3, 2, 1, 0 };
	/**
	 * Evaluation licenses skip the 30, 20 and 10 day warnings and start at the 5 day warning.
	 */
	private static final int FULL_CHECK_LEVEL = 3;
	
	/**
	 * Shared by the caller of restart and by timer-thread tasks, so every use locks on it.
	 */
	private Calendar calendar = Calendar.getInstance();
	
	private LicenseManager app;
	private Timer timer;
	private CheckTask checkTask;
	
	LicenseExpiryCheck(LicenseManager app, Timer timer) {
		this.app = app;
		this.timer = timer;
	}

	/**
	 * Cancelling the old task also clears any shown notification before the new schedule begins.
	 */
	void restart() {
		if(checkTask != null) checkTask.cancel();
		int level = app.isEvaluation() ? FULL_CHECK_LEVEL : 0;
		this.scheduleCheck(level);
	}

	/**
	 * Nothing is scheduled when the license has no end date or the level is past the table.
	 */
	private void scheduleCheck(int level) {
		License license = app.getLicense();
		Date date = (Date)license.get(LicenseField.endDate);
		if(date != null) {
			date = computeCheckDate(level, date);
			if(date != null) {
				checkTask = new CheckTask(level, date);
			}
		}
	}

	/**
	 * Returns the warning date of the given level before the end date,
	 * or null if there is no such level.
	 */
	private Date computeCheckDate(int level, Date date) {
		// Example: with level 3 and an end date D, the result is D minus WARNING_DAYS[3], which is
		// D minus 5 days.
		if(WARNING_DAYS.length > level && date != null) {
			synchronized(calendar) {
				calendar.setTime(date);
				calendar.add(Calendar.DAY_OF_YEAR, -WARNING_DAYS[level]);
				date = calendar.getTime();
			}
		} else {
			date = null;
		}
		return date;
	}

	/**
	 * Constructing a CheckTask schedules it immediately on the shared timer.
	 */
	private class CheckTask extends TimerTask {
		private int level = 0;
		private CheckTask(int level, Date date) {
			this.level = level;
			timer.schedule(this, date);
		}
		@Override
		public boolean cancel() {
			app.clearNotification();
			return super.cancel();
		}
		
		/**
		 * Advances level until its warning date is not before now. Example: a task at level 0
		 * running late, 7 days before the end date, skips level 1 (20 days before) and level 2 (10
		 * days before). It stops at level 3 (5 days before). Past the last level the end date
		 * itself is returned.
		 */
		private Date nextCheckDate(Date date) {
			int nLevels = WARNING_DAYS.length;
			Date now = new Date();
			Date checkDate;
			do {
				level++;
				if(level < nLevels) {
					synchronized(calendar) {
						calendar.setTime(date);
						calendar.add(Calendar.DAY_OF_YEAR, -WARNING_DAYS[level]);
						checkDate = calendar.getTime();
					}
				} else {
					checkDate = date;
				}
			} while(level < nLevels && checkDate.before(now));
			return checkDate;
		}
		
		@Override
		public void run() {
			try {
				License license = app.getLicense();
				Date endDate = (Date)license.get(LicenseField.endDate);
				//warn expiring license
				license.verifyDates();
		        
				if(app.isEvaluation()) {
					app.showNotification(license.getSerial(),
		                new LocalisedString(ServerResource.licenseExpires,endDate),
		                null, ServerResource.licenseBuyInstruction,
		                ServerResource.licenseBuyURL);
				} else {
					app.showNotification(license.getSerial(),
		                new LocalisedString(ServerResource.licenseExpires,endDate),
		                null, ServerResource.licenseRenewInstruction,
		                ServerResource.licenseRenewURL);
				}
				//reschedule
				endDate = nextCheckDate(endDate);
				// An InvalidLicenseException from reading or verifying the license skips this
				// rescheduling, so the chain stops.
				checkTask = new CheckTask(this.level, endDate);
				
			} catch (InvalidLicenseException e) {
		        app.reportError("LicenseExpiryCheck.CheckTask.run", e);
		    }
		}
		
	}
	

}
