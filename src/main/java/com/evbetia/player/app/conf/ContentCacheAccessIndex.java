/*
 * Links each cached file record to an access file and uses that file's modification time as the
 * record's last-access timestamp, optionally ordering the records from least to most recently
 * accessed. The constructor does all the work: it indexes the access-file map in a prefix trie,
 * resolves every record through mapAccessFile, then sorts the given list in place. Abort checks on
 * the cache manager can cut this short, leaving later records unresolved and the list unsorted.
 */
package com.evbetia.player.app.conf;

import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.util.FileInfo;
import com.evbetia.player.util.PrefixTrie;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class ContentCacheAccessIndex extends Loggable {
	
	/**
	 * Sorts in ascending order, so the file accessed longest ago comes first.
	 */
	private static final Comparator<FileInfo> accessComparator = new Comparator<FileInfo>() {
		@Override
		public int compare(FileInfo lhs, FileInfo rhs) {
			return Long.compare(lhs.getAccessedTimestamp(), rhs.getAccessedTimestamp());
		}
	};
	
	final List<FileInfo> files;
	final Map<String, File> accessFilesMap;
	final IContentCacheManager cache;
	final PrefixTrie<File> accessFilesIndex;
	
	
	public ContentCacheAccessIndex(IContentCacheManager cache, List<FileInfo> files, Map<String, File> accessFilesMap, boolean lruSort) {
		this.files = files;		
		this.accessFilesMap = accessFilesMap;
		this.cache = cache;
		
		this.accessFilesIndex = new PrefixTrie<>(accessFilesMap);
		
		for (FileInfo fileInfo: files) {
			mapAccessFile(accessFilesMap, accessFilesIndex, fileInfo);			
			if (cache.isAborted()) return;
		}
		if (lruSort) {
			Collections.sort(files, accessComparator);
		}
	}

	public Map<String, File> getAccessFiles() {
		return accessFilesMap;
	}

	public Iterable<FileInfo> getFiles() {
		return files;
	}
	
	public boolean isAborted() {
		return cache.isAborted();
	}
	
	/**
	 * Resolution tries the exact cachePath first, then, for meta files, the path without its
	 * extension, then the longest trie key that prefixes cachePath. Records with no match keep
	 * their previous timestamp and are only logged.
	 */
	private void mapAccessFile(Map<String, File>accessFilesMap, PrefixTrie<File> accessFilesIndex, FileInfo fileInfo) {
		if (isAborted()) return; 
			
		File accessFile = accessFilesMap.get(fileInfo.cachePath);
		if (accessFile==null && cache.isMetaFile(fileInfo.cachePath)) {
			accessFile = accessFilesMap.get(fileInfo.noExtCachePath);
		} 
		if (accessFile == null) {
			accessFile = accessFilesIndex.maxPrefix(fileInfo.cachePath);
		}
		if (accessFile!=null) {
			fileInfo.setAccessedTimestamp(accessFile.lastModified());
			fileInfo.setAccessFile(accessFile);
		} else {
			logWarning("no access file for " + fileInfo);
		}		
	}
}
