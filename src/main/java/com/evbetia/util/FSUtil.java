package com.evbetia.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.Deflater;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class FSUtil
{
	static Logger logger= Logger.getLogger(FSUtil.class.getName());

	/**
	 * Deletes the given files. A file that can't be deleted is logged and skipped. Returns true when
	 * all files are gone.
	 */
	public static boolean deleteFiles(File... files)
	{
		return deleteFiles(Arrays.asList(files));
	}

	public static boolean deleteFiles(Collection<File> files)
	{
		boolean res= true;

		for (File file : files) {
			if (!file.delete() && file.exists()) {
				logger.warning("can't delete file " + file);
				res= false;
			}
		}

		return res;
	}

	/**
	 * Deflates the file content without keeping the output and returns the compressed byte count.
	 * Gzip adds a few header and trailer bytes on top, and the content deflates a little differently
	 * when written after other data, so the result is an estimate.
	 */
	public static long estimateZippedFileSize(File file) throws IOException
	{
		Deflater deflater= new Deflater();
		byte[] in= new byte[8192];
		byte[] out= new byte[8192];
		long size= 0;

		try (InputStream is= new FileInputStream(file)) {
			int n;
			while ((n= is.read(in)) > 0) {
				deflater.setInput(in, 0, n);
				while (!deflater.needsInput()) {
					size+= deflater.deflate(out);
				}
			}
			deflater.finish();
			while (!deflater.finished()) {
				size+= deflater.deflate(out);
			}
		} finally {
			deflater.end();
		}

		return size;
	}

	/**
	 * Splits a text file at row ends ('\n') into pieces of at most maxSize bytes each, written
	 * beside it as "<name>.<n>.<ext>". A row longer than maxSize can't be split and fails the whole
	 * split, with the pieces already written removed again. When deleteSource is set, the source file
	 * is deleted once all pieces are written.
	 */
	public static Iterator<File> splitTextFile(File file, int maxSize, boolean deleteSource) throws IOException
	{
		byte[] data;
		try (InputStream is= new BufferedInputStream(new FileInputStream(file))) {
			data= IOUtils.toByteArray(is);
		}

		String baseName= FilenameUtils.getBaseName(file.getName());
		String ext= FilenameUtils.getExtension(file.getName());
		List<File> pieces= new ArrayList<>();

		try {
			int start= 0;
			while (start < data.length) {
				// the rest of the file when it fits, else up to the last row end that fits
				int limit= Math.min(data.length, start + maxSize);
				int end= limit == data.length ? limit : -1;
				for (int i= limit - 1; end < 0 && i >= start; i--) {
					if (data[i] == '\n') {
						end= i + 1;
					}
				}
				if (end < 0) {
					throw new IOException("row longer than " + maxSize + " bytes at offset " + start + " of " + file);
				}

				File piece= new File(file.getParentFile(), baseName + "." + (pieces.size() + 1) + (ext.isEmpty() ? "" : "." + ext));
				try (OutputStream os= new FileOutputStream(piece)) {
					os.write(data, start, end - start);
				}
				pieces.add(piece);
				start= end;
			}
		} catch (IOException ex) {
			deleteFiles(pieces);
			throw ex;
		}

		if (deleteSource) {
			deleteFiles(file);
		}

		return pieces.iterator();
	}
}
