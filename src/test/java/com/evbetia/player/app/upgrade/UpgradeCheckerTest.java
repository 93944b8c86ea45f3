/*
 * Runs UpgradeChecker against a local content server that serves a version list and an apk, with
 * the upgradeVersion preference choosing what to fetch. Before each test a temporary data folder
 * is written, the server is started on a free port, and static.upgrade.server is pointed at it;
 * after each test the server is stopped. check sets the preference, runs the checker on the test
 * thread, then idles the main looper so any posted toasts are shown.
 */
package com.evbetia.player.app.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.conf.TestAppContext;
import com.evbetia.stubs.server.ContentServerStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpgradeCheckerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	ContentServerStandIn server;
	IAndroidAppContext appContext;
	Application app;

	@Before
	public void startServer() throws Exception {
		// the content server stand-in serves the upgrade files from static/upgrade
		File data = tmp.newFolder("data");
		// Files under static/upgrade are served at /upgrade, the path given to
		// static.upgrade.server below.
		File dir = new File(data, "static/upgrade");
		dir.mkdirs();
		// "latest" names 2.0; only player-2.0.apk gets a file, while player-1.0.apk is listed
		// without one.
		FileUtils.writeStringToFile(new File(dir, "versions-prod.json"),
				"{\"latest\":\"2.0\",\"versions\":{\"2.0\":\"player-2.0.apk\",\"1.0\":\"player-1.0.apk\"}}", StandardCharsets.UTF_8);
		// an apk of this package: the resources apk of the build
		FileUtils.copyFile(new File("target/resources.ap_"), new File(dir, "player-2.0.apk"));
		// Port 0 lets the server pick a free port, which getPort reads back.
		server = new ContentServerStandIn(0, data);
		server.start();
		app = RuntimeEnvironment.getApplication();
		appContext = TestAppContext.get();
		TestAppContext.setConf("static.upgrade.server", "http://127.0.0.1:" + server.getPort() + "/upgrade");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void downloadsChosenVersionAndInstallsItWithoutRootFailing() throws Exception {
		check("latest");
		assertArrayEquals(FileUtils.readFileToByteArray(new File("target/resources.ap_")),
				FileUtils.readFileToByteArray(new File(appContext.getStorageDirectory(), UpgradeChecker.APK_FILE)));
		// the install ran: it marks the restart as an upgrade one, and without root it fails with its message
		assertTrue(appContext.isUpgradeRestart());
		assertFalse(appContext.clearFastRestart());
		// Tests run without root, so the install fails and its toast starts with "upgrade failed:
		// "; the full text is the assertion message.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("upgrade failed: "));
	}

	@Test
	public void installedUnknownOrOffVersionIsNotDownloaded() throws Exception {
		// 1.0 is listed, 3.0 is not, and off is a value of its own; none of them may download the
		// apk or mark an upgrade restart.
		check("1.0");
		check("3.0");
		check("off");
		assertFalse(new File(appContext.getStorageDirectory(), UpgradeChecker.APK_FILE).exists());
		assertFalse(appContext.isUpgradeRestart());
	}

	void check(String upgradeVersion) {
		appContext.getSharedStore().getEnvConf().getPreferences().putString("upgradeVersion", upgradeVersion);
		new UpgradeChecker(app).run();
		// Runs the tasks posted to the main looper, such as the toast of a failed install.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
