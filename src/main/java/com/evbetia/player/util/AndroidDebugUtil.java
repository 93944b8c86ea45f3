/*
 * Formats memory figures for debug output, dividing byte counts by MB and printing each with
 * exactly three decimals through the shared df formatter. getHeapText covers the Java heap and
 * getNativeHeapText the native heap. printMemoryInfo appends both, then the process Pss and
 * private and shared dirty figures, then a total estimate from getTotalHeap. That estimate ends
 * with " !!" when it comes within 2 MB of the Java max heap, and with " v" otherwise.
 */
package com.evbetia.player.util;

import android.os.Debug;

import java.text.DecimalFormat;
import java.util.Locale;

public class AndroidDebugUtil {
	public static final float MB = 1024.0f * 1024.0f;

	public static DecimalFormat df = new DecimalFormat();
	static {
		df.setMaximumFractionDigits(3);
		df.setMinimumFractionDigits(3);
	}

	public static String getNativeHeapText() {
		return df.format(Debug.getNativeHeapAllocatedSize() / MB) + " Alloc / "
				+ df.format(Debug.getNativeHeapFreeSize() / MB) + " Free /"
				+ df.format(Debug.getNativeHeapSize() / MB) + " Max (Mb)";
	}

	public static String getHeapText() {
		return df.format((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / MB) + " Used / "
				+ df.format(Runtime.getRuntime().totalMemory() / MB) + " Alloc / "
				+ df.format(Runtime.getRuntime().maxMemory() / MB) + " Max (Mb)";
	}

	public static void printMemoryInfo(StringBuilder debugText) {
		debugText.append("Java heap: ").append(getHeapText()).append("\n");
		debugText.append("Native heap: ").append(getNativeHeapText()).append("\n");
		Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
		Debug.getMemoryInfo(memoryInfo);

		// Debug.MemoryInfo reports these totals in kilobytes, so dividing by 1024.0 gives
		// megabytes.
		String memMessage = String.format(Locale.getDefault(), "Pss=%.2f MB, Priv=%.2f MB, Shr=%.2f MB", memoryInfo
				.getTotalPss() / 1024.0, memoryInfo.getTotalPrivateDirty() / 1024.0,
				memoryInfo.getTotalSharedDirty() / 1024.0);
		debugText.append(memMessage).append("\n");

		debugText.append("Total estimate: ").append(getTotalHeapText());

		// Headroom check: with maxMemory 256 MB and a total estimate of 255 MB the gap is 1 MB,
		// below 2 MB, so " !!" is appended.
		if (Runtime.getRuntime().maxMemory() - getTotalHeap() < 2.0f * MB) {
			debugText.append(" !!");
		} else {
			debugText.append(" v");
		}
	}

	public static String getTotalHeapText() {
		// The limit is truncated to whole megabytes by the long cast, while the estimate keeps
		// three decimals.
		return df.format(getTotalHeap() / MB) + " / " + (long) (Runtime.getRuntime().maxMemory() / (MB)) + " MB ";
	}

	public static long getTotalHeap() {
		// Sums the Java heap currently claimed from the system (not only the used part) and the
		// native heap size.
		return Runtime.getRuntime().totalMemory() + Debug.getNativeHeapSize();
	}
}
