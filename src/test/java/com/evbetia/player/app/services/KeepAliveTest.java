/*
 * Tests the ways the player is kept running, each under Robolectric with the main looper clock
 * moved on by idle. The guard service must get the viewer's alive reports through deliver; when
 * they stop, the process is killed and an alarm scheduled to start the entry activity, which
 * assertStartAlarm checks. The other tests cover the scheduled restart, return after inactivity,
 * waking the screen, the uncaught error handler and the log recorder service, each set up by
 * preferences saved before the viewer starts.
 */
package com.evbetia.player.app.services;

import com.evbetia.player.PlayerHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;

import com.evbetia.player.app.EntryActivity;
import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.conf.TestAppContext;
import com.evbetia.player.app.services.restore.ViewerRestoreMonitor;
import com.evbetia.player.app.store.IPropertyStore;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;

import org.apache.commons.io.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {

	Application app;
	IAndroidAppContext appContext;
	IPropertyStore prefs;
	ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		appContext = TestAppContext.get();
		prefs = appContext.getSharedStore().getEnvConf().getPreferences();
		appContext.getSharedStore().setScreenKey("scr1");
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The killed-process record is static and is cleared so a kill from an earlier test can't
		// make wasKilled true.
		ShadowProcess.clearKilledProcesses();
	}

	@Test
	public void guardRestartsPlayerWhoseViewStopsReportingAlive() {
		// App.onCreate started the guard (restartKeepAlive is on by default)
		ServiceController<ViewerActivityGuardMonitorService> guard =
				Robolectric.buildService(ViewerActivityGuardMonitorService.class).create();
		// Hands over the start requests App.onCreate sent to the guard.
		deliver(guard);
		Robolectric.buildActivity(ViewerActivity.class).setup();
		// Twelve rounds of 10 s: 120 s of reports that keep the guard from acting.
		for (int i = 0; i < 12; i++) {
			idle(10);
			deliver(guard);
		}
		assertNull(alarms.getNextScheduledAlarm());

		// the player process hangs: no more alive reports reach the guard
		idle(70);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertStartAlarm();
		guard.destroy();
	}

	@Test
	public void guardLeavesStoppedViewerAlone() {
		ServiceController<ViewerActivityGuardMonitorService> guard =
				Robolectric.buildService(ViewerActivityGuardMonitorService.class).create();
		ActivityController<ViewerActivity> viewer = Robolectric.buildActivity(ViewerActivity.class).setup();
		idle(1);
		deliver(guard);
		viewer.pause().stop().destroy();
		// Delivers the requests sent while the viewer stopped, after which 120 s pass with no kill
		// or alarm.
		deliver(guard);
		idle(120);
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		assertNull(alarms.getNextScheduledAlarm());
		guard.destroy();
	}

	@Test
	public void scheduledRestartRestartsPlayerAtItsTime() {
		Calendar at = Calendar.getInstance();
		at.add(Calendar.MINUTE, 4);
		// A restart time four minutes ahead, as "HH:mm".
		prefs.putStringSet("restartScheduleTimes", Collections.singleton(
				String.format("%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE))));
		prefs.putLong("restartScheduleForceDelay", 1);
		ActivityController<ViewerActivity> viewer = Robolectric.buildActivity(ViewerActivity.class).setup();
		// 120 s in, the time is not yet reached, so no alarm.
		idle(120);
		assertNull(alarms.getNextScheduledAlarm());
		// due at the schedule time; no item end comes, so forced after the delay
		idle(240);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(viewer.get().isFinishing());
		assertStartAlarm();
	}

	@Test
	public void leftPlayerComesBackAfterInactivity() {
		prefs.putBoolean("startOnInactivity", true);
		prefs.putLong("startOnInactivityInterval", 10);
		Robolectric.buildActivity(ViewerActivity.class).setup().pause().stop();
		// With a 10 s interval: the interaction at 5 s starts the count again, so 6 s later
		// nothing is due, and 11 s after it the start alarm is set.
		idle(5);
		ViewerRestoreMonitor.onUserInteraction();
		idle(6);
		assertNull(alarms.getNextScheduledAlarm());
		idle(5);
		assertStartAlarm();
	}

	@Test
	public void screenOffIsTurnedBackOnWithKeepScreenOn() {
		prefs.putBoolean("keepScreenOn", true);
		// as App.onCreate does with the setting on
		appContext.keepScreenOn(true);
		PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
		shadowOf(pm).setIsScreenOn(false);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle(1);
		// The latest wake lock is the one taken when the screen went off; it is released once the
		// screen is on again.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		assertEquals("SignagePlayer", shadowOf(lock).getTag());
		assertStartAlarm();
		shadowOf(pm).setIsScreenOn(true);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle(1);
		assertFalse(lock.isHeld());
		// Turned off again so the setting does not carry into later tests.
		appContext.keepScreenOn(false);
	}

	@Test
	public void uncaughtErrorInPlayerIsLoggedAndRestartsTheApp() throws Exception {
		// Building the viewer replaces the default handler, so the test's own one is put back in
		// finally.
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Robolectric.buildActivity(ViewerActivity.class).setup();
		idle(1);
		try {
			// Called directly on the test thread, since a thrown exception would end the test.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
		String log = FileUtils.readFileToString(new File(appContext.getStorageDirectory(), "log/app/unexpected.log"), "UTF-8");
		assertTrue(log, log.contains("uncaught global exception") && log.contains("IllegalStateException: boom"));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertStartAlarm();
	}

	@Test
	public void logRecorderRecordsTheDeviceLogWithItsLabels() throws Exception {
		new PlayerHost();
		// The start request is searched among the started services, which may include others
		// started earlier.
		appContext.enableLogRecording(true, false);
		Intent start = shadowOf(app).getNextStartedService();
		while (!LogRecorderService.class.getName().equals(start.getComponent().getClassName())) {
			start = shadowOf(app).getNextStartedService();
		}
		ServiceController<LogRecorderService> recorder = Robolectric.buildService(LogRecorderService.class, start).create().startCommand(0, 1);
		File records = new File(appContext.getStorageDirectory(), "log/record");
		long end = System.currentTimeMillis() + 20000;
		// Polls every 100 ms for up to 20 s until the header appears in the records.
		while (!recorded(records, "==== log record: startlog ====") && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertTrue(recorded(records, "==== log record: startlog ===="));
		appContext.enableLogRecording(false, false);
		assertEquals(LogRecorderService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		recorder.destroy();
	}


	/** Whether logcat.txt or one of the files it was rotated to holds the text. */
	static boolean recorded(File records, String text) {
		File[] files = records.listFiles();
		// Before the directory exists listFiles gives null, which counts as no files.
		for (File file : files != null ? files : new File[0]) {
			try {
				if (FileUtils.readFileToString(file, "UTF-8").contains(text)) {
					return true;
				}
			} catch (IOException e) {
				// rotated away while it was read
			}
		}
		return false;
	}

	void assertStartAlarm() {
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(EntryActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// clearFastRestart must return true after each restart path.
		assertTrue(appContext.clearFastRestart());
	}

	/**
	 * Hands the requests sent to the guard service to it, as the system does.
	 */
	void deliver(ServiceController<ViewerActivityGuardMonitorService> guard) {
		Intent intent;
		// Drains every queued start request; only the guard's are handed to it.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (ViewerActivityGuardMonitorService.class.getName().equals(intent.getComponent().getClassName())) {
				guard.withIntent(intent).startCommand(0, 1);
			}
		}
	}

	static void idle(int seconds) {
		// idleFor moves the main looper clock on and runs the tasks that come due meanwhile.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}
}
