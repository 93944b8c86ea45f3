/*
 * Checks that formatDurationTime prints two-digit hours, minutes and seconds, drops leftover
 * milliseconds, and adds a day count only from 86400000 ms.
 */
package com.evbetia.player.app.status;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayerStatusTest {

	@Test
	public void durationShowsDaysOnlyFromOneDay() {
		long time = ((2 * 60 + 3) * 60 + 4) * 1000L + 999;
		assertEquals("02:03:04", PlayerStatus.formatDurationTime(time));
		assertEquals("1d 02:03:04", PlayerStatus.formatDurationTime(86400000L + time));
	}
}
