package com.evbetia.player.app.conf;

import java.io.File;
import java.io.IOException;

/**
 * Each filename has paired read and write lock calls. Every lockRead or lockWrite must be matched
 * by the same filename's unlock, including when the work in between fails.
 */
public interface IContentCacheManager {

	/**
	 * @param appContext
	 */
	void init(IAppContext appContext);

	/**
	 * Called after cache service is stopped or failed to initialize.
	 * 
	 * @param appContext
	 */
	void shutdown(IAppContext appContext);

	boolean isAborted();

	boolean isCached(String filename);

	String getCachedString(String filename);

	File getCachedFile(String filename);

	void lockRead(String filename);

	void unlockRead(String filename);

	void lockWrite(String filename);

	void unlockWrite(String filename);

	/**
	 * @param checkTimestamp files last accessed before this time are removed
	 */
	void cleanCacheDir(long checkTimestamp);

	/**
	 * Reports megabytes.
	 */
	long getAvailableMB();

	boolean shouldCleanupCache();

	/**
	 * @throws IOException
	 */
	void createSignatureFile(String cacheName, File file) throws IOException;

	/**
	 * @param key the cache key of the file
	 */
	boolean checkFileSignature(String key);

	long getModifiedTimestamp(String filename);

	void setModifiedTimestamp(String filename, long ts);

	long getAccessTimestamp(String filename);

	void setAccessTimestamp(String filename);

	void setAccessTimestamp(File targetFile);

	/**
	 * @param file
	 * @return indicates that the provided filename denotes cache references file
	 * for some other file.
	 */
	boolean isMetaFile(String file);

	boolean remove(String filename);

	boolean clearCacheDir();

	/**
	 * This overload takes the directory, the access-time cutoff and whether the configured cache
	 * settings are checked explicitly. The single-argument cleanCacheDir takes only the cutoff.
	 */
	void cleanCacheDir(File cacheDir, long checkTimestamp, boolean checkConfSettings);

	File getContentCacheDir();

	void moveCacheDir(File dest) throws IOException;

	File getCachedFileIfExists(String filename);

	boolean store(String filename, String inputString);

}
