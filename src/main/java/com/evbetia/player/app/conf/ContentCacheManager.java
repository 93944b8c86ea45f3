/*
 * Keeps cached content as files under one cache directory, where each key is a path relative to
 * that directory, with metadata kept in sidecar files named key plus a suffix (.accessed,
 * .modified, .md5 or .md5b). Every read or write of a key goes through lockRead/lockWrite, which
 * hold a shared read lock on clearLock plus a per-name lock from the pool, so clearCacheDir can
 * take clearLock's write lock and wipe the directory only when no such operation is running.
 * Resolving a key through getCachedFile touches the key's .accessed file, and the modification
 * time of that file serves as the last-access time. Cleanup scans the tree, takes the files in the
 * order given by ContentCacheAccessIndex, and deletes them by age or free space. init must succeed
 * before use: until then, and again after shutdown, getContentCacheDir throws with the recorded
 * error message.
 */
package com.evbetia.player.app.conf;

import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.util.FileInfo;
import com.evbetia.player.util.LockPool;
import com.evbetia.player.util.Pair;
import com.evbetia.player.util.TimeProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class ContentCacheManager extends Loggable implements IContentCacheManager {
    public static final String PART_SUFFIX = ".part";
    public static final String TMP_SUFFIX = ".tmp";
    public static final String MODIFIED_SUFFIX = ".modified";
    
    /**
     * Used by isMetaFile: a key ending in any of these suffixes is treated as metadata, so
     * setAccessTimestamp never creates an .accessed file for it. The marker .nomedia is not in
     * this list.
     */
    public static final String[] META_SUFFIXES = {
        MODIFIED_SUFFIX, 
        ".accessed", 
        PART_SUFFIX, 
        TMP_SUFFIX,
        ".md5", 
        ".md5b", 
        ".size"};
    
    /**
     * Set by init and cleared by shutdown; the signature, cleanup and free-space methods read
     * settings through it.
     */
    IAppContext appContext = null;
    /**
     * Named read/write locks; the names are either cache keys or, for the public
     * cleanCacheDir(File, ...) overload, the absolute path of a directory.
     */
    LockPool cacheLockPool = new LockPool();
    /**
     * Every lockRead/lockWrite call holds this lock's read side, so clearCacheDir's write lock
     * waits for all running per-key operations and blocks new ones until the wipe is done.
     */
    ReentrantReadWriteLock clearLock = new ReentrantReadWriteLock();
    /**
     * Only the write side is used, and only through tryLock, so at most one automatic cleanup runs
     * at a time and a second caller returns without waiting.
     */
    ReentrantReadWriteLock cleanLock = new ReentrantReadWriteLock();
    File contentCacheDir = null;
    /**
     * The prefix that stripCacheDirPath removes; init and changeCacheDir keep it in step with
     * contentCacheDir.
     */
    String contentCacheDirPath = null;
    /**
     * The message getContentCacheDir throws while no directory is set; it is null after a
     * successful init and holds the exception message after a failed one.
     */
    String contentCacheDirError = "not initialized";
    
    public static final String NOMEDIA = ".nomedia";
    public static final String ACCESSED_SUFFIX = ".accessed";
    public static final String MD5_SUFFIX = ".md5";
    public static final String MD5B_SUFFIX = ".md5b";
    public static final String SIZE_SUFFIX = ".size";
    
    /** timestamp of the oldest-accessed cached file; updated after running the cleanup routine */
    private long oldestAccessTimestamp = 0;
    
    @Override
    public void init(IAppContext appContext) {
        // Reset here so that a manager can be started again after shutdown; any failure below is
        // logged and recorded rather than thrown.
        isShutdown = false;
        this.appContext = appContext;
        try {
            File cacheDir = appContext.getCacheDirectory();
            cacheDir.mkdirs();
            // The result of mkdirs is not used, because it is false when the directory already
            // exists; isDirectory covers both outcomes.
            if (!cacheDir.isDirectory())
                throw new RuntimeException("can't create directory paths " + cacheDir);
            
            contentCacheDir = cacheDir;
            contentCacheDirPath = cacheDir.getAbsolutePath();
            contentCacheDirError = null;
            // Runs after the fields are set. If it throws, contentCacheDir stays assigned, so
            // getContentCacheDir keeps returning it, and only the error text is overwritten.
            prepareCacheDirectory(contentCacheDir);
        } catch (Throwable ex) {
            AppContext.logger().error(ContentCacheManager.class, "error initializing content directory", ex);
            contentCacheDirError = ex.getMessage();
        }
    }
    
    /** Ensures the given directory is correctly configured to be used as a cache directory */
    public void prepareCacheDirectory(File cacheDirectory) throws IOException {
        // On Android a .nomedia file tells the media scanner to skip the directory's media.
        File nomediaFile = new File(cacheDirectory, NOMEDIA);
        if (!nomediaFile.exists()) {
            if (!nomediaFile.getParentFile().exists())
                nomediaFile.getParentFile().mkdirs();
            // createNewFile returns false if the file appeared in the meantime; the result is only
            // logged.
            boolean res = nomediaFile.createNewFile();
            logDebug(".nomedia: " + nomediaFile + ", created: " + res);
        }
    }
    
    /** Should be set, when entering shutdown process, to abort long-running operations.
     * Therefore it stays true after shutdown is done. */
    volatile boolean isShutdown = false;
    
    @Override
    public void shutdown(IAppContext appContext) {
        isShutdown = true;
        // Once this is null, every key operation fails in getContentCacheDir with "not
        // initialized" until init runs again.
        contentCacheDir = null;
        contentCacheDirError = "not initialized";
        this.appContext = null;
    }

    @Override
    public boolean store(String key, String content) {
        byte[] contentBytes;
        try {
            // Encodes as UTF-8 so that getCachedString's UTF-8 decoding returns the same text; the
            // platform default is only a fallback.
            contentBytes = content.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            logError("ContentCacheManager utf8 not supported");
            contentBytes = content.getBytes();
        }
        return store(key, contentBytes);
    }
    
    /**
     * Replaces the whole file under the key's write lock. For a key that is not a meta key,
     * getCachedFile first calls setAccessTimestamp, whose mkdirs creates the parent directories
     * before the stream is opened. Any exception yields false.
     */
    private boolean store(String key, byte[] binaryData) {
        lockWrite(key);
        try {
            if (isLogTrace()) logTrace("ContentCacheManager storing data for key " + key);
            OutputStream fos = new BufferedOutputStream(new FileOutputStream(getCachedFile(key)));
            try {
                fos.write(binaryData);
            } finally {
                try {
                    fos.close();
                } catch (Throwable e) {
                    logError("ContentCacheManager error closing stream");
                }
            }
            return true;
        } catch (Exception e) {
            logError("ContentCacheManager error storing cache " + e);
            return false;
        } finally {
            unlockWrite(key);
        }
    }

    @Override
    public String getCachedString(String key) {
        if (isLogTrace()) logTrace("ContentCacheManager loading cache for key " + key);
        String value;
        byte[] binaryCnt = getCachedBytes(key);
        if (binaryCnt != null)
            try {
                value = new String(binaryCnt, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                logError("ContentCacheManager utf8 not supported");
                value = new String(binaryCnt);
            }
        else
            value = null;
        return value;
    }
    
    /** Gets the binary content from cache */
    private byte[] getCachedBytes(String key) {
        // Existence is checked before getCachedFile so that a lookup of a missing key does not
        // create an .accessed file for it.
        if (!new File(getCacheDir(), key).exists()) return null;
        File f = getCachedFile(key);
        lockRead(key);
        try {
            if (f.length() <= 0) return null;
            // The buffer is sized to the file length at the moment of reading, narrowed to int.
            byte[] buffer = new byte[(int) f.length()];
            InputStream fis = new BufferedInputStream(new FileInputStream(f));
            try {
                fis.read(buffer);
            } finally {
                try {
                    fis.close();
                } catch (Throwable e) {
                    logError("ContentCacheManager error closing stream");
                }
            }
            return buffer;
        } catch (Exception e) {
            logError("ContentCacheManager error reading " + f.length() + " bytes from " + f.getAbsolutePath());
            return null;
        } finally {
            unlockRead(key);
        }
    }

    @Override
    public boolean isCached(String key) {
        return getCachedFileIfExists(key) != null;
    }

    @Override
    public File getCachedFile(String key) {
        File cachedFile = new File(getCacheDir(), key);
        // The access timestamp is not touched for directories, or for keys ending in '/', which
        // name directories.
        if (!cachedFile.isDirectory() && key.charAt(key.length() - 1) != '/') {
            setAccessTimestamp(key);
        }
        return cachedFile;
    }

    @Override
    public File getCachedFileIfExists(String key) {
        lockRead(key);
        try {
            // Checked before getCachedFile so that a missing key does not get an .accessed file
            // created.
            if (!new File(getCacheDir(), key).exists()) return null;
            File f = getCachedFile(key);
            if (f == null)
                return null;
            else
                if (!f.exists()) return null;
            // A zero-length file is reported as not cached.
            if (f.length() <= 0) return null;
            return f;
        } finally {
            unlockRead(key);
        }
    }
    
    /**
     * Performs a signature verification of the cached file against its stored signature.
     * If no signature was stored yet, a new signature file is created.
     * @return false if the file doesn't exist, its signature doesn't match the stored signature
     * or an I/O error occurred, true otherwise
     */
    @Override
    public boolean checkFileSignature(String key) {
        // Returns true without checking when verification is disabled in the shared store.
        // Otherwise a stored .md5b digest takes precedence over .md5, and the fresh digest's kind
        // depends on the current size: for a 500 KB file, for example, the partial digest is
        // compared. When nothing was stored yet, a signature file is written and the result stays
        // true.
        boolean result = true;
        if (!appContext.getSharedStore().isDisableSignatureVerification()) {
            try {
                File file = getCachedFileIfExists(key);
                if (file == null) {
                    result = false;
                } else {
                    String oldFullSignature = getCachedString(key + MD5_SUFFIX);
                    String oldPartialSignature = getCachedString(key + MD5B_SUFFIX);
                    String oldSignature;
                    if (oldPartialSignature == null) {
                        oldSignature = oldFullSignature;
                    } else {
                        oldSignature = oldPartialSignature;
                    }
                    // This getCachedFile call also refreshes the access timestamp of the key.
                    String newSignature = generateSignature(key, getCachedFile(key)).second;
                    if (!newSignature.equals(oldSignature)) {
                        if (oldSignature == null) {
                            // Only generate a signature file when there was none
                            // otherwise, the file may be broken
                            createSignatureFile(key, file);
                        } else {
                            // The file exists, but its signature has changed
                            result = false;
                        }
                    }
                }
            } catch (IOException ex) {
                logError("error reading/writing file/signature", ex);
                result = false;
            }
        }
        return result;
    }

    @Override
    public boolean remove(String key) {
        // A key that is missing, or whose file is empty, counts as removed: the method returns
        // true and leaves any such file and its sidecars on disk.
        lockWrite(key);
        try {
            File cacheFile = getCachedFileIfExists(key);
            if (cacheFile == null) return true;
            return cacheFile.delete();
        } finally {
            unlockWrite(key);
        }
    }

    /**
     * Protected hook through which all key paths are resolved.
     */
    protected File getCacheDir() {
        return getContentCacheDir();
    }
    
    /** The folder to store temporary content. It is automatically cleaned by a garbage functionality that keeps 
     * this folder free of unused content. First CleanStrategy is by time, then by dir space; */
    @Override
    public File getContentCacheDir() {
        // Throws before init, after shutdown, or after a failed init, with the recorded message.
        if (contentCacheDir == null) throw new RuntimeException(contentCacheDirError);
        return contentCacheDir;
    }
    
    /** clean cache directory to make room */
    @Override
    public void cleanCacheDir(final long checkTimestamp) {
        // Runs this check before taking the lock, so a call when cleanup is not needed costs no
        // locking.
        if (!shouldCleanupCache()) return;
        if (cleanLock.writeLock().tryLock()) {
            try {
                if (isLogDebug()) logDebug("Starting cleanup of the cache folder");
                // Applies the configured age and space limits, and updates oldestAccessTimestamp
                // afterwards. It does not take the per-directory pool lock that the public File
                // overload takes.
                cleanCacheDir(getContentCacheDir(), checkTimestamp, true, true);
                if (isLogDebug()) logDebug("Finished cleanup of the cache folder");
            } catch (Exception ex) {
                logError("error cleaning cache directory", ex);
            } finally {
                cleanLock.writeLock().unlock();
            }
        } else {
            // Contention is ignored in normal mode; in debug mode it is raised as an error so that
            // overlapping cleanups become visible.
            if (appContext.getSharedStore().isDebug())
                throw new RuntimeException("tried to get a 'cleanLock' without success. Cache cleaning was already under way by other thread");
        }
    }
    
    @Override
    public boolean shouldCleanupCache() {
        boolean result = false;
        if (!isShutdown && isAutoCleanCacheEnabled()) {
            if (getContentCacheDir().exists()) {
                long minFreeCacheMb = appContext.getSharedStore().getMinFreeCache();
                long availableMb = getAvailableMB();
                boolean checkBottomThreshold = availableMb < minFreeCacheMb;
                boolean oldFilesCleanupRequired = isOldFilesCleanupRequired();
                // The low-space report below 50 MB is sent on every call, whether or not cleanup
                // follows.
                if (availableMb < 50) {
                    appContext.reportUnexpectedError(null, "WARNING: free space is low, only " + availableMb + "Mb is available", new Exception("low storage"));
                }
                if (isLogDebug()) {
                    logDebug("availableMb = " + availableMb);
                    logDebug("minFreeCacheMb = " + minFreeCacheMb);
                    logDebug("checkBottomThreshold = " + checkBottomThreshold);
                    logDebug("oldFilesCleanupRequired = " + oldFilesCleanupRequired);
                }
                if (checkBottomThreshold || oldFilesCleanupRequired) {
                    result = true;
                }
            }
        } else {
            result = false;
        }
        if (isLogDebug()) {
            logDebug("shouldCleanupCache returns '" + result + "'");
        }
        return result;
    }
    
    /** Is there any file that must be deleted for exceeding the given age, considering the stamp of the oldest-accessed file? */
    public boolean isOldFilesCleanupRequired() {
        long currentTime = TimeProvider.currentTimeMillis();
        long maxFileAgeDays = AppContext.getInstance().getSharedStore().getMaxFileAge();
        // Converts the age in days to milliseconds; for example, 30 days is 2,592,000,000 ms, so
        // the result is true once the oldest access is more than 30 days old.
        return oldestAccessTimestamp + maxFileAgeDays * 1000L * 3600L * 24L < currentTime;
    }
    
    public boolean isAutoCleanCacheEnabled() {
        return AppContext.getInstance().getSharedStore().isAutoCleanCache();
    }
    
    /** Scan cache directory, sort all items that needs to be deleted and delete them in order.
     * The directory is write-locked during the cleaning process.
     * @param checkConfSettings  removes files only if older than max age or not enough free space; otherwise, removes without checking */
    @Override
    public void cleanCacheDir(final File cacheDir, final long checkTimestamp, final boolean checkConfSettings) {
        lockWrite(cacheDir.getAbsolutePath());
        try {
            cleanCacheDir(cacheDir, checkTimestamp, checkConfSettings, false);
        } finally {
            unlockWrite(cacheDir.getAbsolutePath());
        }
    }
    
    /** Removes the files that are not used for a long time.
     * 
     * @param checkConfSettings  removes the files only if they are older than max age
     * or if the remaining free space is not sufficient. Otherwise, removes without checking
     * @param updateLatestTimestamp updates the timestamp for the oldest accessed file,
     * otherwise does not bother
     */
    private void cleanCacheDir(final File cacheDir, final long checkTimestamp, final boolean checkConfSettings, boolean updateLatestTimestamp) {
        List<FileInfo> cachedFiles = new ArrayList<FileInfo>();
        Map<String, File> accessFilesMap = new HashMap<String, File>();
        // Fills the list with data files, sidecars such as .md5 included, and the map with each
        // .accessed file keyed by its data file's path.
        getAllCachedFiles(cacheDir, cachedFiles, accessFilesMap);
        
        final ContentCacheAccessIndex accessIndex = new ContentCacheAccessIndex(this, cachedFiles, accessFilesMap, checkConfSettings);
        
        // The deletion order is the order returned by the access index.
        for (FileInfo cachedFile : accessIndex.getFiles()) {
            // Checked for each file so that shutdown stops a long cleanup at once; the
            // oldest-access stamp is then left unchanged.
            if (isShutdown) return;
            if (shouldBeCleaned(checkTimestamp, cachedFile, checkConfSettings)) {
                logDebug("cleaning cache file " + cachedFile.getFile().getAbsolutePath());
                cachedFile.getFile().delete();
                // The file is marked as deleted so that the stamp pass below ignores it.
                cachedFile.setDeleted(true);
                if (cachedFile.getAccessFile() != null)
                    cachedFile.getAccessFile().delete();
            }
        }
        
        if (updateLatestTimestamp) {
            // Starts at the current time and falls to the oldest access among the surviving files
            // that have an .accessed file. For example, with survivors last accessed 10 and 20
            // days ago and a 30-day limit, the next age cleanup is due in 10 days. With no
            // survivors the stamp is the current time.
            long oldestAccessTimestamp = TimeProvider.currentTimeMillis();
            for (FileInfo cachedFile : cachedFiles) {
                if (!cachedFile.isDeleted() && cachedFile.getAccessFile() != null) {
                    long lastAccessed = cachedFile.getAccessedTimestamp();
                    if (lastAccessed < oldestAccessTimestamp)
                        oldestAccessTimestamp = lastAccessed;
                }
            }
            this.oldestAccessTimestamp = oldestAccessTimestamp;
        }
    }
    
    private boolean shouldBeCleaned(final long checkTimestamp, FileInfo fileToDelete, final boolean userConfSettings) {
        final boolean result;
        
        // Don't remove files accessed just now
        if (fileToDelete.getAccessedTimestamp() + 60000L > checkTimestamp) {
            result = false;
        } else if (userConfSettings) {
            // Check max file age
            long maxFileAgeDays = appContext.getSharedStore().getMaxFileAge();
            if (fileToDelete.getAccessedTimestamp() + maxFileAgeDays * 1000L * 3600L * 24L < TimeProvider.currentTimeMillis()) {
                result = true;
            } else {
                // Check min free space
                long availableMb = getAvailableMB();
                long maxFreeCacheMb = appContext.getSharedStore().getMaxFreeCache();
                result = maxFreeCacheMb > availableMb;
            }
        } else {
            // Without configuration checks, every file older than the one-minute grace period is
            // removed.
            result = true;
        }
        return result;
    }
    
    @Override
    public long getAvailableMB() {
        // Converts bytes to whole megabytes with integer division; for example, 52,428,799 bytes
        // gives 49.
        long availableMb = appContext.getAvailableSpace(getCacheDir()) / (1024L * 1024L);
        return availableMb; 
    }
    
    private String stripCacheDirPath(String path) {
        // Keeps the leading separator: with the cache at /data/cache, /data/cache/img/x.png
        // becomes /img/x.png, which is how the entries of the list and the access map are keyed.
        return path.startsWith(contentCacheDirPath) ? path.substring(contentCacheDirPath.length()) : path;
    }
    
    private void getAllCachedFiles(final File dir, List<FileInfo> files, Map<String, File> accessFilesMap) {
        if (dir.isDirectory()) {
            File[] dirFiles = dir.listFiles();
            if (dirFiles != null) {
                for (File child : dirFiles) {
                    // Directories named "font" are not scanned at all, so their files are never
                    // cleaned.
                    if (child.isDirectory() && !"font".equals(child.getName())) {
                        getAllCachedFiles(child, files, accessFilesMap);
                    } else if (child.isFile()) {
                        String childPath = stripCacheDirPath(child.getAbsolutePath());
                        if (child.getName().endsWith(ACCESSED_SUFFIX)) {
                            // The key is the data file's path with the suffix removed; for
                            // example, /img/x.png.accessed is mapped under /img/x.png.
                            accessFilesMap.put(childPath.substring(0, childPath.length() - ACCESSED_SUFFIX.length()), child);
                        } else if (!child.getName().equals(NOMEDIA)) {
                            files.add(new FileInfo(child, childPath));
                        }
                    }
                }
            }
        }
    }
    
    /** Gets the key name of the given file that exists in CacheDir<br>
     * If the given file is not cached, returns null. */
    private String getCacheName(final File file) {
        String cachePath = getCacheDir().getAbsolutePath();
        String filePath = file.getAbsolutePath();
        String name;
        if (filePath.startsWith(cachePath) && filePath.length() > cachePath.length() + 1) {
            int nameStart = cachePath.length();
            if (filePath.charAt(nameStart) == File.separatorChar) nameStart++;
            name = filePath.substring(nameStart);
        } else
            name = null;
        return name;
    }
    
    /** Deletes the current Cache Dir together with all subdirectories and auto creates new Cache Dir with same name.
     * @return true on success */
    @Override
    public boolean clearCacheDir() {
        logDebug("started clearCacheDir");
        boolean result = true;
        clearLock.writeLock().lock();
        try {
            File cacheDir = getContentCacheDir();
            if (cacheDir != null) {
                result = deleteRecursive(cacheDir);
                prepareCacheDirectory(cacheDir);
            }
        } catch (Exception ex) {
            logError("error cleaning cache directory", ex);
        } finally {
            clearLock.writeLock().unlock();
        }
        logDebug("finished clearCacheDir");
        return result;
    }
    
    /**
     * Skips "font" directories. Because of the &&, once a child fails, the remaining siblings are
     * not visited, and the result stays false.
     */
    private boolean deleteRecursive(File fileOrDirectory) {
        boolean result = true;
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                if (child.isDirectory() && "font".equals(child.getName()))
                    continue;
                if (result && deleteRecursive(child))
                    result = true;
                else
                    result = false;
            }
        }
        if (!fileOrDirectory.delete()) {
            logError("error cleaning cache file or directory " + fileOrDirectory);
            // The cache directory itself may stay, for example when a kept font directory still
            // sits in it; that failure is logged but does not count.
            if (!fileOrDirectory.equals(getCacheDir()))
                result = false;
        }
        return result;
    }
    
    @Override
    public void setModifiedTimestamp(String key, long value) {
        // A value of 0 removes the sidecar, after which getModifiedTimestamp returns -1.
        if (value != 0) {
            store(key + MODIFIED_SUFFIX, Long.toString(value));
        } else {
            remove(key + MODIFIED_SUFFIX);
        }
    }

    @Override
    public long getModifiedTimestamp(String key) {
        String timestampStr = getCachedString(key + MODIFIED_SUFFIX);
        long timestamp = -1;
        if (timestampStr != null) {
            try {
                timestamp = Long.parseLong(timestampStr);
            } catch (Exception e) {}
        }
        return timestamp;
    }

    @Override
    public void lockRead(String name) {
        // The global read lock is taken before the named lock. Each call must be paired with the
        // matching unlock of the same kind and name, or clearCacheDir will wait forever.
        clearLock.readLock().lock();
        cacheLockPool.lockRead(name);
    }

    @Override
    public void lockWrite(String name) {
        clearLock.readLock().lock();
        cacheLockPool.lockWrite(name);
    }

    @Override
    public void unlockRead(String name) {
        clearLock.readLock().unlock();
        cacheLockPool.unlockRead(name);
    }

    @Override
    public void unlockWrite(String name) {
        clearLock.readLock().unlock();
        cacheLockPool.unlockWrite(name);
    }
    
    @Override
    public void setAccessTimestamp(String key) {
        // Make sure we don't create "last accessed" files for the "last accessed" files themselves
        if (!isMetaFile(key)) {
            // Meta keys were already excluded above, so a name such as x.accessed.accessed is
            // never created.
            File lastAccessFile = new File(getCacheDir(), key + ACCESSED_SUFFIX);
            try {
                if (lastAccessFile.exists()) {
                    long time = TimeProvider.currentTimeMillis();
                    lastAccessFile.setLastModified(time);
                } else {
                    File parent = lastAccessFile.getParentFile();
                    parent.mkdirs();
                    if (!parent.exists())
                        logDebug("mkdirs has failed for " + lastAccessFile.getParentFile());
                    lastAccessFile.createNewFile();
                }
            } catch (IOException e) {
                logError("error while creating/updating the 'last accessed' file " + lastAccessFile.getAbsolutePath(), e);
            }
        }
    }

    @Override
    public void setAccessTimestamp(File file) {
        // Converts an absolute path inside the cache to its key; a file outside the cache is only
        // logged.
        String cacheName = getCacheName(file);
        if (cacheName != null)
            setAccessTimestamp(cacheName);
        else {
            logWarning("The requested file is not cached: " + file.getAbsolutePath());
        }
    }

    @Override
    public boolean isAborted() {
        // True from shutdown until the next init.
        return isShutdown;
    }

    @Override
    public boolean isMetaFile(String filename) {
        boolean result = false;
        for (int i = META_SUFFIXES.length - 1; i >= 0; i--) {
            if (filename.endsWith(META_SUFFIXES[i])) {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    public long getAccessTimestamp(String key) {
        File lastAccessFile = new File(getCacheDir(), key + ACCESSED_SUFFIX);
        long lastModified;
        if (lastAccessFile.exists()) {
            lastModified = lastAccessFile.lastModified();
        } else {
            logWarning("Could not find the 'last accessed' file " + lastAccessFile.getAbsolutePath());
            lastModified = 0;
        }
        return lastModified;
    }
    
    /** Creates a signature for the given file, paired with the name of its signature file. The suffix of the
     *  signature file is dependent on the size of the given file and the defined limits.
     *
     *  @throws RuntimeException in case the MD5 algorithm is not implemented and therefore could not
     *          be used.
     */
    private Pair<String, String> generateSignature(String cacheName, File file) throws IOException {
        if (!file.exists()) {
            throw new IOException("file " + file.getAbsolutePath() + " doesn't exists");
        }
        try {
            String signatureFileExtension;
            String signature;
            if (file.length() <= FULL_MD5_MAX_FILE_SIZE) {
                signatureFileExtension = ".md5";
                signature = generateFullSignature(file);
            } else {
                signatureFileExtension = ".md5b";
                signature = generatePartialSignature(file);
            }
            return Pair.create(cacheName + signatureFileExtension, signature);
        } catch (NoSuchAlgorithmException e) {
            logError("could not use MD5 algorithm", e);
            // A missing MD5 implementation is turned into an unchecked exception, so callers only
            // handle IOException.
            throw new RuntimeException(e);
        }
    }
    
    @Override
    public void createSignatureFile(String cacheName, File file) throws IOException {
        Pair<String, String> signature = generateSignature(cacheName, file);
        store(signature.first, signature.second);
    }
    
    /** 300 kb */
    protected static final int FULL_MD5_MAX_FILE_SIZE = 300 * 1024;
    
    /** Generates a signature for the whole given file using the MD5 digest algorithm and returns it as a hex string
     * 
     * @throws RuntimeException in case the file is larger than FULL_MD5_MAX_FILE_SIZE
     */
    protected String generateFullSignature(File file) throws IOException, NoSuchAlgorithmException {
        if (file.length() > FULL_MD5_MAX_FILE_SIZE) {
            throw new RuntimeException("The file '" + file.getAbsolutePath() + "' is too large for MD5. File size is " 
                        + file.length() + ", and FULL_MD5_MAX_FILE_SIZE=" + FULL_MD5_MAX_FILE_SIZE);
        }
        RandomAccessFile raf = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            raf = new RandomAccessFile(file, "r");
            // The whole file is digested as a single block starting at offset 0.
            digestSignatureBlock(raf, 0, file.length(), md);
            byte[] digestResult = md.digest();
            String result = new String(Hex.encodeHex(digestResult));
            return result;
        } finally {
            IOUtils.closeQuietly(raf);
        }
    }
    
    /** generates a signature for the beginning, middle and end blocks of the given file using the MD5 digest
     * algorithm and returns it as a hex string
     */
    protected String generatePartialSignature(File file) throws IOException, NoSuchAlgorithmException {
        RandomAccessFile raf = null;
        int signatureBlockSize = 100 * 1024; // 100kb
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            raf = new RandomAccessFile(file, "r");
            digestSignatureBlock(raf, 0, signatureBlockSize, md);
            digestSignatureBlock(raf, file.length() / 2 - ((long) signatureBlockSize) / 2, signatureBlockSize, md);
            digestSignatureBlock(raf, file.length() - signatureBlockSize, signatureBlockSize, md);
            byte[] digestResult = md.digest();
            String result = new String(Hex.encodeHex(digestResult));
            return result;
        } finally {
            IOUtils.closeQuietly(raf);
        }
    }
    
    /**
     * Reads whole 8,192-byte chunks while a chunk ends strictly before the block end, then reads
     * the rest. For a 102,400-byte block that is 12 chunks (98,304 bytes) plus a 4,096-byte
     * remainder; for a 16,384-byte block it is one chunk plus an 8,192-byte remainder.
     */
    private void digestSignatureBlock(RandomAccessFile raf, long blockStart, long blockSize, MessageDigest md) throws IOException {
        int bufferSize = 8192;
        byte[] buffer = new byte[bufferSize];
        long pos = blockStart;
        while (pos + bufferSize < blockStart + blockSize) {
            raf.seek(pos);
            raf.read(buffer);
            md.update(buffer);
            pos += bufferSize;
        }
        if (pos < blockStart + blockSize) {
            buffer = new byte[(int) (blockStart + blockSize - pos)];
            // There is no seek here: after the loop the pointer already sits at pos, and when the
            // loop did not run, the freshly opened file's pointer is at 0.
            raf.read(buffer);
            md.update(buffer);
        }
    }

    /**
     * Both fields change together so that stripCacheDirPath keeps matching the current directory.
     */
    private void changeCacheDir(File newCacheDir) {
        contentCacheDir = newCacheDir;
        contentCacheDirPath = newCacheDir.getAbsolutePath();
    }
    
    @Override
    public void moveCacheDir(File newCacheDir) throws IOException {
        newCacheDir.mkdirs();
        if (!newCacheDir.isDirectory()) {
            throw new IOException("cannot create the new cache directory");
        }
        if (!newCacheDir.canWrite()) {
            throw new IOException("cannot obtain write-access to the new cache directory");
        }
        if (!getCacheDir().isDirectory()) {
            prepareCacheDirectory(newCacheDir);
            changeCacheDir(newCacheDir);
        } else {
            Collection<File> allFiles = FileUtils.listFiles(getCacheDir(), null, true);
            long totalCurrentSize = 0;
            for (File file : allFiles) {
                if (!file.isDirectory()) {
                    totalCurrentSize += file.length();
                }
            }
            if (newCacheDir.getUsableSpace() < totalCurrentSize) {
                throw new IOException("not enough space on target drive");
            }
            Exception deleteException = null;
            try {
                FileUtils.copyDirectory(getCacheDir(), newCacheDir);
            } catch (IOException copyException) {
                // We have to clean up after ourselves now.
                // If the deletion throws an exception, we will merge it with the copying exception.
                try {
                    // This removes the whole target directory, including anything that was in it
                    // before the copy.
                    FileUtils.deleteDirectory(newCacheDir);
                } catch (IOException e) {
                    deleteException = e;
                }
                if (deleteException != null) {
                    copyException.addSuppressed(deleteException);
                }
                throw copyException;
            }
            // Without exceptions up to this point, we regard the operation as a success so far.
            // Only the deletion of the old folder is also important.
            File oldCacheDir = contentCacheDir;
            // But update the field with the new cache dir anyway, in case the deletion 
            // of the old dir fails.
            changeCacheDir(newCacheDir);
            try {
                FileUtils.deleteDirectory(oldCacheDir);
            } catch (IOException ex) {
                AppContext.logger().error(this, 
                        "failed to delete the old cache directory " + oldCacheDir 
                        + "; using the new one " + newCacheDir + " anyway", ex);
            }
        }
    }
    
}
