package com.elbenia.sflowtrend.database;

import com.elbenia.sflowtrend.core.LockMap;
import com.elbenia.sflowtrend.core.RecordRegistry;
import com.elbenia.sflowtrend.database.filter.Query;
import com.elbenia.sflowtrend.filter.QueryException;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

/**
 * Implements storing data records to persistent storage, and reading them back
 * in for execution of queries. Reading and writing of the period files is
 * delegated to the {@link PeriodStore} class.
 */
public class PersistentStorage<KeyType extends FlowKey, ValueType extends Metric> {
	static final long RESOLUTION_FINE = 1;
    static final long RESOLUTION_MEDIUM = 2;
	static final long RESOLUTION_COARSE = 3;
    /** The coarsest acceptable resolution. */
    static final long RESOLUTION_COARSEST = 3;
	
	private static Logger LOGGER = Logger.getLogger("com.elbenia.sflowtrend.database");

	/**
	 * Provides access to the stored keys.
	 */
	private KeyReader<KeyType, ValueType> store;

	/**
	 * Provides access to the value cache.
	 */
	private RecordRegistry<ValueType> valueCache;
	
	/** The directory to use for storing persistent data. */
	private File directory;
	
	/** If set, each file/folder write is synced to disk. */
	private boolean syncWrites;
	
	/** Periods that are currently locked for reading, writing or deleting. */
	private LockMap<TimeMinute> lockedPeriods;
	
	/**
	 * Initializes persistent storage, using the provided directory as a 
	 * database root.  The directory is created if needed (including any 
	 * parent directories).
	 */
	PersistentStorage(File directory, boolean syncWrites) throws IOException {
		// Created before the directory check, so every path below can rely on the lock map.
		lockedPeriods = new LockMap<TimeMinute>();
		if (!directory.isDirectory()) {
            // mkdirs also creates missing parents; a false result here means the root could not be
            // made, and construction fails.
            if (!directory.mkdirs())
                throw new IOException("could not create database directory " +
                		directory.toString());
        }

		store = new KeyReader<KeyType, ValueType>();
		valueCache = new RecordRegistry<ValueType>();
		this.directory = directory;
		this.syncWrites = syncWrites;
	}
	
	/**
	 * Accepts only the range RESOLUTION_FINE..RESOLUTION_COARSE, so 0 and 4 are rejected.
	 */
	static boolean isValidResolution(long resolution) {
		return resolution >= RESOLUTION_FINE && resolution <= RESOLUTION_COARSE;
	}
	
	/**
	 * Has no upper bound: any value at or above RESOLUTION_COARSE counts as coarse, including
	 * values that isValidResolution rejects.
	 */
	static boolean isCoarseResolution(long resolution) {
		return resolution >= RESOLUTION_COARSE;
	}
	
	KeyReader<KeyType, ValueType> getStore() { return store; }
	
	RecordRegistry<ValueType> getValueCache() { return valueCache; }
	
	/**
	 * Loads a single period file from the given day directory.
	 */
	private void loadPeriod(File directory, TimeMinute periodTime, 
							Collector results, Query<KeyType, ValueType> query) 
																throws QueryException {
		// The period lock is held while reading, so a concurrent storePeriod or prune of the same
		// minute waits until the load is done.
		try {
			lockedPeriods.acquire(periodTime);
			File file = new File(directory, String.valueOf(periodTime.getTime()));
			if (file.exists()) {
				PeriodStore.load(file, syncWrites, store, 
						valueCache, results, query);
			}
		} catch (QueryException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.severe("PersistentStorage.loadPeriod: exception: " + e);
		} finally {
			// Released in finally so that a failed load does not leave the minute locked.
			lockedPeriods.release(periodTime);
		}
	}
	
