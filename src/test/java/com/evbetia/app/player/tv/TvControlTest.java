package com.evbetia.app.player.tv;

import static org.junit.Assert.assertTrue;

import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.conf.TestAppContext;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.stubs.tv.MdcDisplayStandIn;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * TV control as the screen services run it: the display on the code's MDC port is kept on, at the
 * set volume and on HDMI1, check after check, also after it was away for a while.
 */
@RunWith(RobolectricTestRunner.class)
public class TvControlTest {

	IAndroidAppContext app;
	IPropertyStore prefs;

	@Before
	public void setUp() {
		app = TestAppContext.get();
		prefs = app.getSharedStore().getEnvConf().getPreferences();
		prefs.putBoolean("controlTv", true);
		prefs.putString("controlTvIp", "127.0.0.1");
		prefs.putString("controlTvCheckFrequency", "1");
	}

	@Test
	public void displayIsKeptOnAtVolumeOnHdmi1() throws Exception {
		prefs.putString("controlTvVolumeLevel", "35");
		prefs.putBoolean("controlTvEnsureHdmi1", true);
		// The display starts on HDMI2, so kept() can only hold once the service has switched it to
		// HDMI1.
		MdcDisplayStandIn display = new MdcDisplayStandIn(1515, 80, MdcDisplayStandIn.INPUT_HDMI2);
		display.start();
		try {
			app.initScreenServices();
			// display is reassigned further down, so the lambda needs this effectively final copy.
			MdcDisplayStandIn shown = display;
			assertTrue(within(5000, () -> kept(shown)));

			// someone takes the remote: set back at the next check
			display.setByRemote(false, 90, MdcDisplayStandIn.INPUT_HDMI2);
			assertTrue(within(3000, () -> kept(shown)));

			// unplugged: each failed check is logged, and the checks go on
			display.stop();
			assertTrue(within(3000, () -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("tv control failed"))));
			display = new MdcDisplayStandIn(1515, 0, MdcDisplayStandIn.INPUT_HDMI2);
			display.start();
			MdcDisplayStandIn back = display;
			assertTrue(within(3000, () -> kept(back)));
		} finally {
			app.destroyScreenServices();
			display.stop();
		}
	}

	@Test
	public void aVolumeTheDisplayRejectsIsLoggedAndTheChecksGoOn() throws Exception {
		// The display rejects this level. The test expects the rejection to be logged, and the
		// later checks must still power the display back on.
		prefs.putString("controlTvVolumeLevel", "150");
		MdcDisplayStandIn display = new MdcDisplayStandIn(1515, 80, MdcDisplayStandIn.INPUT_HDMI2);
		display.start();
		try {
			app.initScreenServices();
			assertTrue(within(5000, () -> display.isPowerOn()
					&& ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("tv control failed: java.lang.IllegalArgumentException"))));
			display.setByRemote(false, 80, MdcDisplayStandIn.INPUT_HDMI2);
			assertTrue(within(3000, display::isPowerOn));
		} finally {
			app.destroyScreenServices();
			display.stop();
		}
	}

	/**
	 * Matches the preferences of the first test: volume "35" and controlTvEnsureHdmi1.
	 */
	static boolean kept(MdcDisplayStandIn display) {
		return display.isPowerOn() && display.getVolume() == 35 && display.getInput() == MdcDisplayStandIn.INPUT_HDMI1;
	}

	/**
	 * Checks every 50 ms and returns true as soon as the condition holds. It returns false only
	 * when a check fails after the deadline, so within(3000, ...) waits about 60 rounds at most.
	 */
	static boolean within(long millis, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(50);
		}
		return true;
	}
}
