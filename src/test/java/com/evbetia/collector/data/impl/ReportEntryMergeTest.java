/*
 * Checks merging report entries with add: entries of the same key combine, keeping the later
 * report time and summing counts, while an entry of another key is refused with an exception and
 * the target is left as it was.
 */
package com.evbetia.collector.data.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.evbetia.collector.data.IEventReportEntry;
import com.evbetia.collector.data.IMediaReportEntry;

import org.junit.Test;

public class ReportEntryMergeTest {

	@Test
	public void mergeKeepsLaterTimeAndSumsEvents() {
		IEventReportEntry later = new EventReportEntry(250L, "scr", "MOUSE:UP", 3);
		// Merge of 3 and 4 gives a count of 7; the time stays 250, the later of 250 and 100.
		later.add(new EventReportEntry(100L, "scr", "MOUSE:UP", 4));

		assertEquals(7L, later.getCount());
		assertEquals(250L, later.getReportTime());
	}

	@Test
	public void entriesOfOtherKeysAreNotMerged() {
		IMediaReportEntry media = new MediaReportEntry(100L, "scr", "main", "pl", "cr", "med", "w1", 640, 480, "F", 500L, 1, 0);
		try {
			// Differs only in the widget, w2 instead of w1, which is part of the key.
			media.add(new MediaReportEntry(100L, "scr", "main", "pl", "cr", "med", "w2", 640, 480, "F", 500L, 1, 0));
			fail("merged another widget");
		} catch (RuntimeException expected) {
		}
		assertEquals(500L, media.getPlayDuration());

		IEventReportEntry event = new EventReportEntry(100L, "scr", "EV1", 1);
		try {
			event.add(new EventReportEntry(100L, "scr", "EV2", 1));
			fail("merged another event type");
		} catch (IllegalArgumentException expected) {
		}
		assertEquals(1L, event.getCount());
	}
}
