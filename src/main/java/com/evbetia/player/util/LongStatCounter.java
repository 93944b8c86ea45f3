/*
 * Gathers values, in nanoseconds as the Ms getters assume, into windows holding a count, an
 * average and the three largest and smallest values. add feeds the current window. getStats starts
 * the window's clock on its first call; once the threshold has passed since then, it swaps in a
 * fresh window and returns the old one finished and calculated, otherwise null.
 */
package com.evbetia.player.util;

import java.text.DecimalFormat;

public class LongStatCounter {
	public static final DecimalFormat msDecimalFormat = new DecimalFormat("#.##"); 
	
	public static class LongStatsData {
		public long beginTime;
		public long finishTime;
		public long duration;

		public long max  = Integer.MIN_VALUE;
		public long max1 = Integer.MIN_VALUE;
		public long max2 = Integer.MIN_VALUE;
		public long min  = Long.MAX_VALUE;
		public long min1 = Long.MAX_VALUE;
		public long min2 = Long.MAX_VALUE;
		public float avg = 0;

		public long count = 0;
		
		public volatile boolean calculated = false;
		
		public void reset() {
			beginTime = -1;
			finishTime = -1;
			max  = Integer.MIN_VALUE;
			max1 = Integer.MIN_VALUE;
			max2 = Integer.MIN_VALUE;
			min  = Long.MAX_VALUE;
			min1 = Long.MAX_VALUE;
			min2 = Long.MAX_VALUE;
			avg = 0;
			count = 0;
			
			calculated = false;
		}
		
		/**
		 * Keeps the three largest and three smallest by shifting slots down, and equal values take
		 * separate slots: adding 5, 9, 7, 9 leaves max 9, max1 9, max2 7. avg holds the running
		 * sum until calculate divides it, and values are ignored once calculated.
		 */
		public void add(long val) {
			if (!calculated) {
				++count;
				if      (val > max ) { max2 = max1; max1 = max; max = val; }
				else if (val > max1) { max2 = max1; max1 = val; }
				else if (val > max2) { max2 = val; }
				if      (val < min ) { min2 = min1; min1 = min; min = val; }
				else if (val < min1) { min2 = min1; min1 = val; }
				else if (val < min2) { min2 = val; }
				avg += val;
			}
		}
		
		public void calculate() {
			calculated = true;
			duration = finishTime - beginTime;
			// An empty window reports an average of -1.
			if (count > 0) {
				avg = avg/count;
			} else {
				avg = -1;
			}
		}

		public long getBeginTime() { return beginTime; }
		public long getFinishTime() { return finishTime; }
		public long getDuration() { return duration; }
		public long getDurationMs() { return duration/1000000; }
		public long getCount() { return count; }

		public long getMax() { return max; }
		public long getMax1() { return max1; }
		public long getMax2() { return max2; }
		public long getMin() { return min; }
		public long getMin1() { return min1; }
		public long getMin2() { return min2; }
		public float getAvg() { return avg; }

		public long getMaxMs() { return (long)(max/1000000.0); }
		public long getMax1Ms() { return (long)(max1/1000000.0); }
		public long getMax2Ms() { return (long)(max2/1000000.0); }
		public long getMinMs() { return (long)(min/1000000.0); }
		public long getMin1Ms() { return (long)(min1/1000000.0); }
		public long getMin2Ms() { return (long)(min2/1000000.0); }
		public long getAvgMs() { return (long)(avg/1000000.0); }

		public boolean isCalculated() { return calculated; }
}
	
	long measureThreshold = 1000L*1000L*1000L;
	LongStatsData currentStats = new LongStatsData();

	public void add(long val) {
		currentStats.add(val);
	}
	
	public LongStatsData getStats() {
		// A new window's beginTime is 0, so the first call stamps the start, and that window is
		// returned only by a later call.
		if (currentStats.beginTime <= 0) {
			currentStats.beginTime = System.nanoTime();
		}
		LongStatsData ret = null;
		long passed = System.nanoTime() - currentStats.beginTime;
		if (passed > measureThreshold) {
			ret = currentStats;
			currentStats = new LongStatsData();
			ret.finishTime = System.nanoTime();
			ret.calculate();
		}
		return ret;
	}

	public void setMeasureThresholdMs(long val) {
		// Converts milliseconds to the nanoseconds compared in getStats: 500 gives 500,000,000.
		// The default threshold is one second.
		this.measureThreshold = val*1000L*1000L;
	}
}
