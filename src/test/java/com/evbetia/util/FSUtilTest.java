/*
 * Tests FSUtil on files in a JUnit temporary folder: splitTextFile must throw IOException on a row
 * that cannot fit a piece and leave the folder as it was, and estimateZippedFileSize must come
 * close to real gzip output for a repetitive report file.
 */
package com.evbetia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FSUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void rowLongerThanPieceFailsWithoutLeftovers() throws Exception {
		File source = tmp.newFile("long.mpr");
		// The middle row is 300 characters plus ';' and the newline, three times the piece size of
		// 100.
		FileUtils.writeStringToFile(source, "short;\n" + "y".repeat(300) + ";\nshort;\n", StandardCharsets.UTF_8);

		try {
			FSUtil.splitTextFile(source, 100, true);
			fail("split a row longer than the piece size");
		} catch (IOException expected) {
		}
		assertTrue(source.exists());
		// One entry, the source, means the failed split left no piece files behind.
		assertEquals(1, tmp.getRoot().list().length);
	}

	@Test
	public void zippedSizeEstimateIsCloseToGzipSize() throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 3000; i++) {
			// 3000 rows that differ only in a timestamp stepped by 7919 and one of 13 cr suffixes,
			// so the text compresses well.
			text.append("m;3;").append(1700000000000L + i * 7919L).append(";scr;main;-;cr").append(i % 13).append(";-;;0;0;;5000;1;0;\n");
		}
		File file = tmp.newFile("big.mpr");
		FileUtils.writeStringToFile(file, text.toString(), StandardCharsets.UTF_8);
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
			out.write(text.toString().getBytes(StandardCharsets.UTF_8));
		}

		long estimate = FSUtil.estimateZippedFileSize(file);

		assertTrue(estimate + " vs " + file.length(), estimate < file.length() / 3);
		// The estimate must stay within 32 bytes of the real gzip size.
		assertTrue(estimate + " vs gzip " + gz.size(), Math.abs(gz.size() - estimate) <= 32);
	}
}
