package com.evbetia.player.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.evbetia.player.PlayerHost;
import com.evbetia.player.R;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.TestAppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The start screen as its user sees it: opened like the launcher does, typed into and pressed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class EntryActivityTest {

	/**
	 * JUnit creates a new test instance for each test, so each test gets its own host and its own
	 * opened activities.
	 */
	PlayerHost host = new PlayerHost();

	@Before
	public void setUp() {
		TestAppContext.get();
		host.prefs().edit().putBoolean("startAtBoot", false).commit();
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
	public void phoneInPortraitHasNoRoomForTheWelcomePane() throws Exception {
		// This test's portrait phone qualifiers replace the class's landscape ones, so the welcome
		// pane has to be gone while OK stays visible.
		host.openEntry();
		host.screenshot(new File("target/screens/entry-phone.png"));
		assertEquals(View.GONE, host.current.findViewById(R.id.welcomeScreen).getVisibility());
		assertTrue(host.current.findViewById(R.id.btOk).isShown());
	}

	@Test
	public void typedKeyIsStoredAndShownEmptyKeyAsksForOneAutoStartBoxSetsStartAtBoot() {
		EntryActivity entry = host.openEntry();
		// With no key stored, OK only shows a toast asking for one and starts no activity.
		host.click(R.id.btOk);
		assertEquals("Please enter screen key", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(entry).getNextStartedActivity());

		host.click(R.id.btEditKey);
		host.type(R.id.etScreenKey, "lobby-screen");
		host.click(R.id.btEditReturn);
		// The label shortens the key: "lobby-screen" appears as its first two and last three
		// characters around "..".
		assertEquals("lo..een", ((TextView) entry.findViewById(R.id.etScreenKeyLabel)).getText().toString());
		host.click(R.id.btOk);
		// Pressing OK stores the typed key in the shared store before starting the viewer.
		assertEquals("lobby-screen", AppContext.sharedStore().getScreenKey());
		assertEquals(ViewerActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());

		host.click(R.id.cbAutoStart);
		assertTrue(host.prefs().getBoolean("startAtBoot", false));
		// opened again, it shows the stored key and, auto start on, starts playing it at once
		entry = host.openEntry();
		assertEquals("lo..een", ((TextView) entry.findViewById(R.id.etScreenKeyLabel)).getText().toString());
		assertTrue(((CheckBox) entry.findViewById(R.id.cbAutoStart)).isChecked());
		assertEquals(ViewerActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
		host.click(R.id.cbAutoStart);
		assertFalse(host.prefs().getBoolean("startAtBoot", true));
	}

	@Test
	public void preferencesExtraAppliesItsKeys() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EntryActivity.class);
		// The extra holds ';'-separated key=value pairs. "screeenkey" is written as the app reads
		// it, and both the key and startAtBoot are applied before the screen decides whether to
		// start playing.
		intent.putExtra("player.preferences", "screeenkey=bar-screen;startAtBoot=true");
		EntryActivity entry = (EntryActivity) host.launch(intent);
		assertEquals("bar-screen", AppContext.sharedStore().getScreenKey());
		assertTrue(((CheckBox) entry.findViewById(R.id.cbAutoStart)).isChecked());
		assertEquals(ViewerActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());

		// sent again to the open screen (singleTask), with the action that starts playing
		Intent again = new Intent("startPlay").putExtra("player.preferences", "startAtBoot=false;screeenkey=lobby-screen");
		// Called directly, as for a second intent delivered to the already open screen. The new
		// pairs turn auto start off, yet the "startPlay" action still starts an activity.
		entry.onNewIntent(again);
		assertFalse(((CheckBox) entry.findViewById(R.id.cbAutoStart)).isChecked());
		assertFalse(AppContext.sharedStore().isAutoStart());
		assertEquals("lobby-screen", AppContext.sharedStore().getScreenKey());
		assertNotNull(shadowOf(entry).getNextStartedActivity());
	}

	@Test
	public void loginChooseScreenAndLogout() throws Exception {
		host.useStandIns();
		EntryActivity entry = host.openEntry();
		View logoutPane = entry.findViewById(R.id.logoutPane);
		host.type(R.id.loginNameInput, "demo");
		host.type(R.id.loginPasswordInput, "wrong");
		host.click(R.id.btLogin);
		assertTrue(host.runUntil(10000, () -> ShadowToast.getTextOfLatestToast() != null));
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("(invalid user name or password)"));
		assertEquals(View.GONE, logoutPane.getVisibility());

		host.type(R.id.loginPasswordInput, "demo-pass");
		host.click(R.id.btLogin);
		assertTrue(host.runUntil(10000, () -> logoutPane.getVisibility() == View.VISIBLE));
		assertEquals("demo", ((TextView) entry.findViewById(R.id.userNameLabel)).getText().toString());
		View choose = entry.findViewById(R.id.btChooseScreen);
		assertEquals(View.VISIBLE, choose.getVisibility());

		int[] at = new int[2];
		choose.getLocationInWindow(at);
		// The button is tapped at its centre in window coordinates, so that the popup opens
		// through touch handling rather than a direct click call.
		host.tap(at[0] + choose.getWidth() / 2f, at[1] + choose.getHeight() / 2f);
		// the back key closes the list, and the next tap opens it again
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
		host.tap(at[0] + choose.getWidth() / 2f, at[1] + choose.getHeight() / 2f);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		ViewGroup popup = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// The list of screens arrives asynchronously, so the test waits until the popup's first
		// child has been replaced by a ListView.
		assertTrue(host.runUntil(10000, () -> popup.getChildAt(0) instanceof ListView));
		ListView list = (ListView) popup.getChildAt(0);
		assertEquals(new File("stubs/data/screens").list().length, list.getAdapter().getCount());
		int demo = 0;
		// Searches the rows for the demo screen by its label; if no row matches, the loop runs
		// past the end of the adapter and the test fails with an exception.
		while (!"Demo screen (demo)".equals(list.getAdapter().getItem(demo).toString())) {
			demo++;
		}
		list.performItemClick(null, demo, demo);
		host.idle(0);
		// Picking a row stores its key ("demo") and shows the screen's name with the key in
		// parentheses as the label.
		assertEquals("demo", AppContext.sharedStore().getScreenKey());
		assertEquals("Demo screen (demo)", ((TextView) entry.findViewById(R.id.etScreenKeyLabel)).getText().toString());

		host.click(R.id.btLogout);
		// Logging out hides the logout pane and the choose button and brings the login pane back.
		assertEquals(View.GONE, logoutPane.getVisibility());
		assertEquals(View.GONE, choose.getVisibility());
		assertEquals(View.VISIBLE, entry.findViewById(R.id.loginPane).getVisibility());
	}
}
