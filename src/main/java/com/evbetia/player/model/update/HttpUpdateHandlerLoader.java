/*
 * Downloads an HTTP resource into a named cache entry and reports size and progress through the
 * given handler. The request sends If-Modified-Since from the stored timestamp and is retried on
 * 5xx or truncated responses; a 304 only moves the stored timestamp forward. Otherwise the body
 * streams into a ".part" file held under a write lock on that name. It is then checked for length
 * and, under a lock on the entry itself, signed, validated and renamed over the cache file. A
 * validator failure that asks for a retry reruns the whole download after a pause.
 */
package com.evbetia.player.model.update;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.update.validators.EmptyHttpResponseValidator;
import com.evbetia.player.model.update.validators.IHttpResponseValidator;
import com.evbetia.player.model.update.validators.InvalidResponseException;
import com.evbetia.player.util.TimeProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads resource from http connection
 */
public class HttpUpdateHandlerLoader extends Loggable {

    /**
     * Downloads data from the URL into the cache. Updates the load size and progress of the handler.
     * @param handler - UpdateHandlerBase instance to read data
     * @param url - HTTP Url to read from
     * @param cacheName - name of the cache entry to store the data
     * @param connHandler - custom connection handler for every connection
     * @param validator - http response validator
     * @throws IOException upon server I/O or HTTP errors.
     */
    public void loadData(UpdateHandlerBase<?> handler, String url, String cacheName,
                         IHttpConnHandler connHandler, IHttpResponseValidator validator) throws IOException, InterruptedException {
        // Allows three validation retries, so there are up to four full download attempts when the
        // validator keeps asking to retry.
        loadData(handler, url, cacheName, connHandler, validator, 3);
    }