	/** Loads accumulated values from a single day directory.
	 * Whenever a full query period has been accumulated, a result row is
	 * appended to the table and the accumulators are reset.
	 */
	private void loadPeriods(TimeMinute dayTime,
	                         Table<FlowKey, Accumulator> table,
	                         Collector accumulators, 
	                         TimeMinute start, TimeMinute end, 
	                         Query<KeyType, ValueType> query) 
	                             throws QueryException {
	    File file = new File(directory, String.valueOf(dayTime.getTime()));
		TimeMinute nextDay = new TimeMinute(dayTime);
		nextDay.addDay();
		long periodSeconds = query.getPeriodSeconds();
		// Starts at the later of the query start and midnight of this day, so the first day skips
		// minutes before the start.
		TimeMinute p = new TimeMinute(Math.max(start.getTime(), dayTime.getTime()));
		// The outer loop runs at most until end or the next day's midnight; a query period that
		// crosses midnight is finished by the call for the next day, since the accumulators
		// persist.
		while (!p.after(end) && p.before(nextDay)) {
			TimeMinute lastP;
			do {
				loadPeriod(file, p, accumulators, query);
                query.onPeriodLoaded(p);
				lastP = p;
				p = new TimeMinute(p);
				p.incrementMinute();
				// Stops at the day or range boundary even if the query period is not yet full; the
				// partial accumulation carries over.
				if (p.after(end) || !p.before(nextDay)) {
					break;
				}
			} while ((lastP.getTime() - accumulators.getStart().getTime()) < 
					periodSeconds);
			// A full query period has been accumulated: produce a result row.
			if ((lastP.getTime() - accumulators.getStart().getTime()) >= 
					periodSeconds) {
				table.append(accumulators.createTablePeriod(lastP));
				// The reset start becomes the last loaded minute, so the next period is measured
				// from there.
				accumulators.resetPeriod(lastP);
			}
		}
	}
	
	/**
	 * loadRange() - loads the periods after start up to end, one day
	 * directory at a time.
	 */
	void loadRange(Table<FlowKey, Accumulator> result,
				Collector accumulators, 
				TimeMinute start, TimeMinute end, Query<KeyType, ValueType> query)
														throws QueryException {
		// The range excludes start: loading begins one minute after it.
		TimeMinute p = new TimeMinute(start);
		p.incrementMinute();
		// Days are iterated from midnight of the first loaded minute until a day starts after end.
		TimeMinute day = new TimeMinute(p);
		day.truncateToDay();
		while (!day.after(end)) {
			loadPeriods(day, result, accumulators, p, end, query);
			day.addDay();
		}
	}
	
	/**
	 * Stores a period in the database, below the directory of its day.
	 */
	void storePeriod(PeriodStore<KeyType, ValueType> storePeriod) throws IOException {
		TimeMinute day = new TimeMinute(storePeriod.getPeriodTime());
		day.truncateToDay();
		File file = new File(directory, String.valueOf(day.getTime()));
		// Only the single day directory is created; mkdir (not mkdirs) relies on the root made in
		// the constructor.
		if (!file.exists()) {
			if (!file.mkdir()) {
				throw new IOException("Could not create directory for day: " +
						file);
			}
		}

		// Write the period
		TimeMinute periodTime = storePeriod.getPeriodTime();
		file = new File(file, String.valueOf(periodTime.getTime()));
		try { 
			// Holds the period lock during the write so loads and prunes of the same minute do not
			// see a half-written file.
			lockedPeriods.acquire(periodTime); 
			try {
				storePeriod.saveTo(file, syncWrites);
			} catch (PersistentObjectException e) {
				LOGGER.severe("PersistentStorage.storePeriod: exception " + 
							e + ": " + e.getMessage());
			}
		} finally { 
			lockedPeriods.release(periodTime);
		}
	}

