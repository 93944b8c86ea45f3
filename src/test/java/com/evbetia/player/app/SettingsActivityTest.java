/*
 * Opens the settings screen from the entry screen's Settings button and works it through its list
 * rows and the dialogs of its preferences. Helpers tap a row by finding its Preference in an
 * adapter and press a dialog's OK button; after each action they idle the main looper so the
 * change handlers and title updates run. The tests check that titles show their values, that the
 * cache can be cleared and moved, that the server, colour and restart picks are saved, and that
 * the management console rejects a port out of range.
 */
package com.evbetia.player.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evbetia.player.PlayerHost;
import com.evbetia.player.R;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.TestAppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

/**
 * The settings screen, opened from the entry screen's Settings button and driven through its list
 * and the preferences' dialogs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class SettingsActivityTest {

	PlayerHost host = new PlayerHost();
	/**
	 * Set by open(); every helper that looks up a preference depends on open() having been called
	 * first.
	 */
	PreferenceActivity settings;

	@Before
	public void setUp() {
		TestAppContext.get();
		// Auto start is switched off so that the entry screen stays open and its Settings button
		// can be pressed.
		host.prefs().edit().putBoolean("startAtBoot", false).commit();
	}

	/**
	 * followStartedActivity must report a started activity; the short idle lets the preference
	 * list fill before rows are looked up.
	 */
	void open() {
		host.openEntry();
		host.click(R.id.btSettings);
		assertTrue(host.followStartedActivity());
		settings = (PreferenceActivity) host.current;
		host.idle(100);
	}

	/** Taps the preference's row in the given list, as the user does. */
	void tap(ListView list, Preference p) {
		// Rows are matched by identity with the Preference object. A preference inside a nested
		// screen is not in the main list, so it has to be tapped in that screen's own list, or
		// this throws "not listed".
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == p) {
				list.performItemClick(null, i, list.getAdapter().getItemId(i));
				host.idle(100);
				return;
			}
		}
		throw new AssertionError("not listed: " + p.getKey());
	}

	Preference pref(String key) {
		return settings.findPreference(key);
	}

	/** Opens a dialog preference of the main list, lets the dialog be set, and presses OK. */
	AlertDialog openDialog(String key) {
		// Only taps the row and returns the dialog the DialogPreference shows; the caller sets its
		// fields and then calls ok().
		tap(settings.getListView(), pref(key));
		return (AlertDialog) ((DialogPreference) pref(key)).getDialog();
	}

	void ok(Dialog dialog) {
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The idle lets the preference's change listener store the value and refresh its title
		// before the test reads them.
		host.idle(200);
	}

	@Test
	public void everyTitleShowsItsValueAndClearCacheEmptiesTheCache() throws Exception {
		open();
		host.screenshot(new File("target/screens/settings.png"));
		// Each top-level child is cast to a PreferenceGroup, so the test depends on the screen
		// being made of categories.
		for (int c = 0; c < settings.getPreferenceScreen().getPreferenceCount(); c++) {
			PreferenceGroup category = (PreferenceGroup) settings.getPreferenceScreen().getPreference(c);
			for (int i = 0; i < category.getPreferenceCount(); i++) {
				Preference p = category.getPreference(i);
				// Preferences that hold a value must show it in the title as "(value)" or ":
				// value". Plain rows, nested screens and text preferences with no text yet are
				// skipped, but playerId is checked anyway because its plain row shows the id, e.g.
				// "Player ID: …".
				boolean plain = p.getClass() == Preference.class || p instanceof PreferenceScreen;
				boolean empty = p instanceof EditTextPreference && ((EditTextPreference) p).getText() == null;
				if (!plain && !empty || "playerId".equals(p.getKey())) {
					assertTrue(p.getTitle().toString(), p.getTitle().toString().matches(".+(\\(.+\\)|: .+)"));
				}
			}
		}
		assertEquals("Player ID: " + AppContext.getInstance().getPlayerInfo().getPlayerId(), pref("playerId").getTitle());
		// The restart schedule's title shows its default pick, 00:30.
		assertEquals("Restart times (00:30)", pref("restartScheduleTimes").getTitle());

		File cache = AppContext.getInstance().getCacheManager().getContentCacheDir();
		// The file sits in a subfolder so that clearing can be shown to remove folders as well as
		// files.
		File cached = new File(cache, "media/a.jpg");
		cached.getParentFile().mkdirs();
		assertTrue(cached.createNewFile());
		tap(settings.getListView(), pref("clearCache"));
		assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast());
		assertFalse(cached.exists());
		assertFalse(cached.getParentFile().exists());
	}

	@Test
	public void serverColourRestartScheduleAndCacheLocationSaveThePick() throws Exception {
		open();
		int[] buttons = {R.id.productionEndpoint, R.id.testEndpoint, R.id.debugEndpoint, R.id.productionEuEndpoint, R.id.customEndpoint};
		// Values pair with the radio buttons by index. The custom value is "custom;" followed by
		// the two typed URLs joined by ';'. The URLs are typed on every pass but appear only in
		// that value.
		String[] values = {"prod", "test", "dev", "eu", "custom;http://cms.local.example/;http://stats.local.example/"};
		for (int i = buttons.length - 1; i >= 0; i--) {
			AlertDialog d = openDialog("serverConfiguration");
			((RadioGroup) d.findViewById(R.id.serverEndpointGroup)).check(buttons[i]);
			((TextView) d.findViewById(R.id.contentServerPath)).setText("http://cms.local.example/");
			((TextView) d.findViewById(R.id.reportsServerPath)).setText("http://stats.local.example/");
			ok(d);
			assertEquals(values[i], host.prefs().getString("serverConfiguration", null));
			assertEquals("Server (" + values[i] + ")", pref("serverConfiguration").getTitle().toString());
		}

		AlertDialog d = openDialog("screenColorPref");
		// the preview, then a label and a bar for red, green and blue
		ViewGroup channels = (ViewGroup) ((ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0);
		((SeekBar) channels.getChildAt(2)).setProgress(0x12);
		((SeekBar) channels.getChildAt(4)).setProgress(0x34);
		((SeekBar) channels.getChildAt(6)).setProgress(0x56);
		ok(d);
		// The three bars set red 0x12, green 0x34 and blue 0x56; the stored colour adds an opaque
		// alpha of 0xFF, and the title shows only the six RGB digits.
		assertEquals(0xFF123456, (int) AppContext.sharedStore().getScreenColor());
		assertEquals("Screen color (#123456)", pref("screenColorPref").getTitle().toString());

		d = openDialog("restartScheduleTimes");
		ListView times = d.getListView();
		// Each click toggles a row. Going from the default 00:30 to 03:00 and 12:00 fits rows in
		// half-hour steps from 00:00: row 1 (00:30) is cleared and rows 6 and 24 are checked.
		times.performItemClick(null, 1, 1);
		times.performItemClick(null, 6, 6);
		times.performItemClick(null, 24, 24);
		ok(d);
		assertEquals(new HashSet<>(Arrays.asList("03:00", "12:00")), AppContext.sharedStore().getRestartScheduleTimes());
		assertEquals("Restart times (03:00, 12:00)", pref("restartScheduleTimes").getTitle().toString());

		File oldCache = AppContext.getInstance().getCacheManager().getContentCacheDir();
		// This file has to reach the new location, which shows that the move copies files over
		// rather than just switching folders.
		new File(oldCache, "kept.jpg").createNewFile();
		d = openDialog("cacheLocation");
		((RadioGroup) d.findViewById(R.id.cacheLocationRadioGroup)).check(R.id.internalRadioButton);
		ok(d);
		// the files are moved in the background, then the new place is stored
		assertTrue(host.runUntil(5000, () -> "_internal_".equals(host.prefs().getString("cacheLocation", null))));
		// The stored value appears before the title is refreshed on the main thread, hence the
		// extra idle.
		host.idle(100);
		assertEquals("Cache location (internal storage)", pref("cacheLocation").getTitle().toString());
		assertTrue(new File(AppContext.getInstance().getCacheManager().getContentCacheDir(), "kept.jpg").exists());
	}

	@Test
	public void manageConsoleRefusesAPortOutOfRange() throws Exception {
		// a debug build lists the management console
		ReflectionHelpers.setField(AppContext.sharedStore().getEnvConf(), "isDebug", true);
		open();
		PreferenceScreen console = (PreferenceScreen) pref("manageConsoleScreen");
		tap(settings.getListView(), console);
		ListView list = console.getDialog().findViewById(android.R.id.list);
		// The user, password and port are entered first; port 80 is the value the console must
		// refuse.
		String[][] input = {{"manageConsoleUser", "admin"}, {"manageConsolePassword", "secret"}, {"manageConsolePort", "80"}};
		for (String[] kv : input) {
			tap(list, pref(kv[0]));
			EditTextPreference p = (EditTextPreference) pref(kv[0]);
			p.getEditText().setText(kv[1]);
			ok(p.getDialog());
		}
		// Turning the console on checks the port. The toast reports the bad value and the port
		// falls back to "18871", while the switch itself stays on.
		tap(list, pref("manageConsoleEnable"));
		host.idle(200);
		assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith("Invalid port value '80'"));
		assertEquals("18871", host.prefs().getString("manageConsolePort", null));
		assertTrue(host.prefs().getBoolean("manageConsoleEnable", false));
		assertEquals("Management console (on)", console.getTitle().toString());
	}
}
