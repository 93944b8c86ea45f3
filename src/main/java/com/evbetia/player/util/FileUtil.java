/*
 * Static helpers that delete files under a directory by extension and age, gzip a file beside
 * itself, and test a name's extension ignoring case. Compression writes to a .gz.tmp file and
 * deletes the source once copied; a failed copy removes the temporary file and returns the source.
 */
package com.evbetia.player.util;

import com.google.common.io.Closer;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.log.LoggerTagMessageDecorator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class FileUtil {

	public static void deleteAllFiles(File dir, String[] extensions) {
		deleteFiles(dir, extensions, true);
	}

	public static void deleteFiles(File dir, String[] extensions, boolean recursive) {
		// Walks files matching the extensions, where commons-io treats null as all files, and goes
		// into subdirectories when recursive is set. The result of each delete is not checked.
		for(Iterator<File> fileIt = FileUtils.iterateFiles(dir, extensions, recursive); fileIt.hasNext();) {
			fileIt.next().delete();
		}
	}

	public static void deleteFiles(File dir, String[] extensions, boolean recursive,
			long olderThanBeforeInMilliseconds) {
		for(Iterator<File> fileIt = FileUtils.iterateFiles(dir, extensions, recursive); fileIt.hasNext();) {
			File file = fileIt.next();
			// The cutoff is an absolute epoch time in milliseconds, not an age; only files last
			// modified before it are deleted.
			if (file.lastModified() < olderThanBeforeInMilliseconds) {
				file.delete();
			}
		}
	}

	public static File compressFile(File file) {
		ILogger logger = new LoggerTagMessageDecorator("compressFile(" + file.getName() + ")",
				AppContext.logger());
		File zipFile = new File(file.getAbsolutePath() + ".gz.tmp");

			logger.debug(FileUtil.class, "using java gzip");

			Closer closer = Closer.create();
			try {
				OutputStream fileOut = new BufferedOutputStream(new FileOutputStream(zipFile), 2048);
				closer.register(fileOut);
				GZIPOutputStream gzipOut = new GZIPOutputStream(fileOut);
				closer.register(gzipOut);
				InputStream fileIn = new BufferedInputStream(new FileInputStream(file), 2048);
				closer.register(fileIn);

				byte[] buf = new byte[1024];
				for (int rd = fileIn.read(buf); rd > 0; rd = fileIn.read(buf)) {
					gzipOut.write(buf, 0, rd);
				}
				// Closing the gzip stream first writes its trailer, so the source is deleted only
				// after the compressed copy is complete.
				gzipOut.close();
				fileOut.close();
				file.delete();

			} catch (Exception e) {
				AppContext.logger().debug(FileUtil.class, "error writing zip file", e);
				try {
					closer.close();
				} catch (Exception closeError) {
					logger.trace(FileUtil.class, "error when closing streams");
				}
				zipFile.delete();
				return file;
			}

			// The closer closes every registered stream, including the input, which the explicit
			// closes above leave open.
			try {
				closer.close();
			} catch (Exception e) {
				logger.trace(FileUtil.class, "error when closing streams");
			}

			logger.trace(FileUtil.class, "compressed with java gzip");
		File gzippedFile = new File(file.getAbsolutePath() + ".gz");
		zipFile.renameTo(gzippedFile);
		return gzippedFile;
	}

	public static boolean hasExtension(File file, String extension) {
		return file != null ? hasExtension(file.getName(), extension) : false;
	}

	/**
	 * Compares ignoring case in the English locale, so Clip.MP4 matches mp4. A null name or
	 * extension gives false, and an empty extension matches names without a dot.
	 */
	public static boolean hasExtension(String filename, String extension) {
		return filename != null && extension != null ? FilenameUtils
				.getExtension(filename)
				.toLowerCase(Locale.ENGLISH)
				.equals(extension.toLowerCase(Locale.ENGLISH)) : false;
	}
}
