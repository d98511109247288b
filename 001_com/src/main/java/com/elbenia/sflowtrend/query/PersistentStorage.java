/*
 * Stores table periods as files under a root directory, one subdirectory per day named by the
 * day's start time and one file per period named by its end time. loadDays walks the days from the
 * minute after the start to the end date and feeds each existing minute file into a QueryCache. It
 * appends a table period to the result whenever the cache spans the query interval. prune and
 * pruneOldestHour delete period files older than a cutoff and then any day directory left empty.
 * Loading and storing take a timestamp's periodLocks entry with false; pruning only tries it with
 * true and leaves a file alone when that fails.
 */
package com.elbenia.sflowtrend.query;

import com.elbenia.sflowtrend.query2.Query;
import com.elbenia.sflowtrend.query2.QueryException;
import com.elbenia.sflowtrend.support.PersistentLoader;
import com.elbenia.sflowtrend.support.ReadWriteLockMap;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

public class PersistentStorage<KeyType extends ValueSource, ValueType extends Cursor> {
	// Legal levels
	static final long LEVEL_RAW      = 1;
	static final long LEVEL_PARTIAL  = 2;
	static final long LEVEL_FULL     = 3;
	static final long LEVEL_COMPLETE = 3;

	private static Logger LOG = Logger.getLogger("com.elbenia.sflowtrend.database");

	/**
	 * Accepts 1 through 3; LEVEL_COMPLETE has the same value as LEVEL_FULL, so it passes as well.
	 */
	static boolean isValidLevel(long requestedLevel) {
		return requestedLevel >= LEVEL_RAW && requestedLevel <= LEVEL_FULL;
	}

	/**
	 * Any value of 3 or more counts as full, including values such as 4 that isValidLevel rejects.
	 */
	static boolean isFullLevel(long requestedLevel) {
		return requestedLevel >= LEVEL_FULL;
	}

	private KeyReader<KeyType, ValueType> index;
	private PersistentLoader<ValueType> valueSerializer;
	private File directory;
	private boolean compressed;
	/**
	 * Locks keyed by period timestamp, shared by loadPeriod, storePeriod and prunePeriodsBefore.
	 */
	private ReadWriteLockMap<MinuteDate> periodLocks;

