/*
 * Checks ReportEntryReader, which reads rows from a plain or gzip file (the third constructor
 * argument selects gzip) and hands each to a parser that picks the entry type from the row's first
 * field. The media parser reads header, media and event rows; the monitor parser reads info and
 * update rows. readEntry returns null at the end and keeps doing so; a bad row throws and reading
 * goes on with the next row. The last test checks how monitor info compares with updates and with
 * itself.
 */
package com.evbetia.collector.data.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evbetia.collector.data.IMediaReportEntry;
import com.evbetia.collector.data.IReportEntry;
import com.evbetia.collector.data.IReportEntryParser;
import com.evbetia.collector.data.IReportHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReportEntryReaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void reportRowsReadBackThroughReader_malformedRowSkipped() throws Exception {
		StringBuilder text = new StringBuilder();
		text.append(rowOf(ReportEntryFactory.getDefault().createHeaderEntry(1000L, "player-1")));
		text.append(rowOf(new MediaReportEntry(2000L, "scr", "main", "pl", "cr", "med", "video1", 1920, 1080, "F", 15000L, 2, 1)));
		// The short constructor with null playlist and media, read back below with "-" as the
		// written key.
		text.append(rowOf(new MediaReportEntry(2500L, "scr", "main", null, "cr", null, 5000L, 1)));
		// Hand-written version 3 media row with a non-numeric time field.
		text.append("m;3;notatime;scr;main;-;cr;-;;0;0;;1;1;0;\n");
		text.append(rowOf(new EventReportEntry(3000L, "scr", "RFID:RST", 4)));
		File file = writeFile("report.mpr", text.toString());

		try (ReportEntryReader reader = new ReportEntryReader(file, new MediaReportEntryParser(), false)) {
			assertTrue(reader.readEntry() instanceof IReportHeader);

			IMediaReportEntry media = (IMediaReportEntry) reader.readEntry();
			assertEquals(new MediaReportEntry(2000L, "scr", "main", "pl", "cr", "med", "video1", 1920, 1080, "F", 15000L, 2, 1), media);
			assertEquals(1L, media.getClickCount());

			media = (IMediaReportEntry) reader.readEntry();
			assertEquals(new MediaReportEntry(2500L, "scr", "main", null, "cr", null, 5000L, 1), media);
			assertEquals("-", media.getKey().getMediaKey());

			try {
				reader.readEntry();
				fail("malformed row was accepted");
			} catch (NumberFormatException expected) {
			}

			assertEquals(new EventReportEntry(3000L, "scr", "RFID:RST", 4), reader.readEntry());

			assertNull(reader.readEntry());
			// A second read past the end stays null rather than throwing.
			assertNull(reader.readEntry());
		}
	}

	@Test
	public void monitorRowsReadBackThroughReader() throws Exception {
		// Fields hold ';', a newline, '%', and non-ASCII characters inside JSON, all of which the
		// monitor row format must escape and restore; OS version is null.
		MonitorPlayerInfo info = new MonitorPlayerInfo("id-1", "Lobby; left\nscreen", "scr", "box", "ChromeOS", null, "1.2+3", "brand",
				"prod", "192.0.2.7 100%", "{\"state\":\"started\",\"note\":\"ä;ö\"}");
		MonitorPlayerUpdate update = new MonitorPlayerUpdate("id-1", "Lobby", "scr2", "192.0.2.7", "{\"state\":\"stopped\"}");
		File file = writeFile("monitor", rowOf(info) + rowOf(update));

		try (ReportEntryReader reader = new ReportEntryReader(file, new MonitorEntryParser(), false)) {
			IReportEntry readInfo = reader.readEntry();
			assertEquals(info, readInfo);
			assertEquals("Lobby; left\nscreen", ((MonitorPlayerInfo) readInfo).getPlayerName());
			assertNull(((MonitorPlayerInfo) readInfo).getOsVersion());
			IReportEntry readUpdate = reader.readEntry();
			// Exact class check, since an update must not come back as an info entry.
			assertEquals(MonitorPlayerUpdate.class, readUpdate.getClass());
			assertEquals(update, readUpdate);
			assertNull(reader.readEntry());
		}
	}

	@Test
	public void rowsAcrossReadBuffersAndLastRowWithoutNewline() throws Exception {
		StringBuilder text = new StringBuilder();
		// A thousand rows make the text long enough to span several of the reader's read buffers.
		for (int i = 0; i < 1000; i++) {
			text.append(rowOf(new EventReportEntry(i, "screen-" + i, "MOUSE:UP", i)));
		}
		// Final row with no newline: type e, version 1, time 7, screen "last", event MOUSE:UP,
		// count 9, expected back as exactly that entry.
		text.append("e;1;7;last;MOUSE:UP;9;");
		File file = tmp.newFile("events.mpr.gz");
		try (Writer out = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(file)), StandardCharsets.UTF_8)) {
			out.write(text.toString());
		}

		try (ReportEntryReader reader = new ReportEntryReader(file, new MediaReportEntryParser(), true)) {
			for (int i = 0; i < 1000; i++) {
				assertEquals(new EventReportEntry(i, "screen-" + i, "MOUSE:UP", i), reader.readEntry());
			}
			assertEquals(new EventReportEntry(7L, "last", "MOUSE:UP", 9), reader.readEntry());
			assertNull(reader.readEntry());
		}
	}

	@Test
	public void olderMediaRowVersionsGetDefaults() throws Exception {
		// Version 1 rows lack widget and click count; version 2 rows lack the last key field.
		File file = writeFile("old.mpr", "m;1;100;scr;main;main;cr;med;640;480;3000;2;\n" + "m;2;200;scr;main;pl;cr;med;w1;640;480;3000;2;5;\n");

		try (ReportEntryReader reader = new ReportEntryReader(file, new MediaReportEntryParser(), false)) {
			// A clone with an unshared key keeps v1's values after the next readEntry reuses the
			// parser's entry.
			IMediaReportEntry v1 = ((IMediaReportEntry) reader.readEntry()).cloneEntry();
			v1.unshareKey();
			assertEquals(1L, v1.getReportOriginVersion());
			// Version 1 gets an empty widget, an empty last key field and no playlist.
			assertEquals(new MediaReportEntryKey("scr", "main", null, "cr", "med", "", 640, 480, ""), v1.getKey());
			assertEquals(3000L, v1.getPlayDuration());
			assertEquals(0L, v1.getClickCount());

			IMediaReportEntry v2 = (IMediaReportEntry) reader.readEntry();
			// Version 2 keeps its widget w1 and leaves the last key field null.
			assertEquals(new MediaReportEntryKey("scr", "main", "pl", "cr", "med", "w1", 640, 480, null), v2.getKey());
			assertEquals(5L, v2.getClickCount());
			// the parser reuses its entry, so v1 must not have followed it
			assertEquals(100L, v1.getReportTime());
			// A null playlist is written as "-" in the key.
			assertEquals("-", v1.getKey().getPlaylistKey());
		}
	}

	@Test
	public void unknownTypesAndNewerVersionsAreRejected() throws Exception {
		// Rejected in turn: media version 4, an unknown type x, a non-numeric version, a media row
		// given to the monitor parser, and an update row of version 2.
		assertRejected(new MediaReportEntryParser(), "m;4;100;scr;main;-;cr;-;;0;0;;1;1;0;\n");
		assertRejected(new MediaReportEntryParser(), "x;1;100;\n");
		assertRejected(new MediaReportEntryParser(), "e;one;100;scr;EV;1;\n");
		assertRejected(new MonitorEntryParser(), "m;3;100;scr;main;-;cr;-;;0;0;;1;1;0;\n");
		assertRejected(new MonitorEntryParser(), "u;2;id;name;scr;addr;state;\n");
	}

	@Test
	public void monitorChangeDetection() {
		MonitorPlayerInfo info = new MonitorPlayerInfo("id", "name", "scr", "box", "Android", "14", "1.0", "brand", "prod", "addr", "{}");

		// changes an update carries
		MonitorPlayerInfo renamed = new MonitorPlayerInfo("id", "other", "scr2", "box", "Android", "14", "1.0", "brand", "prod", "addr2", "{x}");
		// nonUpdateEquals ignores name, screen, address and state, the fields an update carries,
		// so this rename still matches.
		assertTrue(renamed.nonUpdateEquals(info));
		assertFalse(renamed.equals(info));

		// changes only full info carries
		assertFalse(new MonitorPlayerInfo("id", "name", "scr", "box", "Android", "15", "1.0", "brand", "prod", "addr", "{}").nonUpdateEquals(info));
		assertFalse(new MonitorPlayerInfo("id", "name", "scr", "box", "Android", "14", "1.1", "brand", "prod", "addr", "{}").nonUpdateEquals(info));

		// an info never equals an update with the same fields
		assertFalse(new MonitorPlayerUpdate("id", "name", "scr", "addr", "{}").equals(info));
		// Two updates that differ only in state are not equal.
		assertFalse(new MonitorPlayerUpdate("id", "name", "scr", "addr", "{}").equals(new MonitorPlayerUpdate("id", "name", "scr", "addr", "{y}")));

		// null and "" are written alike, so they compare alike
		MonitorPlayerInfo empty = new MonitorPlayerInfo("id", "name", "scr", "box", "Android", "", "1.0", "brand", "prod", "addr", "{}");
		MonitorPlayerInfo nul = new MonitorPlayerInfo("id", "name", "scr", "box", "Android", null, "1.0", "brand", "prod", "addr", "{}");
		assertEquals(empty, nul);
		assertEquals(empty.hashCode(), nul.hashCode());
	}

	private void assertRejected(IReportEntryParser parser, String row) throws Exception {
		// nanoTime keeps names unique, since TemporaryFolder.newFile fails on a name that already
		// exists.
		File file = writeFile("bad" + System.nanoTime(), row);
		try (ReportEntryReader reader = new ReportEntryReader(file, parser, false)) {
			try {
				reader.readEntry();
				fail("accepted " + row);
			} catch (IOException expected) {
			}
			// The rejected row is consumed, so a one-row file is then at its end.
			assertNull(reader.readEntry());
		}
	}

	private File writeFile(String name, String text) throws IOException {
		File file = tmp.newFile(name);
		FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
		return file;
	}

	static String rowOf(IReportEntry entry) {
		StringWriter w = new StringWriter();
		PrintWriter out = new PrintWriter(w);
		entry.writeReportEntry(out);
		out.flush();
		// Keeps the newline, unlike the client test's rowOf, so rows can be joined straight into a
		// file.
		return w.toString();
	}
}
