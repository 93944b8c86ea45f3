/*
 * Tests the file logger's rotation: the total size is split evenly over the file count, and a line
 * that would pass its file's share moves the files on by one, the newest file being the one
 * without a number. The second test changes the limits through the preferences and
 * updateFromContext, which only the next line written is measured against.
 */
package com.evbetia.player.app.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.store.IPropertyStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileLoggerRotationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static List<String> lines(File file) throws Exception {
		return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
	}

	@Test
	public void rotatesThroughFilesCountKeepingEachFileWithinItsShare() throws Exception {
		File dir = new File(tmp.getRoot(), "log/app");
		// 300 bytes over 3 files: 100 per file, two 40-char lines fit in one
		FileLogger logger = new FileLogger(dir, false, 300, 3, true, "guard_monitor");
		for (int i = 0; i < 7; i++) {
			// 23 date + " I [t] " + 9 + newline = 40
			logger.info("t", "line" + i + "....");
		}
		logger.close();

		assertEquals(3, dir.listFiles().length);
		assertEquals(1, lines(new File(dir, "guard_monitor.log")).size());
		assertTrue(lines(new File(dir, "guard_monitor.log")).get(0).endsWith("line6...."));
		List<String> previous = lines(new File(dir, "guard_monitor.1.log"));
		assertTrue(previous.get(0).endsWith("line4....") && previous.get(1).endsWith("line5...."));
		List<String> oldest = lines(new File(dir, "guard_monitor.2.log"));
		assertTrue(oldest.get(0).endsWith("line2....") && oldest.get(1).endsWith("line3...."));
		for (File f : dir.listFiles()) {
			assertTrue(f.getName(), f.length() <= 100);
		}
	}

	@Test
	public void updateFromContextTakesNewLimitsAtTheNextLine() throws Exception {
		File dir = tmp.getRoot();
		// 100 MB over 5 files: 20 MB each, so the 300000-char line stays in app.log.
		FileLogger logger = new FileLogger(dir, false, 100L * 1024 * 1024, 5, true, null);
		logger.info("t", StringUtils.repeat('x', 300000));

		IPropertyStore prefs = AppContext.sharedStore().getEnvConf().getPreferences();
		// as saved by the settings screen: megabytes and count as text
		prefs.putString("logTotalSize", "1");
		prefs.putString("logFilesCount", "4");
		logger.updateFromContext(AppContext.getInstance());
		// 1 MB over 4 files: 262144 bytes each.
		assertEquals(1024 * 1024 / 4, logger.getMaxFileSize());
		prefs.remove("logTotalSize");
		prefs.remove("logFilesCount");

		logger.info("t", "next");
		logger.close();
		// The new share is already passed, so "next" rotates the big line into app.1.log; one
		// rotation leaves no app.2.log.
		assertTrue(new File(dir, "app.1.log").length() > 300000);
		assertEquals(1, lines(new File(dir, "app.log")).size());
		assertFalse(new File(dir, "app.2.log").exists());
	}
}
