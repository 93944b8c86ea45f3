package com.evbetia.collector.data.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.evbetia.collector.data.IAggregatableReportEntry;
import com.evbetia.collector.data.IEventReportEntry;
import com.evbetia.collector.data.IMediaReportEntry;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ReportEntryMergeTest {

	@Test
	public void twoPlaysOfOneKeyMerge() {
		IMediaReportEntry first = new MediaReportEntry(100L, "scr", "main", "pl", "cr", "med", "w", 640, 480, "F", 500L, 1, 0);
		IMediaReportEntry second = new MediaReportEntry(300L, "scr", "main", "pl", "cr", "med", "w", 640, 480, "F", 700L, 2, 3);

		first.add(second);

		assertEquals(1200L, first.getPlayDuration());
		assertEquals(3L, first.getPlayCount());
		assertEquals(3L, first.getClickCount());
		assertEquals(300L, first.getReportTime());
	}

	@Test
	public void mergeKeepsLaterTimeAndSumsEvents() {
		IEventReportEntry later = new EventReportEntry(250L, "scr", "MOUSE:UP", 3);
		later.add(new EventReportEntry(100L, "scr", "MOUSE:UP", 4));

		assertEquals(7L, later.getCount());
		assertEquals(250L, later.getReportTime());
	}

	@Test
	public void entriesMergeByKeyLikeTheReportQueue() {
		Map<Object, IAggregatableReportEntry<?>> queue = new HashMap<>();
		// a playlist key equal to the main playlist key and a missing one both mean "-"
		queueAdd(queue, new MediaReportEntry(1L, "scr", "main", "main", "cr", null, 1000L, 1));
		queueAdd(queue, new MediaReportEntry(2L, "scr", "main", null, "cr", null, 1000L, 1));
		// the widget name and the size are part of the key
		queueAdd(queue, new MediaReportEntry(3L, "scr", "main", "pl", "cr", "med", "w1", 10, 10, null, 1000L, 1, 0));
		queueAdd(queue, new MediaReportEntry(4L, "scr", "main", "pl", "cr", "med", "w2", 10, 10, null, 1000L, 1, 0));
		queueAdd(queue, new MediaReportEntry(5L, "scr", "main", "pl", "cr", "med", "w1", 20, 20, null, 1000L, 1, 0));
		// events of the same type on another screen are apart
		queueAdd(queue, new EventReportEntry(6L, "scr", "EV", 1));
		queueAdd(queue, new EventReportEntry(7L, "scr2", "EV", 1));
		queueAdd(queue, new EventReportEntry(8L, "scr", "EV", 1));

		assertEquals(6, queue.size());
		IMediaReportEntry merged = (IMediaReportEntry) queue.get(new MediaReportEntryKey("scr", "main", null, "cr", null, null, 0, 0, null));
		assertEquals(2L, merged.getPlayCount());
		assertEquals(2000L, merged.getPlayDuration());
		IEventReportEntry events = (IEventReportEntry) queue.get(new EventReportEntryKey("scr", "EV"));
		assertEquals(2L, events.getCount());
	}

	@Test
	public void entriesOfOtherKeysAreNotMerged() {
		IMediaReportEntry media = new MediaReportEntry(100L, "scr", "main", "pl", "cr", "med", "w1", 640, 480, "F", 500L, 1, 0);
		try {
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
		assertNotEquals(new EventReportEntryKey("scr", "EV1"), new EventReportEntryKey("scr2", "EV1"));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void queueAdd(Map<Object, IAggregatableReportEntry<?>> queue, IAggregatableReportEntry entry) {
		IAggregatableReportEntry existing = queue.get(entry.getKey());
		if (existing == null) {
			queue.put(entry.getKey(), entry);
		} else {
			existing.add(entry);
		}
	}
}
