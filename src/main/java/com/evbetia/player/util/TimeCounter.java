package com.evbetia.player.util;

import com.evbetia.player.app.conf.AppContext;

public class TimeCounter {

	private long lastStartTime = 0;

	private long totalTime = 0;
	
	private int count = 0;
	
	private TimeProvider timeProvider = TimeProvider.DEFAULT_TIME_PROVIDER;
	
	private final long minTimeDelta;
	
	public TimeCounter(long minTimeDelta) {
		this.minTimeDelta = minTimeDelta;
	}

	public TimeCounter(long minTimeDelta, TimeProvider timeProvider) {
		this(minTimeDelta);
		this.timeProvider = timeProvider;
	}

	public long getTotalTime() {
		return totalTime;
	}

	public int getCount() {
		return count;
	}

	/**
	 * Closes any running interval first, so a second start() records the earlier interval instead
	 * of discarding it.
	 */
	public void start() {
		end();
		lastStartTime = timeProvider.getActiveTime();
	}

	/**
	 * lastStartTime of 0 means nothing is running, so end() without start() adds nothing.
	 * Intervals shorter than minTimeDelta count toward neither total nor count.
	 */
	public void end() {
		if (lastStartTime > 0) {
			long duration = timeProvider.getActiveTime()
					- lastStartTime;
			if (duration >= minTimeDelta) {
				totalTime += duration;
				count++;
			} else {
				AppContext.logger().debug(this, "duration is less than the threshold, rejected: "+duration);
			}
		}
		// Clearing the start makes a repeated end() a no-op.
		lastStartTime = 0;
	}

	public void reset() {
		count = 0;
		totalTime = 0;
		lastStartTime = 0;
	}

	public void add(long duration, int count) {
		this.totalTime += duration;
		this.count = count;
	}

	@Override
	public String toString() {
		return "TimeCounter [lastStartTime=" + lastStartTime + ", totalTime="
				+ totalTime + ", count=" + count + ", minTimeDelta="+minTimeDelta+"]";
	}

}
