/*
 * Measures repeated operations. start() and end() bracket one sample, and each sample is folded
 * into the current TimeStatsData. getStats() swaps in a fresh window and finalizes the old one
 * with calculate(). A window's begin time is stamped by the first start() after the window is
 * created or reset.
 */
package com.evbetia.player.util;

import java.text.DecimalFormat;

/**
 * Collects nanosecond durations into a window. getStats() hands the window out once it is older
 * than measureThreshold, which defaults to 1 s.
 */
public class TimeStatCounter {
	public static final DecimalFormat msDecimalFormat = new DecimalFormat("#.##");
	
	long startTime;
	long measureThreshold = 1000000000L;
	
	TimeStatsData currentStats = new TimeStatsData();

	public TimeStatCounter() {
	}

	public void start() {
		startTime = System.nanoTime();
		// A fresh window has beginTime 0 and a reset one has -1, so the first start() stamps when
		// the window begins.
		if (currentStats.beginTime <= 0) {
			currentStats.beginTime = System.nanoTime();
		}
	}
	
	public void end() {
		if (currentStats.beginTime > 0) {
			currentStats.add(System.nanoTime() - startTime);
		}
		startTime = -1L;
	}
	
	public TimeStatsData getStats() {
		// Until start() runs on the current window, beginTime is 0, so passed is simply the raw
		// System.nanoTime() value.
		long passed = System.nanoTime() - currentStats.beginTime;
		TimeStatsData currentStats = null;
		// A window younger than the threshold yields null, so callers have to keep polling.
		if (passed > measureThreshold) {
			currentStats = this.currentStats;
			this.currentStats = new TimeStatsData();
			currentStats.finishTime = System.nanoTime();
			currentStats.calculate();
		}
		return currentStats;
	}
	
	public void setMeasureThresholdMs(long ms) {
		// Example: 250 ms becomes 250,000,000 ns.
		measureThreshold = ms*1000*1000L;
	}
	
	public static class TimeStatsData {

		public long beginTime;
		
		public long finishTime;
		
		public long duration;
		
		public long tps;
		
		public long max = Integer.MIN_VALUE,
					max1 = Integer.MIN_VALUE,
					max2 = Integer.MIN_VALUE;
			
		public long min = Long.MAX_VALUE, 
					min1 = Long.MAX_VALUE, 
					min2 = Long.MAX_VALUE;
		
		public float avg = 0;
		
		public long count = 0;
		
		public volatile boolean calculated = false;
				
		public TimeStatsData() {
		}
		
		public void reset() {
			beginTime = -1;
			finishTime = -1;
			max = Integer.MIN_VALUE;
			max1 = Integer.MIN_VALUE;
			max2 = Integer.MIN_VALUE;
			min = Long.MAX_VALUE;
			min1 = Long.MAX_VALUE;
			min2 = Long.MAX_VALUE;
			avg = 0;
			count = 0;
			calculated = false;
		}
		
		public void add(long delta) {
			// Samples are ignored once calculate() has run, which keeps a handed-out window fixed.
			if (!calculated) {
				count++;
				// Tracks the three largest and the three smallest values. Example: samples 5, 9, 7
				// give max 9, max1 7, max2 5 and min 5, min1 7, min2 9.
				if (delta > max)  {
					max2 = max1;
					max1 = max;
					max = delta;
				} else {
					if (delta > max1) {
						max2 = max1;
						max1 = delta;
					} else if (delta > max2) {
						max2 = delta;
					}
				}
				if (delta < min) {
					min2 = min1;
					min1 = min;
					min = delta;
				} else if (delta < min1) {
					min2 = min1;
					min1 = delta;
				} else if (delta < min2){
					min2 = delta;
				}
				// avg holds the running sum until calculate() divides it by count.
				avg += delta;
			}
		}
		
		public void calculate() {
			calculated = true;
			duration = finishTime - beginTime;
			if (count > 0) {
				avg /= count;
				// Samples per second over the window. Example: 50 samples in 2,000,000,000 ns give
				// 25.
				tps= ((count * 1000000000L) / duration);
			} else {
				// An empty window reports avg -1 and tps 0.
				avg = -1;
				tps = 0;
			}
		}

		public long getBeginTime() {
			return beginTime;
		}

		public long getFinishTime() {
			return finishTime;
		}

		public long getDuration() {
			return duration;
		}

		public long getDurationMs() {
			return duration / 1000000L;
		}

		public long getCount() {
			return count;
		}

		public long getMax() {
			return max;
		}

		public long getMax1() {
			return max1;
		}

		public long getMax2() {
			return max2;
		}

		public long getMin() {
			return min;
		}

		public long getMin1() {
			return min1;
		}

		public long getMin2() {
			return min2;
		}

		public float getAvg() {
			return avg;
		}
		
		/**
		 * The millisecond getters truncate toward zero, so 1,999,999 ns reads as 1.
		 */
		public long getMaxMs() {
			return (long) (max/1e6);
		}

		public long getMax1Ms() {
			return (long) (max1/1e6);
		}

		public long getMax2Ms() {
			return (long) (max2/1e6);
		}

		public long getMinMs() {
			return (long) (min/1e6);
		}

		public long getMin1Ms() {
			return (long) (min1/1e6);
		}

		public long getMin2Ms() {
			return (long) (min2/1e6);
		}

		public long getAvgMs() {
			return (long) (avg/1e6);
		}

		public boolean isCalculated() {
			return calculated;
		}

		public long getTPS() {
			return tps;
		}
		
	}
}
