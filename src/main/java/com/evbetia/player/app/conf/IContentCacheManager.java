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
	 * @param minSpace
	 */
	void cleanCacheDir(long minSpace);

	/**
	 * Reports megabytes, while the cleanCacheDir overload below takes its limit in bytes.
	 */
	long getAvailableMB();

	boolean shouldCleanupCache();

	/**
	 * @throws IOException
	 */
	void createSignatureFile(String path, File outfile) throws IOException;

	/**
	 * @param response
	 */
	boolean checkFileSignature(String response);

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
	 * This overload takes the directory, a byte limit and a cleanup flag explicitly. The
	 * single-argument cleanCacheDir takes only a minimum space.
	 */
	void cleanCacheDir(File cacheDir, long bytesLimit, boolean isCleanupRequired);

	File getContentCacheDir();

	void moveCacheDir(File dest) throws IOException;

	File getCachedFileIfExists(String filename);

	boolean store(String filename, String inputString);

}
