package com.elbenia.sflowtrend.cache;

import com.elbenia.sflowtrend.decode.CounterSample;

import java.util.Date;

/**
 * Class CountersAccumulator
 * 
 * State: 
 * 	- <CounterSample> lastSample: sample value of most recently seen counters
 * 	- <Date> lastTime: whenever last we got a counter sample
 * 	- <CounterSample> prevCache: cache for the previous time period
 * 	- <CounterSample> currCache: cache for the current time period
 * 	- <Date> currentTime: the time of the last rotation
 */
public class CountersAccumulator {
	private static final int BUILDER_CAPACITY = 512;
	
	private CounterSample prevCache;
	private CounterSample currCache;
	
	private CounterSample lastSample = null;
	private Date lastTime = null;
	private Date currentTime = null;
	private boolean hasLast = false;
	
	/**
	 * Both caches start as empty instances of the first sample's type, so later deltas are added
	 * to objects of the same kind.
	 */
	CountersAccumulator(final CounterSample fromSample) {
		prevCache = fromSample.newInstance();
		currCache = fromSample.newInstance();
	}
	
	// fraction of the interval from lastTime to nextTime that had elapsed at currentTime;
	// 0 if currentTime is before lastTime.
	private double elapsedFraction(final Date nextTime) {
		if (currentTime.before(lastTime))
			return 0.0;
		
		final double fract = 
				((double) currentTime.getTime() - lastTime.getTime()) /
				(nextTime.getTime() - lastTime.getTime());
		
		return fract;
	}
	
	/**
	 * The first sample only sets the baseline. A delta is split across prev and curr only for the
	 * first sample after a rotation, when hasLast is false.
	 */
	synchronized void accumulate(final CounterSample sample, final Date now) {
		if (lastSample != null) {
		
			if (hasLast) {
				// no fraction
				currCache.addDelta(lastSample, sample);
				
			} else {
				// compute the fraction, apply it to prev and curr
				final double fract1 = elapsedFraction(now);
				prevCache.addFractionOfDelta(lastSample, sample, fract1);
				currCache.addFractionOfDelta(lastSample, sample, 1.0 - fract1);
			}
		}
		
		lastSample = sample;
		lastTime = now;
		hasLast = true;
	}

	/**
	 * Rotates the caches and returns the old previous cache, or null if it is not to be handed out.
	 */
	synchronized CounterSample rotate(final Date now) {
		// The very first rotation never hands out a cache, since its period began before any
		// rotation time was known.
		CounterSample sample = null;
		
		// only after a first rotation, and not an empty sample unless it is complete
		if ((currentTime != null) && (!prevCache.isEmpty() || prevCache.isComplete())) {
			sample = prevCache;
		}
		
		prevCache = currCache;
		// The new current cache is an empty instance of the same type as the one just moved to
		// prev.
		currCache = prevCache.newInstance();
		currentTime = now;
		hasLast = false;
		
		return sample;
	}
	
	public synchronized StringBuilder appendTo(final StringBuilder sb) {
		sb.append("CountersAccumulator(Prev cache:\n");
		prevCache.appendTo(sb).append("\n   Curr cache:\n");
		currCache.appendTo(sb).append("}\n");
		
		return sb;
	}
	
	@Override
	public String toString() {
		return appendTo(new StringBuilder(BUILDER_CAPACITY)).toString();
	}
}
