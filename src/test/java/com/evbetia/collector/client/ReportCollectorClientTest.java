package com.evbetia.collector.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evbetia.collector.data.IReportEntry;
import com.evbetia.collector.data.impl.EventReportEntry;
import com.evbetia.collector.data.impl.MonitorEntryParser;
import com.evbetia.collector.data.impl.MonitorPlayerInfo;
import com.evbetia.stubs.collector.ReportCollectorStandIn;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReportCollectorClientTest {

	/**
	 * The id holds a space and an ampersand, so each test also shows that such characters reach
	 * the collector and come back under the same id.
	 */
	static final String REPORTER = "player 1&x";
	/**
	 * One day in milliseconds (86,400,000); all long, so 800 * DAY = 69,120,000,000 does not
	 * overflow int.
	 */
	static final long DAY = 24L * 3600L * 1000L;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	ReportCollectorStandIn collector;
	String baseUrl;
	File reportDir;

	@Before
	public void startCollector() throws IOException {
		// Port 0 lets a free port be chosen; baseUrl below is built from the port actually taken.
		collector = new ReportCollectorStandIn(0, tmp.newFolder("collector"));
		collector.start();
		baseUrl = "http://127.0.0.1:" + collector.getPort();
		reportDir = tmp.newFolder("reports");
	}

	@After
	public void stopCollector() {
		collector.stop();
	}

	@Test
	public void statusAskedForInfoUntilInfoArrives() throws Exception {
		ReportCollectorClient client = client();
		assertEquals("monitor.info.request", client.updateMonitorStatus(baseUrl, "started"));
		assertTrue(collector.getRows(REPORTER, ReportCollectorStandIn.STATUS).isEmpty());

		MonitorPlayerInfo info = new MonitorPlayerInfo(REPORTER, "Lobby; left", "scr", "box", "Android", "14", "1.0", "brand", "prod",
				"192.0.2.7", "{\"state\":\"started\"}");
		client.uploadMonitorInfoData(baseUrl, info);
		// Once info is uploaded the same call returns null, and only now is the status row stored.
		assertNull(client.updateMonitorStatus(baseUrl, "started"));

		List<String> monitorRows = collector.getRows(REPORTER, ReportCollectorStandIn.MONITOR);
		assertEquals(1, monitorRows.size());
		// Stored rows carry no newline, and the parser reads newline-ended rows, so one is
		// appended before parsing.
		IReportEntry arrived = new MonitorEntryParser().parseNext(CharBuffer.wrap(monitorRows.get(0) + "\n"));
		// Equality after the round trip shows that the player name's ';' survived the row format.
		assertEquals(info, arrived);
		assertEquals(Arrays.asList("started"), collector.getRows(REPORTER, ReportCollectorStandIn.STATUS));
		// the info is kept per reporter
		assertEquals("monitor.info.request", new ReportCollectorClient("other", System::currentTimeMillis).updateMonitorStatus(baseUrl, "started"));
	}

	@Test
	public void filesAreKeptWhenTheCollectorRejectsThem() throws Exception {
		File report = writeReport("a.mpr", new EventReportEntry(1100L, "scr", "EV", 3));

		// rejected by the collector: no reporter id
		try {
			new ReportCollectorClient("", System::currentTimeMillis).uploadMediaReportData(baseUrl, Arrays.asList(report).iterator());
			fail("rejected upload passed");
		} catch (IOException expected) {
		}
		// A failed upload must not delete the file, so its entries can be sent on a later try.
		assertTrue(report.exists());
	}

	@Test
	public void largeFileIsSplitIntoChunksEachWithHeader() throws Exception {
		List<EventReportEntry> events = new ArrayList<>();
		for (int i = 0; i < 150; i++) {
			events.add(new EventReportEntry(1000L + i, "scr", UUID.randomUUID().toString(), i + 1));
		}
		File small = writeReport("a.mpr", new EventReportEntry(1L, "scr", "SMALL", 1));
		File large = writeReport("b.mpr", events.toArray(new EventReportEntry[0]));
		// More than two 2048-byte requests' worth of data, so one file alone must be split into
		// several chunks.
		assertTrue(large.length() > 2 * 2048);

		// Lowers the request size limit to 2048 bytes so a few-KB file is enough to force
		// chunking.
		ReportCollectorClient client = new ReportCollectorClient(REPORTER, System::currentTimeMillis) {
			@Override
			protected int getRequestSizeLimit() {
				return 2048;
			}
		};
		client.uploadMediaReportData(baseUrl, Arrays.asList(small, large).iterator());

		List<String> rows = collector.getRows(REPORTER, ReportCollectorStandIn.MEDIA);
		Set<String> expected = new HashSet<>();
		expected.add(rowOf(new EventReportEntry(1L, "scr", "SMALL", 1)));
		for (EventReportEntry event : events) {
			expected.add(rowOf(event));
		}
		int headers = 0;
		Set<String> arrived = new HashSet<>();
		for (String row : rows) {
			// Rows starting with "h;" are chunk headers; each chunk has one, so more than one
			// header means the file was split.
			if (row.startsWith("h;")) {
				headers++;
			} else {
				// Set.add returns false on a repeat, so an entry sent in two chunks fails here.
				assertTrue("row arrived twice: " + row, arrived.add(row));
			}
		}
		assertEquals(expected, arrived);
		assertTrue("headers: " + headers, headers > 1);
		// Every sent file is deleted from the report folder.
		assertEquals(0, reportDir.list().length);
	}

	@Test
	public void filesAged30To720DaysAreDeletedUnsent() throws Exception {
		long now = System.currentTimeMillis();
		File fresh = writeReport("fresh.mpr", new EventReportEntry(now, "scr", "FRESH", 1));
		// Set to 40 and 31 days old, these files fall in the 30-to-720-day band and must be
		// deleted without being sent.
		File old = writeReport("old.mpr", new EventReportEntry(now - 40 * DAY, "scr", "OLD", 1));
		assertTrue(old.setLastModified(now - 40 * DAY));
		File onlyOld = writeReport("old2.mpr", new EventReportEntry(now - 31 * DAY, "scr", "OLD", 1));
		assertTrue(onlyOld.setLastModified(now - 31 * DAY));
		// beyond 720 days the device clock is taken as wrong, so the file is still sent
		File ancient = writeReport("ancient.mpr", new EventReportEntry(1L, "scr", "ANCIENT", 1));
		assertTrue(ancient.setLastModified(now - 800 * DAY));

		client().uploadMediaReportData(baseUrl, Arrays.asList(fresh, old, onlyOld, ancient).iterator());

		List<String> rows = collector.getRows(REPORTER, ReportCollectorStandIn.MEDIA);
		// Three rows: one header, then FRESH and ANCIENT; neither of the two OLD entries arrived.
		assertEquals(3, rows.size());
		assertEquals(rowOf(new EventReportEntry(now, "scr", "FRESH", 1)), rows.get(1));
		assertEquals(rowOf(new EventReportEntry(1L, "scr", "ANCIENT", 1)), rows.get(2));
		// The folder is empty, so the dropped files were deleted too, not merely skipped.
		assertEquals(0, reportDir.list().length);
	}

	private ReportCollectorClient client() {
		return new ReportCollectorClient(REPORTER, System::currentTimeMillis);
	}

	private File writeReport(String name, IReportEntry... entries) throws IOException {
		File file = new File(reportDir, name);
		// Closing the writer before returning makes sure file length and contents are complete
		// before the client reads them.
		try (PrintWriter out = new PrintWriter(file, "UTF-8")) {
			for (IReportEntry entry : entries) {
				entry.writeReportEntry(out);
			}
		}
		return file;
	}

	private static String rowOf(IReportEntry entry) {
		StringWriter w = new StringWriter();
		PrintWriter out = new PrintWriter(w);
		entry.writeReportEntry(out);
		out.flush();
		return w.toString().replace("\n", "");
	}
}
