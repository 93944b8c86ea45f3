package com.evbetia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FSUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void splitTextFileCutsAtRowEnds() throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 200; i++) {
			text.append("e;1;").append(i).append(";screen;EVENT-").append("x".repeat(i % 37)).append(";1;\n");
		}
		text.append("e;1;last;no newline");
		File source = tmp.newFile("report.mpr");
		FileUtils.writeStringToFile(source, text.toString(), StandardCharsets.UTF_8);

		Iterator<File> pieces = FSUtil.splitTextFile(source, 500, true);

		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		int count = 0;
		while (pieces.hasNext()) {
			File piece = pieces.next();
			count++;
			assertTrue(piece.getName(), piece.getName().endsWith(".mpr"));
			assertTrue(piece.length() <= 500);
			byte[] data = FileUtils.readFileToByteArray(piece);
			if (pieces.hasNext()) {
				assertEquals('\n', data[data.length - 1]);
			}
			joined.write(data);
		}
		assertTrue(count > 1);
		assertArrayEquals(text.toString().getBytes(StandardCharsets.UTF_8), joined.toByteArray());
		assertFalse(source.exists());
	}

	@Test
	public void rowLongerThanPieceFailsWithoutLeftovers() throws Exception {
		File source = tmp.newFile("long.mpr");
		FileUtils.writeStringToFile(source, "short;\n" + "y".repeat(300) + ";\nshort;\n", StandardCharsets.UTF_8);

		try {
			FSUtil.splitTextFile(source, 100, true);
			fail("split a row longer than the piece size");
		} catch (IOException expected) {
		}
		assertTrue(source.exists());
		assertEquals(1, tmp.getRoot().list().length);
	}

	@Test
	public void zippedSizeEstimateIsCloseToGzipSize() throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 3000; i++) {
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
		assertTrue(estimate + " vs gzip " + gz.size(), Math.abs(gz.size() - estimate) <= 32);
	}
}