	/**
	 * An existing directory is reused and a missing one is created along with its parents; if
	 * creation fails, IOException is thrown.
	 */
	PersistentStorage(File directory, boolean compressed) throws IOException {
		this.periodLocks = new ReadWriteLockMap<>();
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new IOException("could not create database directory " + directory.toString());
		}
		this.index = new KeyReader<>();
		this.valueSerializer = new PersistentLoader<>();
		this.directory = directory;
		this.compressed = compressed;
	}

	KeyReader<KeyType, ValueType> getIndex() {
		return index;
	}

	PersistentLoader<ValueType> getValueSerializer() {
		return valueSerializer;
	}

	/**
	 * Reads under the same timestamp lock that pruning must obtain before it deletes the file. A
	 * missing file is skipped. QueryException propagates, while any other exception is logged and
	 * the minute is skipped.
	 */
	private void loadPeriod(File dayDirectory, MinuteDate ts, QueryCache cache, Query<KeyType, ValueType> query) throws QueryException {
		try {
			periodLocks.lock(ts, false);
			File periodFile = new File(dayDirectory, String.valueOf(ts.getTime()));
			if (periodFile.exists()) {
				TablePeriod.runPersistentQuery(periodFile, compressed, index, valueSerializer, cache, query);
			}
		} catch (QueryException e) {
			throw e;
		} catch (Exception e) {
			LOG.severe("PersistentStorage.loadPeriod: exception: " + e);
		} finally {
			periodLocks.unlock(ts, false);
		}
	}

	/**
	 * Processes one day's minutes, from the later of start and the day's start up to end or the
	 * start of the next day. The inner loop loads consecutive minutes until the last loaded minute
	 * is at least interval past the cache timestamp. That chunk is then appended as a table period
	 * and the cache restarts at the last minute. For example, with a five-minute interval and the
	 * cache at 10:00, minutes 10:01 through 10:05 load, the difference reaches five minutes at
	 * 10:05, a period ending 10:05 is appended, and the cache resets to 10:05.
	 */
	private void loadRange(MinuteDate day, Table<ValueSource, Counter> result, QueryCache cache, MinuteDate start, MinuteDate end, Query<KeyType, ValueType> query) throws QueryException {
		File dayDirectory = new File(directory, String.valueOf(day.getTime()));
		MinuteDate endOfDay = new MinuteDate(day);
		endOfDay.addDay();
		long interval = query.getInterval();
		for (MinuteDate ts = new MinuteDate(Math.max(start.getTime(), day.getTime())); !ts.after(end) && ts.before(endOfDay); ) {
			MinuteDate lastTs;
			do {
				loadPeriod(dayDirectory, ts, cache, query);
				query.reportProgress(ts);
				lastTs = ts;
				ts = new MinuteDate(ts);
				ts.nextMinute();
			} while (!ts.after(end) && ts.before(endOfDay) && (lastTs.getTime() - cache.getTimestamp().getTime()) < interval);
			// A chunk shorter than interval at the end of the day is not appended here; it stays
			// in the cache and keeps filling on the next day's call.
			if (lastTs.getTime() - cache.getTimestamp().getTime() >= interval) {
				result.append2(cache.createTablePeriod(lastTs));
				cache.reset(lastTs);
			}
		}
	}

	/**
	 * startDate is exclusive, because loading begins at the following minute, and endDate is
	 * inclusive. The day loop starts with the day holding that first minute and ends with the day
	 * holding endDate.
	 */
	void loadDays(Table<ValueSource, Counter> result, QueryCache cache, MinuteDate startDate, MinuteDate endDate, Query<KeyType, ValueType> query) throws QueryException {
		MinuteDate start = new MinuteDate(startDate);
		start.nextMinute();
		MinuteDate day = new MinuteDate(start);
		day.truncateToDay();
		while (!day.after(endDate)) {
			loadRange(day, result, cache, start, endDate, query);
			day.addDay();
		}
	}

	/**
	 * Writes into the directory of the day holding the period's end, in a file named by the end
	 * time; loadPeriod looks up the same name for that minute. PersistentObjectException is logged
	 * and swallowed, while a failure to create the day directory is thrown as IOException.
	 */
	void storePeriod(TablePeriod<KeyType, ValueType> period) throws IOException {
		MinuteDate startOfDay = new MinuteDate(period.getEnd());
		startOfDay.truncateToDay();
		File dayDirectory = new File(directory, String.valueOf(startOfDay.getTime()));
		// mkdir creates only the day level and relies on the root that the constructor created.
		if (!dayDirectory.exists() && !dayDirectory.mkdir()) {
			throw new IOException("Could not create directory for day: " + dayDirectory);
		}
		MinuteDate end = period.getEnd();
		File periodFile = new File(dayDirectory, String.valueOf(end.getTime()));
		try {
			periodLocks.lock(end, false);
			try {
				period.store(periodFile, compressed);
			} catch (PersistentObjectException e) {
				LOG.severe("PersistentStorage.storePeriod: exception " + e + ": " + e.getMessage());
			}
		} finally {
			periodLocks.unlock(end, false);
		}
	}

	/**
	 * Deletes period files in one day directory whose names parse to a time before startTicks,
	 * once any ".ind" suffix is removed. Names that do not parse are kept, and a file whose lock
	 * cannot be taken right away is left for a later prune. After the pass, the day directory is
	 * removed if nothing is left in it.
	 */
	private void prunePeriodsBefore(File dayDirectory, long startTicks) {
		if (dayDirectory.isDirectory()) {
			String[] periodNames = dayDirectory.list();
			if (periodNames != null) {
				for (String item : periodNames) {
					MinuteDate ts = null;
					boolean lockAcquired = false;
					try {
						long ticks;
						if (item.endsWith(".ind")) {
							// "120.ind" is treated as time 120, the same as "120", so a period
							// file and its ".ind" file are judged by the same time.
							ticks = Long.parseLong(item.substring(0, item.length() - ".ind".length()));
						} else {
							ticks = Long.parseLong(item);
						}
						// The test is strict, so a period whose time equals startTicks is kept.
						if (ticks < startTicks) {
							// Period is older than the cutoff
							ts = new MinuteDate(ticks);
							lockAcquired = periodLocks.tryLock(ts, true);
							if (lockAcquired) {
								new File(dayDirectory, item).delete();
							}
						}
					} catch (NumberFormatException e) {
						// Not used for pruning
					} finally {
						if (lockAcquired) {
							periodLocks.unlock(ts, true);
						}
					}
				}
				String[] remainingPeriodNames = dayDirectory.list();
				if (remainingPeriodNames != null && remainingPeriodNames.length == 0) {
					dayDirectory.delete();
				}
			}
		}
	}

	/**
	 * Only day directories that start at or before the cutoff's day can hold older periods, so
	 * later days are never opened; inside each candidate day the exact cutoff time applies. Names
	 * that are not numbers are logged and skipped.
	 */
	void prune(MinuteDate startDate) {
		MinuteDate startOfDay = new MinuteDate(startDate);
		startOfDay.truncateToDay();
		if (directory.isDirectory()) {
			for (String item : directory.list()) {
				try {
					long date = Long.parseLong(item);
					if (date <= startOfDay.getTime()) {
						prunePeriodsBefore(new File(directory, String.valueOf(date)), startDate.getTime());
					}
				} catch (NumberFormatException e) {
					LOG.severe("PersistentStorage.prune: could not parse day entry " + item);
					continue;
				}
			}
		} else {
			LOG.severe("PersistentStorage.prune: database not accessible at " + directory);
		}
	}

	/**
	 * Finds the earliest day directory, then the earliest period name in it, ignoring ".ind"
	 * entries. That time is rounded down to its hour and one hour is added, and everything before
	 * the result is pruned. For example, an oldest period at 10:17 gives a cutoff of 11:00, which
	 * removes periods 10:17 through 10:59. If either search finds no number, nothing is pruned.
	 */
	void pruneOldestHour() {
		long startDate = Long.MAX_VALUE;
		// Find oldest date
		if (directory.isDirectory()) {
			for (String item : directory.list()) {
				try {
					long date = Long.parseLong(item);
					startDate = Math.min(startDate, date);
				} catch (NumberFormatException e) {
					LOG.severe("PersistentStorage.pruneOldestHour: could not parse day entry " + item);
					continue;
				}
			}
		} else {
			LOG.severe("PersistentStorage.pruneOldestHour: database not accessible at " + directory);
		}
		if (startDate < Long.MAX_VALUE) {
			// Oldest date found: find oldest hour
			File dayDirectory = new File(directory, String.valueOf(startDate));
			// startDate is reused, now to track the oldest period inside the oldest day.
			startDate = Long.MAX_VALUE;
			String[] periodNames = dayDirectory.list();
			if (periodNames != null) {
				for (String item : periodNames) {
					if (!item.endsWith(".ind")) {
						try {
							long date = Long.parseLong(item);
							startDate = Math.min(startDate, date);
						} catch (NumberFormatException e) {
							// Not used for pruning
						}
					}
				}
			}
			if (startDate < Long.MAX_VALUE) {
				MinuteDate start = new MinuteDate(startDate);
				start.truncateToHour();
				start.addHour();
				prune(start);
			}
		}
	}
}
