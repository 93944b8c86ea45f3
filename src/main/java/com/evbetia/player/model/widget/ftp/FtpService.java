/*
 * Talks to an FTP server through Apache Commons Net to list a directory's files, turn that listing
 * into JSON text and back, and download a single file into the player's content cache. Listing and
 * single-file lookup both try the MLSD/MLST commands first and fall back to plain LIST when they
 * fail. loadData compares the server's modification time and size with the cached copy and streams
 * changed data into a ".part" file. It reconnects and resumes after read timeouts, then moves the
 * part file onto the cache name under a write lock. Progress, size and failure are reported
 * through the FtpBinaryUpdateHandler the caller passes in.
 */
package com.evbetia.player.model.widget.ftp;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.util.TimeProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FtpService extends Loggable {
  
  /**
   * Both timeouts are in milliseconds, so connecting and each data read give up after 20 seconds.
   * A data timeout surfaces as the SocketTimeoutException that loadData uses to trigger a resume.
   */
  private static final int CONNECT_TIMEOUT = 20000;
  private static final int DATA_TIMEOUT = 20000;
  /**
   * Passed to FTPClient.setBufferSize for transfers; loadData also wraps its streams in its own
   * 16K input and 128K output buffers.
   */
  private static final int BUFFER_SIZE = 64 * 1024; // 64K
  /**
   * Number of reconnect-and-resume attempts after a read timeout. With 2, a download gets the
   * initial transfer plus at most two resumed ones before the timeout is rethrown.
   */
  private static final int RESUME_TRIES = 2;

  /**
   * Only the context and its logger are kept, so one instance can serve many calls; each call
   * builds its own FTPClient.
   */
  final IAppContext context;
  final ILogger logger;
  
  public FtpService(IAppContext context) {
    this.context = context;
    logger = context.getLogger();
  }
  

  /**
   * Throws an IOException carrying the server's reply text, flattened to one line, when the last
   * reply code is not a positive completion. Callers invoke it right after each command whose
   * failure must abort the operation.
   */
  private static void validateReply(FTPClient ftpClient, String tag) throws IOException {
    if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
      throw new IOException("FTP " + tag + " error: " + ftpClient.getReplyString().replace('\n', ' ').replace('\r', ' ').trim());
    }
  }

  /**
   * Opens a fresh connection per call, logs in, lists the directory in passive mode and returns
   * only non-directory entries. Once the connect reply has passed, the finally closes the
   * connection on every exit.
   */
  List<  FtpEntry> list(FtpConnectionInfo ftp) throws SocketException, IOException {
    FTPClient client = new FTPClient();
    client.setDataTimeout(DATA_TIMEOUT);
    client.setConnectTimeout(CONNECT_TIMEOUT);
    client.setBufferSize(BUFFER_SIZE);
    
    if (logger.isDebug(this)) logger.debug(this, "ftp list request " + ftp);
    String hst = ftp.host;
    String usr = ftp.user;
    String pwd = ftp.pswd;
    String dir = ftp.dir;

    client.connect(hst);
    if (logger.isDebug(this)) logger.debug(this, client.getReplyString());
    // This check sits before the try block, so the client is disconnected here explicitly; the
    // finally below would not run for this failure.
    if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
      client.disconnect();
      throw new IOException("FTP connect error: " + client.getReplyString().replace('\n', ' ').replace('\r', ' ').trim());
    }
    if (isLogTrace()) logTrace("connected to " + hst);
    try {
      
      client.login(usr, pwd);
      if (isLogTrace()) logTrace(client.getReplyString());
      validateReply(client, "login");
      
      if (isLogTrace()) logTrace("logged in to " + hst + " as " + usr);
  
      if (isLogTrace()) logTrace("entering passive mode");
      // Passive mode makes the client open the data connection towards the server, which usually
      // works behind NAT.
      client.enterLocalPassiveMode();
      
      if (isLogTrace()) logTrace("listing files in '" + dir + "'");
      FTPFile[] ftpFiles = null;
  
      // mlsd will fail if ftp server doesn't support mlsd command
      try {
        // Any exception here falls through to plain LIST on the same connection, including a
        // non-positive reply caught by validateReply. A LIST failure is not caught and propagates
        // to the caller.
        ftpFiles = client.mlistDir(dir);
        validateReply(client, "mlist");
        if (isLogTrace()) logTrace(client.getReplyString());
      } catch (Exception ex) {
        if (isLogTrace()) logTrace(client.getReplyString());
        if (isLogTrace()) logTrace("mlsd has failed, trying regular list (" + ex + ")" );
        ftpFiles = client.listFiles(dir);
        validateReply(client, "list");
        if (isLogTrace()) logTrace(client.getReplyString());
      }
  
      if (isLogTrace()) logTrace("list contains " + ftpFiles.length + " entries");
      List<FtpEntry> list = new ArrayList<FtpEntry>();
      
      for (FTPFile ftpFile : ftpFiles) {
        if (!ftpFile.isDirectory()) {
          // ignore directories
          list.add(new FtpEntry(ftp, ftpFile));
        }
      }
      return list;
    } finally {
      client.disconnect();
    }
  }

  /**
   * Returns the entries sorted by name as text shaped like {files:[ entry, entry ]}, each entry
   * taken from FtpEntry.toJson, and fromJson reads that shape back. An empty directory yields
   * "{files:[\n\n]}" because the separator check then finds '[' rather than ','.
   */
  public String listAsJson(FtpConnectionInfo ftp) throws SocketException, IOException {
    List<FtpEntry> ftpEntries = list(ftp);
    Collections.sort(ftpEntries, byNameComparator);
    
    StringBuilder sb = new StringBuilder("{files:[\n");
    
    for (FtpEntry f : ftpEntries) {
      // Every entry is followed by ",\n" and the check below trims the last pair. For example,
      // entries A and B give "{files:[\nA,\nB\n]}".
      sb.append(f.toJson()).append(",\n");
    }
    // drop the separator after the last entry
    if (sb.charAt(sb.length() - 2) == ',') sb.setLength(sb.length() - 2);
    sb.append("\n]}");
    return sb.toString();
  }

  /**
   * Uses String.compareTo, which is case-sensitive and compares UTF-16 code units, so "B.mp4"
   * sorts before "a.mp4".
   */
  public static final Comparator<FtpEntry> byNameComparator = new Comparator<FtpEntry>() {

    @Override
    public int compare(FtpEntry f1, FtpEntry f2) {
      return f1.name.compareTo(f2.name);
    }
  };

  /**
   * Orders entries newest first; the explicit comparisons return -1, 0 or 1 without narrowing a
   * long difference to int.
   */
  public static final Comparator<FtpEntry> byDateComparator = new Comparator<FtpEntry>() {

    @Override
    public int compare(FtpEntry f1, FtpEntry f2) {
      return f1.timestamp > f2.timestamp ? -1 : f1.timestamp < f2.timestamp ? 1 : 0;
    }
  };

  /**
   * Rebuilds entries from text in the listAsJson shape, and a null or empty string returns an
   * empty list. Otherwise the text must hold a top-level object with a "files" array.
   */
  public List<FtpEntry> fromJson(String filesJson) {
    List<FtpEntry> list = new ArrayList<FtpEntry>();
    if (!StringUtils.isEmpty(filesJson)) {
      JsonParser p = new JsonParser();
      JsonObject o = p.parse(filesJson).getAsJsonObject();

      JsonArray filesJsonArray = o.get("files").getAsJsonArray();
      for (int i = 0; i < filesJsonArray.size(); i++) {
        if (filesJsonArray.get(i).isJsonObject()) {
          // ignore other elements in file array if present
          list.add(new FtpEntry(filesJsonArray.get(i).getAsJsonObject()));
        }
      }
    }
    return list;
  }

  /**
   * Reports an already cached file as fully loaded by setting both size and progress to its length
   * and dispatching one event. Listeners thus see completion without a transfer.
   */
  private static void dispatchExisting(File tmpFile, FtpBinaryUpdateHandler updateHandler) {
    int fsize = (int) tmpFile.length();
    updateHandler.setLoadSize(fsize);
    updateHandler.setLoadProgress(fsize);
    updateHandler.dispatchProgress(fsize);
  }

  /**
   * Makes the cache file for cacheFilename hold the server's current copy of ftpEntry, or else
   * downloads it into the part file. It returns early when the cache is already current, or when
   * the file is gone from the server but a cached copy exists. Cancellation through
   * updateHandler.isTerminated surfaces as InterruptedException. The finally block then records
   * failure status, deletes the part file, closes the streams and connection, and unlocks.
   */
  public void loadData(
      FtpEntry ftpEntry, 
      FtpConnectionInfo ftpConnInfo, 
      FtpBinaryUpdateHandler updateHandler,
      String cacheFilename) throws IOException, InterruptedException {
    
    boolean ok = false;
    
    // A negative progress value is clamped to 0 before any loading starts.
    if (updateHandler.getLoadProgress() < 0) updateHandler.setLoadProgress(0);
        
    FTPClient ftpClient = new FTPClient();
    ftpClient.setDataTimeout(DATA_TIMEOUT);
    ftpClient.setConnectTimeout(CONNECT_TIMEOUT);
    ftpClient.setBufferSize(BUFFER_SIZE);
    
    InputStream in = null;
    OutputStream out = null;
    
    // The cache manager comes from the application-wide AppContext instance, not from the context
    // given to the constructor.
    IAppContext ctx = AppContext.getInstance();
    IContentCacheManager cacheMan = ctx.getCacheManager();
    String tmpCacheFilename = cacheFilename + ".part";
    // tmpFile is the ".part" download target and tmpCacheFile the final cache file; data reaches
    // tmpCacheFile only through renameFile.
    File tmpFile = ctx.getCacheManager().getCachedFile(tmpCacheFilename);
    File tmpCacheFile = ctx.getCacheManager().getCachedFile(cacheFilename);
    
    // lock for write
    cacheMan.lockWrite(tmpCacheFilename);
    // Everything after taking the part-file write lock runs in this try, so its finally releases
    // that lock on every return and exception.
    try {
      // check cache
      long cachedMtime = 0;
      if (tmpCacheFile.exists()) {
        cachedMtime = cacheMan.getModifiedTimestamp(cacheFilename);
        // Skips the network when the listed timestamp is not newer than the stored one and the
        // sizes match. Entry time 1000, stored 1000 and 500 bytes on both sides skips, while a
        // stored 900 or a 499-byte cache file goes on. cachedMtime stays 0 when there is no cache
        // file.
        if (ftpEntry.timestamp <= cachedMtime && ftpEntry.size == tmpCacheFile.length()) {
          if (isLogTrace()) logTrace("ftp file " + ftpEntry.name + " is not modified, skip loading");
          dispatchExisting(tmpCacheFile, updateHandler);
          ok = true;
          return;
        }
      }
      
      // connect to ftp
      if (isLogTrace()) logTrace("opening connection to " + ftpConnInfo);

      ftpClient.connect(ftpConnInfo.host);
      ftpClient.login(ftpConnInfo.user, ftpConnInfo.pswd);
      validateReply(ftpClient, "login");
      ftpClient.enterLocalPassiveMode();

      // The remote path joins the configured directory and the entry name, e.g. dir "/media" and
      // name "a.mp4" give "/media/a.mp4".
      String ftpFilename = ftpConnInfo.dir + "/" + ftpEntry.name;
      FTPFile remoteFTPFile = null;

      // mlst will fail if ftp server doesn't support mlst command
      try {
        // The file is looked up again so the decision below uses the server's current timestamp
        // and size, not those from the earlier listing.
        remoteFTPFile = ftpClient.mlistFile(ftpFilename);
        validateReply(ftpClient, "mlist");
        if (isLogTrace()) logTrace(ftpClient.getReplyString());
      } catch (Exception ex) {
        if (isLogTrace()) logTrace(ftpClient.getReplyString());
        if (isLogTrace()) logTrace("mlst has failed, trying regular list (" + ex + ")" );

        // trying regular list
        FTPFile[] ftpFiles = ftpClient.listFiles(ftpFilename);
        validateReply(ftpClient, "list");
        // A LIST of one path may return several entries; only the first is used and the count is
        // merely logged.
        if (ftpFiles != null && ftpFiles.length > 0) {
          if (ftpFiles.length > 1) {
            logWarning("FTP server returned " + "more than one file for file list request "  + ftpConnInfo);
          }
          remoteFTPFile = ftpFiles[0];
        }
        if (isLogTrace()) logTrace(ftpClient.getReplyString());
      }
      
      // When the file is missing on the server, an existing cache copy is kept and reported as
      // loaded; with no copy, the load fails.
      if (remoteFTPFile == null) {
        // file was removed from the server
        if (!tmpCacheFile.exists()) throw new IOException("file was removed: " + ftpEntry.name);
        dispatchExisting(tmpCacheFile, updateHandler);
        ok = true;
        return;
      }
      
      // Checked before any data is requested, so a cancelled handler costs no transfer.
      if (updateHandler.isTerminated()) {
        throw new InterruptedException("download has been canceled");
      }
      
      long ftpMtime = remoteFTPFile.getTimestamp().getTimeInMillis();
      long size = remoteFTPFile.getSize(); 
      // Downloads when no cache file exists, the server copy is newer than the stored time, or the
      // sizes differ. A cached 500-byte file with stored time 1000 is refetched if the server
      // reports time 1200 or 501 bytes.
      if (!tmpCacheFile.exists() || ftpMtime > cachedMtime || size != tmpCacheFile.length()) {
        if (isLogTrace()) logTrace("updating file " + ftpEntry.name + " from " + ftpConnInfo);
        
        updateHandler.setLoadSize((int) (size));

        // get file from ftp server
        if (isLogDebug()) logDebug("reading data from " + ftpFilename + " on " + ftpConnInfo);

        // Binary type keeps the bytes unchanged, whereas ASCII mode may rewrite line endings.
        ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
        in = new BufferedInputStream(ftpClient.retrieveFileStream(ftpFilename), 1024 * 16);
        
        if (!tmpFile.getParentFile().exists()) tmpFile.getParentFile().mkdirs();
        
        // Compares the server-reported size with the free space of the cache directory before any
        // byte is written.
        if (size > tmpFile.getParentFile().getFreeSpace()) {
          throw new IOException("not enough free space to download file " + cacheFilename + ": it won't be downloaded");
        }
        
        // FileOutputStream truncates a leftover part file, so writing starts at offset 0 and total
        // always matches the file position.
        out = new BufferedOutputStream(new FileOutputStream(tmpFile), 1024 * 128);
        
        long total = 0;
        long lastReported = TimeProvider.elapsedRealtime();

        byte[] buffer = new byte[8192];
        int tries = 0;
        // Each pass reads until end of stream and breaks out on a normal finish. A
        // SocketTimeoutException reconnects and continues from the byte count already written,
        // keeping the same output stream.
        while (tries <= RESUME_TRIES) {
          try {
            int rd = -1;
            while ((rd = in.read(buffer)) > 0) {
              if (updateHandler.isTerminated()) {
                logDebug("handler is terminated, interrupting download");
                out.close();
                out = null;
                throw new InterruptedException("download has been canceled");
              }

              out.write(buffer, 0, rd);
              total += rd;

              // If the server sends more than it reported, e.g. 1200 bytes after a size of 1000,
              // the size becomes -1 so progress is shown as indeterminate.
              if (size < total) updateHandler.setLoadSize(-1); // switch to indeterminate

              updateHandler.setLoadProgress((int) total);

              long now = TimeProvider.elapsedRealtime();
              // Progress is updated on every buffer but dispatched at most about once per second
              // of elapsed realtime; the final total is dispatched after the rename.
              if (now - lastReported > 1000) {
                lastReported = now;
                updateHandler.dispatchProgress(total);
              }
            }
            // transfer completed
            break;
          } catch (SocketTimeoutException ex) {
            logDebug("timeout while downloading file from the FTP server: " + ex.getClass().getSimpleName() + " " + ex.getMessage());
            // On a third timeout, with tries already at 2, the exception propagates and the
            // finally marks the download failed.
            if (tries >= RESUME_TRIES) {
              // no more tries
              throw ex;
            }
            in.close();
            tries++;

            logDebug("try to resume file download");
            try {
              // The old session is aborted and dropped before a new connection and login, with
              // failures of either step only logged.
              ftpClient.abort();
            } catch (Throwable ex1) {
              logDebug("failed to abort FTP connection: " + ex1.getMessage());
            }
            try {
              ftpClient.disconnect();
            } catch (IOException ex1) {
              logDebug("failed to disconnect FTP connection: " + ex1.getMessage());
            }
            ftpClient.connect(ftpConnInfo.host);
            ftpClient.login(ftpConnInfo.user, ftpConnInfo.pswd);
            validateReply(ftpClient, "login");
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            ftpClient.enterLocalPassiveMode();
            // REST asks the server to start the retrieval at total bytes, so after 40000 written
            // bytes the new stream begins at byte 40000 and is appended.
            ftpClient.setRestartOffset(total);
            in = ftpClient.retrieveFileStream(ftpFilename);
            if (in == null) {
              // REST command is not supported by the FTP server, cancel the file transfer
              logDebug("The FTP server doesn't support REST command, not resuming download: " + ftpClient.getReplyString());
              // rethrow timeout exception
              throw ex;
            }
            in = new BufferedInputStream(in, 1024 * 16);
          }
        }
        out.flush();
        if (out != null) out.close(); // flushes on close
        out = null;
        if (isLogDebug()) logDebug("done reading data from " + ftpFilename + " on " + ftpConnInfo);

        tmpFile = new File(tmpFile.getAbsolutePath()); // reset cached file length
        // The part file's length is read from disk again. If it holds fewer bytes than were
        // counted as written, e.g. 300 of 500, the data is rejected.
        if (tmpFile.length() < total && total > 0) {
          // hardware/filesystem error
          throw new IOException("error writing to disk");
        }

        if (tmpFile.length() < 2) {
          // content shorter than 2 bytes is treated as empty
          throw new IOException("empty content received");
        }

        // replace the cache file with the downloaded data and store the server modification time
        try {
          // Signature creation, file replacement and storing the server's timestamp all happen
          // while the final cache name is write-locked. The stored time is the server's, so the
          // checks above compare server times with server times.
          cacheMan.lockWrite(cacheFilename);
          cacheMan.createSignatureFile(cacheFilename, tmpFile);
          renameFile(tmpFile, tmpCacheFile);
          cacheMan.setModifiedTimestamp(cacheFilename, ftpMtime);
        } finally {
          cacheMan.unlockWrite(cacheFilename);
        }
        if (isLogDebug()) logDebug("renamed tmp to cache file " + tmpCacheFile + " for " + ftpFilename + " on " + ftpConnInfo);
        updateHandler.dispatchProgress(total);
        
        ok = true;
      } else {
        if (isLogTrace()) logTrace("ftp file " + ftpEntry.name + " is not modified on list, skip loading");
        dispatchExisting(tmpCacheFile, updateHandler);
        ok = true;
      }

    } finally {
      // ok is set only on paths that leave a usable cache file, so every exception marks the
      // handler's download as failed.
      updateHandler.setDownloadFailed(!ok);
      
      // release resources
      if (tmpFile != null) tmpFile.delete();
      if (in != null) {
        try {
          in.close();
        } catch (Exception ignored) {
          logError("error closing in");
        }
      }
      if (out != null) {
        try {
          out.close();
        } catch (Exception ignored) {
          logError("error closing out");
        }
      }
      // Disconnects whichever connection is current, including one opened by a resume.
      if (ftpClient != null && ftpClient.isConnected()) {
        ftpClient.disconnect();
      }
      
      // unlock cache
      cacheMan.unlockWrite(tmpCacheFilename);
    }    
  }

  /**
   * Moves the first argument onto the second, deleting an existing target first because
   * File.renameTo does not replace files on every platform. Either failing step throws
   * IOException.
   */
  private void renameFile(File tmpCacheFile, File tmpFile) throws IOException {
    if (tmpFile.exists() && !tmpFile.delete()) throw new IOException("can not delete old cache file " + tmpFile);
    
    if (!tmpCacheFile.renameTo(tmpFile)) throw new IOException("can not rename new data file to cache file " + tmpFile);
  }
  
}
