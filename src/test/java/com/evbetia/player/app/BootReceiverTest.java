/*
 * Checks BootReceiver under Robolectric. On boot completed it schedules an elapsed-realtime
 * wake-up alarm only while startAtBoot is set: the alarm opens the entry screen, which forwards to
 * the viewer as a fast restart once a screen key exists, or opens the viewer directly when
 * dismissStartScreen is set. On package replaced it schedules nothing while the upgrade-restart
 * mark is set; otherwise, with startAtBoot on, it schedules the entry screen and sets the
 * fast-restart flag. Both tests change the same preferences and marks through TestAppContext.
 */
package com.evbetia.player.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.conf.TestAppContext;
import com.evbetia.player.app.store.IPropertyStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

	@Test
	public void bootSchedulesStartAlarmOpeningEntryOrViewer() {
		Application app = RuntimeEnvironment.getApplication();
		IAndroidAppContext appContext = TestAppContext.get();
		IPropertyStore prefs = appContext.getSharedStore().getEnvConf().getPreferences();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

		prefs.putBoolean("startAtBoot", false);
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// With startAtBoot off, boot leaves no alarm at all.
		assertNull(alarms.getNextScheduledAlarm());

		prefs.putBoolean("startAtBoot", true);
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		// The alarm's pending intent keeps the intent it will start, which tells which screen
		// opens.
		Intent start = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(EntryActivity.class.getName(), start.getComponent().getClassName());
		// the alarm goes off: the entry screen goes on to the viewer, as a fast start
		appContext.getSharedStore().setScreenKey("scr1");
		EntryActivity entry = Robolectric.buildActivity(EntryActivity.class, start).setup().get();
		Intent viewer = shadowOf(entry).getNextStartedActivity();
		assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
		assertTrue(ViewerActivity.isFastRestart(viewer));

		// Removes the alarm set above, so the next one read is the one this boot schedules.
		App.cancelStartAlarm();
		prefs.putBoolean("dismissStartScreen", true);
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		alarm = alarms.getNextScheduledAlarm();
		assertEquals(ViewerActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void packageReplacedRestartsUnlessTheUpgradeRestartsItself() {
		Application app = RuntimeEnvironment.getApplication();
		IAndroidAppContext appContext = TestAppContext.get();
		// startAtBoot is off here and turned on further down.
		appContext.getSharedStore().getEnvConf().getPreferences().putBoolean("startAtBoot", false);
		appContext.getSharedStore().setScreenKey("scr1");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

		appContext.setUpgradeRestart();
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		assertNull(alarms.getNextScheduledAlarm());
		// the upgraded app's start plays and clears only the upgrade mark
		EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
		Intent viewer = shadowOf(entry).getNextStartedActivity();
		assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
		assertFalse(ViewerActivity.isFastRestart(viewer));
		assertFalse(appContext.isUpgradeRestart());
		// False means no fast-restart flag was set, so only the upgrade mark was in play.
		assertFalse(appContext.clearFastRestart());

		// replaced otherwise (e.g. by the store): restarted by keep alive, as a fast start
		appContext.getSharedStore().getEnvConf().getPreferences().putBoolean("startAtBoot", true);
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		assertEquals(EntryActivity.class.getName(), shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
		// True shows this replacement set the fast-restart flag; clearing it leaves the upgrade
		// mark unset.
		assertTrue(appContext.clearFastRestart());
		assertFalse(appContext.isUpgradeRestart());
	}
}
