package com.evbetia.player.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evbetia.player.PlayerHost;
import com.evbetia.player.R;
import com.evbetia.player.app.conf.TestAppContext;
import com.evbetia.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.zip.ZipFile;

/**
 * Settings' "Create bug report": the debug info zip, then its upload to the bug-report server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class BugReportActivityTest {

	@Test
	public void createDebugInfoThenUploadIt() throws Exception {
		TestAppContext.get();
		PlayerHost host = new PlayerHost();
		StandIns standIns = host.useStandIns();
		// With auto start on, opening the entry screen starts playing at once, so it is switched
		// off to reach the Settings button.
		host.prefs().edit().putBoolean("startAtBoot", false).commit();
		host.openEntry();
		host.click(R.id.btSettings);
		host.followStartedActivity();
		host.idle(100);
		PreferenceActivity settings = (PreferenceActivity) host.current;
		ListView list = settings.getListView();
		Preference create = settings.findPreference("createDebugInfoZip");
		// Preference rows have no view id, so the adapter is scanned for the row holding this
		// exact Preference object and that position is clicked.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == create) {
				list.performItemClick(null, i, i);
			}
		}
		// Building the zip takes a while, so the test polls for up to 20 s until the bug-report
		// screen is current.
		assertTrue(host.runUntil(20000, () -> host.current instanceof BugReportActivity));
		File zip = (File) host.current.getIntent().getSerializableExtra(BugReportActivity.EXTRA_ZIP);
		try (ZipFile z = new ZipFile(zip)) {
			assertTrue(z.stream().anyMatch(e -> e.getName().endsWith("/info.json")));
		}

		host.type(R.id.descriptionEditText, "black screen after restart");
		host.type(R.id.userEditText, "demo");
		host.type(R.id.passwordEditText, "wrong");
		host.click(R.id.submitButton);
		assertTrue(host.runUntil(10000, () -> ShadowToast.getTextOfLatestToast() != null
				&& ShadowToast.getTextOfLatestToast().contains("401")));
		View data = host.current.findViewById(R.id.dataLayout);
		assertEquals(View.GONE, data.getVisibility());

		host.type(R.id.passwordEditText, "demo-pass");
		host.click(R.id.submitButton);
		assertTrue(host.runUntil(10000, () -> data.getVisibility() == View.VISIBLE));
		host.screenshot(new File("target/screens/bugreport.png"));
		String id = ((TextView) host.current.findViewById(R.id.reportIdEditText)).getText().toString();
		assertEquals("https://127.0.0.1:18444/bugreport/" + id + ".zip",
				((TextView) host.current.findViewById(R.id.reportLinkEditText)).getText().toString());
		// Comparing byte lengths checks that the whole zip arrived, not just that some report
		// exists under the id.
		assertEquals(zip.length(), standIns.getBugReportServer().getReport(id).length());
		assertEquals(View.GONE, host.current.findViewById(R.id.sendLayout).getVisibility());
	}
}
