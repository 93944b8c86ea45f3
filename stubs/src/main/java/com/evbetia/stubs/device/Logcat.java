package com.evbetia.stubs.device;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the device's logcat as the log recorder runs it ({@code logcat -v <format> -f FILE
 * -r KBYTES -n COUNT}): the device log is the file that the host writes ($DEVICE_LOG). It copies
 * that log to FILE and goes on following it, rotating FILE at KBYTES into FILE.1 .. FILE.COUNT, until
 * it is stopped. Other options are taken and ignored.
 */
public class Logcat {

	public static void main(String[] args) throws Exception {
		String file = null;
		long maxBytes = 16 * 1024;
		int count = 4;
		for (int i = 0; i < args.length - 1; i++) {
			if ("-f".equals(args[i])) {
				file = args[++i];
			} else if ("-r".equals(args[i])) {
				maxBytes = Long.parseLong(args[++i]) * 1024;
			} else if ("-n".equals(args[i])) {
				count = Integer.parseInt(args[++i]);
			}
		}
		String deviceLog = System.getenv("DEVICE_LOG");
		if (file == null || deviceLog == null) {
			System.err.println("usage: logcat -f FILE [-r KBYTES] [-n COUNT], with DEVICE_LOG set");
			System.exit(2);
		}
		follow(new File(deviceLog), new File(file), maxBytes, count);
	}

	static void follow(File deviceLog, File out, long maxBytes, int count) throws IOException, InterruptedException {
		long position = 0;
		byte[] buffer = new byte[8192];
		while (true) {
			if (deviceLog.length() > position) {
				try (RandomAccessFile in = new RandomAccessFile(deviceLog, "r")) {
					in.seek(position);
					int n;
					while ((n = in.read(buffer)) > 0) {
						position += n;
						try (Writer w = new FileWriter(out, StandardCharsets.UTF_8, true)) {
							w.write(new String(buffer, 0, n, StandardCharsets.UTF_8));
						}
						if (out.length() > maxBytes) {
							rotate(out, count);
						}
					}
				}
			}
			Thread.sleep(200);
		}
	}

	static void rotate(File out, int count) {
		for (int i = count; i > 1; i--) {
			new File(out.getPath() + "." + (i - 1)).renameTo(new File(out.getPath() + "." + i));
		}
		out.renameTo(new File(out.getPath() + ".1"));
	}
}