    /**
     * Every exit passes through the inner finally. It marks the handler failed unless the download
     * finished or got a 304, removes the temp file, closes streams, disconnects and releases the
     * temp lock. Only after that does the outer catch decide whether to retry validation.
     */
    public void loadData(UpdateHandlerBase<?> handler, String url, String cacheName,
                         IHttpConnHandler connHandler, IHttpResponseValidator validator, int maxValidateRetryCount) throws IOException, InterruptedException {
        try {
            int contentLength = 0;

            if (handler.getLoadProgress() < 0) {
                handler.setLoadProgress(0);
            }
            // A null validator is replaced so the three validation hooks below can always be
            // called; the replacement is also passed on to any retry.
            if (validator == null) {
                validator = new EmptyHttpResponseValidator();
            }
            HttpURLConnection conn = null;
            InputStream in = null;
            OutputStream out = null;
            boolean isWriting = false;
            boolean isDone = false;
            final IAppContext context = AppContext.getInstance();
            final IContentCacheManager cacheManager = context.getCacheManager();
            final String tmpCacheName = cacheName + ".part";
            final String tmpSizeCacheName = cacheName + ".size";
            File cacheTmpFile = cacheManager.getCachedFile(tmpCacheName);
            File cacheFile = cacheManager.getCachedFile(cacheName);

            final long ifModifiedSince = handler.getNotModifiedSince();

            // Taken before the try, so the unlock in its finally always pairs with a lock that was
            // actually acquired.
            cacheManager.lockWrite(tmpCacheName);

            try {
                validator.validateBeforeConnect(cacheName, tmpSizeCacheName);

                long sinceDate = 0;
                // Without a cached file, sinceDate stays 0 and no If-Modified-Since header is
                // sent, which forces a full download.
                if (cacheFile.exists()) {
                    sinceDate = cacheManager.getModifiedTimestamp(cacheName);
                }
                Exception exception = null;
                // Starting at 500 makes the first pass of the loop connect instead of breaking.
                int code = HttpURLConnection.HTTP_INTERNAL_ERROR; // 500 by default
                URL loadingUrl = null;
                // Makes up to six connection attempts, and any code below 500 ends the loop.
                // Attempt 1 reconnects at once. From attempt 2 on, a 5xx or EOF first waits
                // min(i*1000, 3000) ms in 100 ms steps that check for cancellation: 2000 ms before
                // attempt 2 and 3000 ms before attempts 3 to 5.
                for (int i = 0; i <= 5; i++) {
                    if (i > 1 && code >= 500) {
                        int delay = Math.min(i * 1000, 3000);
                        for (int j = 0; j * 100 < delay; j++) {
                            if (handler.isTerminated()) {
                                throw new InterruptedException("download has been canceled");
                            }
                            Thread.sleep(100);
                        }
                    } else if (code < 500) {
                        break;
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                    loadingUrl = new URL(url);
                    conn = (HttpURLConnection) loadingUrl.openConnection();
                    conn.setConnectTimeout(context.getConnectionTimeout());
                    conn.setReadTimeout(context.getReadTimeout());
                    conn.setRequestMethod("GET");
                    conn.setDoOutput(false);
                    conn.setInstanceFollowRedirects(true);
                    conn.setRequestProperty("User-Agent", context.getUserAgentString());

                    if (sinceDate > 0) {
                        conn.setIfModifiedSince(sinceDate);
                    }

                    // The custom handler runs after the defaults, so it can override any of the
                    // request settings above.
                    if (connHandler != null) {
                        connHandler.initConnection(conn);
                    }

                    if (handler.isTerminated()) {
                        throw new InterruptedException("download has been canceled");
                    }
                    logDebug("opening connection to " + url);

                    // Reset on each attempt so an EOFException during connect leaves a 5xx-class
                    // code and triggers another try.
                    code = HttpURLConnection.HTTP_INTERNAL_ERROR;
                    try {
                        conn.connect();
                        try {
                            code = conn.getResponseCode();
                        } catch (Exception e) {
                            // second attempt to read the response code
                            code = conn.getResponseCode();
                        }
                        // A completed attempt clears an EOF kept from an earlier one; other
                        // IOExceptions are not caught here and end the download.
                        exception = null;
                    } catch (EOFException e) {
                        // keep the error and retry the connection
                        exception = e;
                    }
                }
                // Reached with a code of 400 or more either for a client error or when every
                // attempt got a 5xx; the error body is read best effort into the exception.
                if (exception == null && code >= 400) {
                    StringBuilder message = new StringBuilder("error ").append(code);
                    StringBuilder errorData = new StringBuilder();
                    try {
                        try {
                            in = conn.getErrorStream();
                        } catch (Exception e) {
                            in = conn.getInputStream();
                        }
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                            errorData.append(line);
                        }
                    } catch (Exception e) {
                        // error body is optional
                    }
                    exception = new HttpResultException(code, message.toString(), errorData.toString());
                }
                // Errors leave as IOException: one that already is one is rethrown unchanged, and
                // anything else is wrapped with its message or HTTP status.
                if (exception != null) {
                    if (exception instanceof IOException) {
                        throw (IOException) exception;
                    } else if (exception instanceof HttpResultException) {
                        throw new IOException("HTTP error: " + ((HttpResultException) exception).getHttpStatus(), exception);
                    } else {
                        throw new IOException(exception.getMessage(), exception);
                    }
                }

                // The server clock is set once from the response Date header, and only from hosts
                // ending in one of the two listed suffixes.
                if (!TimeProvider.DEFAULT_TIME_PROVIDER.hasServerTime()) {
                    if (loadingUrl.getHost().endsWith("onsignage.com") || loadingUrl.getHost().endsWith("evbetia.com")) {
                        TimeProvider.DEFAULT_TIME_PROVIDER.setServerTime(conn.getDate());
                    }
                }

                if (connHandler != null) {
                    connHandler.onResponse(conn);
                }

                // On 304 the cached file stays in place, its length is reported as both size and
                // progress, and isDone is set so the finally does not flag a failure.
                if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    logDebug( "HTTP_NOT_MODIFIED, skip " + url);
                    // The stored timestamp only moves forward: with 1000 stored, a handler date of
                    // 2000 stores 2000, while a handler date of 500 leaves it unchanged.
                    if (ifModifiedSince > sinceDate) {
                        cacheManager.setModifiedTimestamp(cacheName, ifModifiedSince);
                    }
                    contentLength = (int) cacheFile.length();
                    handler.setLoadSize(contentLength);
                    handler.setLoadProgress(contentLength);
                    handler.dispatchProgress(contentLength);
                    isDone = true;
                    return;
                }
                // Is -1 when the server sends no length, and the length check after reading is
                // then skipped.
                contentLength = conn.getContentLength();
                handler.setLoadSize(contentLength);
                in = new BufferedInputStream(conn.getInputStream(), 16384);
                logDebug( "reading data from " + url);
                if (!cacheTmpFile.getParentFile().exists()) {
                    cacheTmpFile.getParentFile().mkdirs();
                }
                // Runs before the temp file is opened for writing.
                validator.validateAfterConnect(conn, cacheName, tmpSizeCacheName);

                out = new BufferedOutputStream(new FileOutputStream(cacheTmpFile), 16384);
                isWriting = true;
                long total = 0;
                byte[] data = new byte[8192];
                int rd;
                long lastElapsed = TimeProvider.elapsedRealtime();
                long lastElapsedThrottle = TimeProvider.elapsedRealtime();
                boolean firstChunk = isLogDebug();
                while ( (rd = in.read(data)) > 0) {
                    if (firstChunk) {
                        firstChunk = false;
                        StringBuilder sb = new StringBuilder(" done first chunk ").append(rd).append(" bytes: ");
                        // Shows at most 64 bytes: printable ASCII as is, others as 'x' plus hex. A
                        // newline (10) becomes "xa", and negative bytes are sign-extended, so 0x80
                        // becomes "xffffff80".
                        for (int i = 0; i < rd && i < 64; i++) {
                            if (data[i] >= ' ' && data[i] < 127) {
                                sb.append((char) data[i]);
                            } else {
                                sb.append('x').append(Integer.toHexString(data[i]));
                            }
                        }
                        sb.append("... ").append(url);
                        logDebug(sb.toString());
                    }
                    // Cancellation is checked on each chunk. Out is closed and nulled here so the
                    // finally does not close it again, and the finally deletes the partial file.
                    if (handler.isTerminated()) {
                        logDebug( "handler is terminated, interrupting download");
                        out.close();
                        out = null;
                        throw new InterruptedException("download has been canceled");
                    }
                    out.write(data, 0, rd);
                    total += rd;
                    // With contentLength -1 and a first chunk of 8192 bytes, the handler's size
                    // becomes -1 to mark it unknown; the local contentLength is unchanged.
                    if (contentLength < total) {
                        // download content length not set, or badly invalid
                        handler.setLoadSize(-1);
                    }
                    handler.setLoadProgress((int) total);
                    // Until the handler is complete, a 10 ms sleep at most once per second yields
                    // the thread. Progress is dispatched at most once per second, and only when
                    // the update interval is not positive.
                    if (!handler.isLoadComplete()) {
                        if (TimeProvider.elapsedRealtime() - lastElapsedThrottle > 1000) {
                            lastElapsedThrottle = TimeProvider.elapsedRealtime();
                            Thread.sleep(10);
                        }
                        if (handler.getUpdateInterval() <= 0 && TimeProvider.elapsedRealtime() - lastElapsed > 1000) {
                            lastElapsed = TimeProvider.elapsedRealtime();
                            handler.dispatchProgress(total);
                        }
                    }
                }
                out.flush();
                if (out != null) {
                    out.close();
                }
                out = null;
                logDebug( "done reading " + total + " bytes from " + url);
                // fresh file object to read the actual length
                cacheTmpFile = new File(cacheTmpFile.getAbsolutePath());
                // check downloaded file
                if (cacheTmpFile.length() < total && total > 0) {
                    // A file shorter than the byte count read means not all writes reached disk.
                    throw new IOException("error writing to disk");
                }
                // Files of 0 or 1 byte are rejected as empty, even when that matches the content
                // length.
                if (cacheTmpFile.length() < 2) {
                    throw new IOException("empty content received");
                }
                // Only checked when the server sent a length: expecting 1000 but reading 900
                // fails, as does reading 600 when 500 was expected.
                if ( (contentLength != -1) && (total != contentLength) ) {
                    throw new IOException("total read bytes is not equal to expected content size: " + total + " != " + contentLength);
                }

                try {
                    // The entry's own lock is held from signing through the timestamp update and
                    // is released even when validation or the rename throws.
                    cacheManager.lockWrite(cacheName);
                    // The signature is made from the temp file before the rename, so it describes
                    // the bytes about to be committed.
                    cacheManager.createSignatureFile(cacheName, cacheTmpFile);

                    // A failure here leaves the old cache file in place, and the temp file is
                    // deleted by the outer finally.
                    validator.validateBeforeCommit(cacheTmpFile);

                    renameFile(cacheTmpFile, cacheFile);

                    // Stores the later of the Last-Modified header (0 when absent) and the
                    // handler's not-modified date.
                    long modifiedSince = conn.getLastModified();
                    if (ifModifiedSince > modifiedSince) {
                        modifiedSince = ifModifiedSince;
                    }
                    cacheManager.setModifiedTimestamp(cacheName, modifiedSince);
                } finally {
                    cacheManager.unlockWrite(cacheName);
                }

                logDebug( "renamed tmp to cache file " + cacheFile + " for " + url);
                handler.dispatchProgress(total);
                isDone = true;
            } finally {
                // After a successful rename the temp path no longer exists, so the delete only
                // removes leftovers from failed or cancelled downloads.
                handler.setDownloadFailed(!isDone);
                if (cacheTmpFile != null) {
                    cacheTmpFile.delete();
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ex) {
                        logError("error closing in");
                    }
                }
                if (isWriting && out != null) {
                    try {
                        out.close();
                    } catch (Exception ex) {
                        logError("error closing out");
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }

                cacheManager.unlockWrite(tmpCacheName);
            }
        } catch (InvalidResponseException e) {
            // Retries only when the exception asks for it and retries remain. Progress is reset to
            // 0 and dispatched, then after 3 s the load recurses with one retry fewer (3, 2, 1,
            // 0), after which the exception is rethrown.
            if (e.shouldRetry() && maxValidateRetryCount > 0) {
                logWarning("Response validateion has failed, retrying", e);
                handler.setLoadProgress(0);
                handler.dispatchProgress(0);
                Thread.sleep(3000);
                loadData(handler, url, cacheName, connHandler, validator, maxValidateRetryCount - 1);
            } else {
                throw e;
            }
        }
    }

    /**
     * The old file is deleted before the rename, so between the two steps the cache file is
     * absent; the caller holds the entry's write lock around this.
     */
    private void renameFile(File cacheTmpFile, File cacheFile) throws IOException{
        if (cacheFile.exists() && !cacheFile.delete()) {
            throw new IOException("can not delete old cache file " + cacheFile);
        }
        if (!cacheTmpFile.renameTo(cacheFile)) {
            throw new IOException("can not rename new data file to cache file " + cacheFile);
        }
    }
}