	/**
	 * Deletes the period files of a day directory that are older than
	 * beforeTime, and the directory itself once it is empty.
	 */
	private void prunePeriodFiles(File file, long beforeTime) {
		if (file.isDirectory()) {
			String list[] = file.list();
			if (list != null) {
				for (String fileName : list) {
					TimeMinute periodTime = null;
					try {
						long time;
						// An ".ind" file is timed by its numeric prefix, so it is pruned with the
						// period file of the same minute.
						if (fileName.endsWith(".ind")) {
							time = Long.parseLong(fileName.substring(0, fileName.length() - 
														".ind".length()));
						} else {
							time = Long.parseLong(fileName);
						} 
						// Strict comparison: the period exactly at beforeTime is kept.
						if (time < beforeTime) {
							periodTime = new TimeMinute(time);
							// Lock before delete so a reader of that minute never finds the file
							// vanishing mid-load.
							lockedPeriods.acquire(periodTime);
							new File(file, fileName).delete();
						}
					} catch (NumberFormatException ignore) {
						// if we could not parse the file name, skip the file
					} finally {
						// periodTime is set only when a lock was taken, so names that fail to
						// parse or are not old enough release nothing.
						if (periodTime != null) {
							lockedPeriods.release(periodTime);
						}
					}
				}
			
				// Lists again after deleting; the day directory is removed only if nothing at all
				// remains, including unparsable entries.
				list = file.list();
				if (list != null) {
					if (list.length == 0) {
						// delete the folder after pruning contents
						file.delete();
					}
				}
			}
		}
	}
	
	/**
	 * prune() - this method deletes all records before the specified time.
	 * This is functionally equivalent to a truncation of the history before
	 * a specified date.
	 * @param beforeTime
	 */
	void prune(TimeMinute beforeTime) {
		// Day directories are named by their midnight time, so any day at or before this one may
		// hold files older than beforeTime.
		TimeMinute beforeDay = new TimeMinute(beforeTime);
		beforeDay.truncateToDay();

		if (directory.isDirectory()) {
		    // directory.list() can return null on an I/O error even after isDirectory, which would
		    // throw here.
		    for (String fileName: directory.list()) {
		        try {
		            long time = Long.parseLong(fileName);
		            if (time <= beforeDay.getTime()) {
		                prunePeriodFiles(new File(directory, String.valueOf(time)), 
		                                 beforeTime.getTime());
		            }
		        } catch (NumberFormatException e) {
		            LOGGER.severe("PersistentStorage.prune: " +
		                          "could not parse day entry " + fileName);
		        }
		    }
		} else {
		    LOGGER.severe("PersistentStorage.prune: " +
		                  "database not accessible at " + directory);
		}
	}
	
	/**
	 * Deletes every period up to the end of the hour that holds the oldest stored period, e.g.
	 * oldest 10:17 prunes everything before 11:00.
	 */
	void pruneOldestHour() {
	    long oldestDay = Long.MAX_VALUE;
		if (directory.isDirectory()) {
		    for (String fileName: directory.list()) {
		        try {
		            long time = Long.parseLong(fileName);
		            oldestDay = Math.min(oldestDay, time);
		        } catch (NumberFormatException e) {
		            LOGGER.severe("PersistentStorage.pruneOldestHour: " +
		                          "could not parse day entry " + fileName);
		        }
		    }
		} else {
		    LOGGER.severe("PersistentStorage.pruneOldestHour: " +
		                  "database not accessible at " + directory);
		}
		// MAX_VALUE is a sentinel for no parsable day directory, in which case nothing is pruned.
		if (oldestDay < Long.MAX_VALUE) {
		    File day = new File(directory, String.valueOf(oldestDay));
		    long oldestPeriod = Long.MAX_VALUE;
		    String list[] = day.list();
		    if (list != null) {
		        for (String fileName : list) {
		            // Index files are skipped when looking for the oldest period; they are removed
		            // along with their period by prune.
		            if (!fileName.endsWith(".ind")) {
		                try {
		                    long time = Long.parseLong(fileName);
		                    oldestPeriod = Math.min(oldestPeriod, time);

		                } catch (NumberFormatException e) {
		                    // if we could not parse the file name, skip the file
		                }
                    }
		        }
		        if (oldestPeriod < Long.MAX_VALUE) {
		            TimeMinute afterOldest = new TimeMinute(oldestPeriod);
		            afterOldest.truncateToHour();
		            afterOldest.addHour();
		            prune(afterOldest);
		        }
		    }
		}
	}
}
