package com.evbetia.player.app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.conf.TestAppContext;
import com.evbetia.player.app.status.PlayerStatus;
import com.evbetia.player.util.TimeProvider;
import com.evbetia.stubs.collector.ReportCollectorStandIn;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The queue, uploader and monitor run on their executors; their timed steps (first flush and
 * upload after 20 s, monitor every 8 s) are run on those executors at once here, and the
 * monitor's 5 s status throttle goes by the Robolectric clock.
 */
@RunWith(RobolectricTestRunner.class)
public class AppReportManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	ReportCollectorStandIn collector;
	IAndroidAppContext appContext;

	@Before
	public void start() throws Exception {
		collector = new ReportCollectorStandIn(0, tmp.newFolder("collector"));
		collector.start();
		String base = "http://127.0.0.1:" + collector.getPort();
		appContext = TestAppContext.get();
		TestAppContext.setConf("reporting.enabled", "true");
		TestAppContext.setConf("signage.backend.report", base);
		TestAppContext.setConf("signage.backend.monitor", base);
		TestAppContext.setConf("sslEnabled", "false");
		// as got from the content server
		TimeProvider.DEFAULT_TIME_PROVIDER.setServerTime(System.currentTimeMillis());
	}

	@After
	public void stop() {
		collector.stop();
	}

	@Test
	public void playedItemsAndStatusReachCollector() throws Exception {
		appContext.initScreenServices();
		AppReportManager manager = (AppReportManager) appContext.getReportManager();
		ReportQueueWorker queue = manager.reportQueue;
		ReportUploadWorker uploader = queue.reportUploader;
		String id = appContext.getPlayerInfo().getPlayerId();

		// as ScreenPresenter reports a widget, a creative and an event
		manager.reportPlay("scr", "main", "pl", "comp", "med", "clock", 640, 480, "F", 5000L, 1, 0);
		manager.reportPlay("scr", "main", "pl", "comp", "med", "clock", 640, 480, "F", 3000L, 1, 2);
		manager.reportPlay("scr", "main", "pl", "cr", 10000L, 1);
		manager.reportEvent("scr", "RFID:RST", 2);

		run(queue.getExecutor(), queue.flushRunner);
		File[] files = new File(appContext.getStorageDirectory(), "reports/play").listFiles((d, n) -> n.endsWith(".mpr"));
		assertEquals(1, files.length);
		assertEquals(3, FileUtils.readLines(files[0], "UTF-8").size());
		assertTrue(uploader.isMediaReportUploadActive());
		run(uploader.getUploadExecutor(), uploader::uploadMediaReports);
		assertFalse(files[0].exists());
		List<String> rows = collector.getRows(id, ReportCollectorStandIn.MEDIA);
		assertTrue(rows.get(0), rows.get(0).startsWith("h;"));
		assertEquals(Arrays.asList("e;1;T;scr;RFID:RST;2;",
				"m;3;T;scr;main;pl;comp;med;clock;640;480;F;8000;2;2;",
				"m;3;T;scr;main;pl;cr;-;;0;0;;10000;1;0;"), withoutTime(rows.subList(1, rows.size())));

		// monitor: info, then the status; a play state change goes as an update, then as status
		PlayerStatus status = appContext.getPlayerStatus();
		monitor(uploader);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
		monitor(uploader);
		status.setPlayState(PlayerStatus.PlayState.started);
		monitor(uploader);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
		monitor(uploader);
		List<String> monitorRows = collector.getRows(id, ReportCollectorStandIn.MONITOR);
		assertTrue(monitorRows.get(0), monitorRows.get(0).startsWith("i;"));
		assertTrue(monitorRows.get(0), monitorRows.get(0).contains("stopped"));
		assertTrue(monitorRows.get(1), monitorRows.get(1).startsWith("u;") && monitorRows.get(1).contains("started"));
		assertEquals(Arrays.asList("stopped", "started"), collector.getRows(id, ReportCollectorStandIn.STATUS));

		// shutting down flushes what is left and sends the last status
		manager.reportEvent("scr", "MOUSE:UP", 1);
		status.setPlayState(PlayerStatus.PlayState.stopped);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
		appContext.shutdownAllServices();
		queue.getExecutor().awaitTermination(5, TimeUnit.SECONDS);
		assertEquals("stopped", last(collector.getRows(id, ReportCollectorStandIn.STATUS)));
		files = new File(appContext.getStorageDirectory(), "reports/play").listFiles((d, n) -> n.endsWith(".mpr"));
		assertEquals(1, files.length);
		assertEquals(Collections.singletonList("e;1;T;scr;MOUSE:UP;1;"), withoutTime(FileUtils.readLines(files[0], "UTF-8")));
	}

	@Test
	public void queuedPlaysAndEventsMergeByTheirWholeKey() throws Exception {
		appContext.initScreenServices();
		AppReportManager manager = (AppReportManager) appContext.getReportManager();
		ReportQueueWorker queue = manager.reportQueue;
		// a playlist key equal to the main playlist key and a missing one both mean "-"
		manager.reportPlay("scr", "main", "main", "cr", 1000L, 1);
		manager.reportPlay("scr", "main", null, "cr", 1000L, 1);
		// the widget name and the size are part of the key
		manager.reportPlay("scr", "main", "pl", "cr", "med", "w1", 10, 10, null, 1000L, 1, 0);
		manager.reportPlay("scr", "main", "pl", "cr", "med", "w2", 10, 10, null, 1000L, 1, 0);
		manager.reportPlay("scr", "main", "pl", "cr", "med", "w1", 20, 20, null, 1000L, 1, 0);
		// events of the same type on another screen are apart
		manager.reportEvent("scr", "EV", 1);
		manager.reportEvent("scr2", "EV", 1);
		manager.reportEvent("scr", "EV", 1);

		run(queue.getExecutor(), queue.flushRunner);
		File[] files = new File(appContext.getStorageDirectory(), "reports/play").listFiles((d, n) -> n.endsWith(".mpr"));
		assertEquals(Arrays.asList("e;1;T;scr2;EV;1;", "e;1;T;scr;EV;2;", "m;3;T;scr;main;-;cr;-;;0;0;;2000;2;0;",
				"m;3;T;scr;main;pl;cr;med;w1;10;10;;1000;1;0;", "m;3;T;scr;main;pl;cr;med;w1;20;20;;1000;1;0;",
				"m;3;T;scr;main;pl;cr;med;w2;10;10;;1000;1;0;"), withoutTime(FileUtils.readLines(files[0], "UTF-8")));
		appContext.shutdownAllServices();
	}

	@Test
	public void queueFlushesManyKeysAtOnceKeepsFailedEntriesAndCleansOldFiles() throws Exception {
		appContext.initScreenServices();
		AppReportManager manager = (AppReportManager) appContext.getReportManager();
		ReportQueueWorker queue = manager.reportQueue;
		File play = new File(appContext.getStorageDirectory(), "reports/play");

		// the tmp directory can't be written: the entries go back to the queue
		FileUtils.deleteDirectory(queue.reportTmpStorage);
		queue.reportTmpStorage.createNewFile();
		manager.reportEvent("scr", "MOUSE:UP", 1);
		run(queue.getExecutor(), queue::flushToDisk);
		assertEquals(0, play.listFiles((d, n) -> n.endsWith(".mpr")).length);
		queue.reportTmpStorage.delete();
		queue.reportTmpStorage.mkdirs();
		// over 1000 keys queued flush at once, with the entry kept before (the last add triggers it)
		for (int i = 0; i < 1000; i++) {
			manager.reportPlay("scr", "main", "pl", "cr" + i, 1000L, 1);
		}
		run(queue.getExecutor(), () -> { });
		File[] files = play.listFiles((d, n) -> n.endsWith(".mpr"));
		assertEquals(1, files.length);
		assertEquals(1001, FileUtils.readLines(files[0], "UTF-8").size());

		// the collector is down: the files stay for the next upload
		collector.stop();
		run(queue.reportUploader.getUploadExecutor(), queue.reportUploader::uploadMediaReports);
		assertTrue(files[0].exists());

		// files older than 30 days are deleted
		files[0].setLastModified(System.currentTimeMillis() - 31L * 24 * 3600 * 1000);
		File recent = new File(play, "recent.mpr");
		FileUtils.copyFile(files[0], recent, false);
		assertTrue(run(queue.getExecutor(), queue::cleanOldFiles));
		assertFalse(files[0].exists());
		assertTrue(recent.exists());
		appContext.shutdownAllServices();
	}

	void monitor(ReportUploadWorker uploader) throws Exception {
		run(uploader.getUploadExecutor(), uploader::updatePlayerInfo);
	}

	static void run(ScheduledExecutorService executor, Runnable step) throws Exception {
		executor.submit(step).get();
	}

	static <T> T run(ScheduledExecutorService executor, Callable<T> step) throws Exception {
		return executor.submit(step).get();
	}

	static String last(List<String> rows) {
		return rows.get(rows.size() - 1);
	}

	static List<String> withoutTime(List<String> rows) {
		List<String> result = new ArrayList<>();
		for (String row : rows) {
			result.add(row.replaceFirst("^([me];\\d+;)\\d+;", "$1T;"));
		}
		Collections.sort(result);
		return result;
	}
}
