/*
 * Holds a file with its cache path, its lower-cased extension and the cache path without that
 * extension. It also keeps an access file, an access time and a deleted flag, which callers set
 * and read.
 */
package com.evbetia.player.util;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class FileInfo {
	public final File file;
	public final String extension;
	public final String cachePath;
	public final String noExtCachePath;
	
	private File accessFile;
	private long accessedTimestamp = 0;
	
	private boolean deleted = false;
	
	public FileInfo(File file, String cachePath) {
		this.file = file;
		this.cachePath = cachePath;
		
		this.extension = FilenameUtils.getExtension(file.getName()).toLowerCase();
		// No extension, or one of ten or more characters, leaves noExtCachePath empty. Otherwise
		// the dot and extension are cut off, so a.MP4 with cache path /c/a.MP4 gives /c/a; this
		// needs cachePath to end in the same extension.
		if (this.extension.isEmpty() || this.extension.length() >= 10) {
			this.noExtCachePath = "";
		} else {
			this.noExtCachePath = cachePath.substring(0, cachePath.length() - extension.length() - 1);
			assert cachePath.toLowerCase().equals(noExtCachePath.toLowerCase() + "." + extension);
		}
	}

	public File getFile() {
		return file;
	}

	public File getAccessFile() {
		return accessFile;
	}

	public void setAccessFile(File accessFile) {
		this.accessFile = accessFile;
	}

	public long getAccessedTimestamp() {
		return accessedTimestamp;
	}

	public void setAccessedTimestamp(long accessedTimestamp) {
		this.accessedTimestamp = accessedTimestamp;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
	
    @Override
    public String toString() {
    	return cachePath;
    }
}
