/*
 * Uploads reporting data to a collector server with HTTP PUT requests, whose URLs createConnection
 * builds from the server base, an endpoint path, query parameters and the reporter id.
 * uploadReportData streams report files through the payload handler's encoding stream into an
 * in-memory buffer. It sends that buffer whenever the next file would push it past the size limit,
 * and deletes files only after the chunk holding them got HTTP 200. uploadMonitorInfoData gzips
 * one monitor entry into a single request, and updateMonitorStatus sends a status query whose 409
 * answer it turns into a request for monitor info.
 */
package com.evbetia.collector.client;

import com.google.common.collect.Iterators;
import com.google.common.io.Files;
import com.evbetia.collector.data.IMonitorPlayerUpdate;
import com.evbetia.collector.data.IReportHeader;
import com.evbetia.collector.data.impl.ReportEntryFactory;
import com.evbetia.collector.transfer.ReportPayloadHandler;
import com.evbetia.collector.transfer.ReporterUrlQuery;
import com.evbetia.collector.transfer.impl.ReportGzipPayloadHandler;
import com.evbetia.util.FSUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

public class ReportCollectorClient {
	/**
	 * Thirty days in milliseconds: 1000*60*60*24*30 = 2,592,000,000, which fits only because the
	 * first factor is a long.
	 */
	public static final long MAX_FILE_AGE = 1000L*60L*60L*24L*30L;
	
	public static final String MONITOR_UPDATE_STATUS_URI = "monitor/submit/status";
	public static final String MONITOR_SUBMIT_INFO_URI = "monitor/submit/info";
	public static final String REPORT_SUBMIT_MEDIA_URI = "report/submit/media";

	public static String[] MEDIA_REPORT_EXT = new String[] {"mpr"};
	/**
	 * Target request size, 128*1024 = 131072 bytes, read through getRequestSizeLimit so a subclass
	 * can replace it.
	 */
	public static int UPLOAD_SIZE_LIMIT = 128 * 1024;

	public static interface ITimeProvider {
		public long getCurrentTime();
	}

	/**
	 * Returns the real system clock; the package-private constructor uses it when no provider is
	 * passed.
	 */
	public static class TestTimeProvider implements ITimeProvider {
		@Override
		public long getCurrentTime() {
			return System.currentTimeMillis();
		}
	}
	
	/**
	 * Held in the protected connectionFactory field, so a subclass can supply other connections
	 * for a URL.
	 */
	protected static class ConnectionFactory {
		public HttpURLConnection openConnection(String url) throws IOException {
			return (HttpURLConnection)new URL(url).openConnection();
		}
	}
	
	/**
	 * Carries the status code and message of a non-200 answer; invokeUrl lets it through
	 * unchanged, while sendReportData wraps it in a plain IOException.
	 */
	public static class ServerStatusException extends IOException {
		private static final long serialVersionUID = 1L;
		int responseCode = -1;
		String responseMessage;

		public ServerStatusException(String errorMessage, String responseMessage, int statusCode) {
			super(errorMessage);
			this.responseCode = statusCode;
			this.responseMessage = responseMessage;
		}

		public int getResponseCode() {
			return responseCode;
		}

		public String getResponseMessage() {
			return responseMessage;
		}
	}

	protected ConnectionFactory connectionFactory = new ConnectionFactory();

	ReportPayloadHandler compressedPayloadHandler = new ReportGzipPayloadHandler();
	Logger logger = Logger.getLogger(getClass().getName());
	String reporterId;
	ITimeProvider timeProvider;
	/**
	 * Timeouts in milliseconds, applied in createConnection, so the setters only affect
	 * connections opened afterwards.
	 */
	private int connectionTimeout = 20 * 1000;
	private int readTimeout = 20 * 1000;

	ReportCollectorClient(String reporterId) {
		this.reporterId = reporterId;
		this.timeProvider = new ReportCollectorClient.TestTimeProvider();
	}
	
	public ReportCollectorClient(String reporterId, ITimeProvider timeProvider) {
		this.reporterId = reporterId;
		this.timeProvider = timeProvider;
	}

	public void uploadMediaReportData(String reportServerUrl, Iterator<File> reportFiles) throws IOException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		uploadReportData(reportServerUrl, REPORT_SUBMIT_MEDIA_URI, reportFiles, compressedPayloadHandler);
	}

	public void uploadMonitorInfoData(String reportServerUrl, IMonitorPlayerUpdate infoData) throws IOException {
		int requestSizeLimit = getRequestSizeLimit();
		// The entry is sent as one request whatever its length, without the chunking done in
		// uploadReportData.
		ByteArrayOutputStream sendData = createOutputBuffer(requestSizeLimit);
		OutputStream dataOutStream = new GZIPOutputStream(sendData);
		try {
			PrintWriter writer = new PrintWriter(dataOutStream);
			infoData.writeReportEntry(writer);
			// Closing the writer also closes the gzip stream, which writes the gzip trailer into
			// sendData before it is sent; the finally block covers the path where writing failed.
			writer.close();
		} finally {
			dataOutStream.close();
			sendData.close();
		}

		sendReportData(reportServerUrl, MONITOR_SUBMIT_INFO_URI, sendData, compressedPayloadHandler);
	}

	public String updateMonitorStatus(String reportServerUrl, String playerStatus) throws IOException {
		String invokeUrl = "status=" + playerStatus;
		try {
			invokeUrl(reportServerUrl, MONITOR_UPDATE_STATUS_URI, invokeUrl);
		} catch (ServerStatusException ex) {
			if (ex.getResponseCode() == 409)
				return "monitor.info.request";
		}

		return null;
	}

	protected void uploadReportData(String reportServerUrl, String reportUri, Iterator<File> reportFiles, ReportPayloadHandler payloadHandler) throws IOException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		if (isLogDebug()) logDebug("uploading report data to " + reportServerUrl);

		int requestSizeLimit = getRequestSizeLimit();
		ByteArrayOutputStream sendData = createOutputBuffer(requestSizeLimit);
		List<File> collectedFiles = new ArrayList<File>();
		// The handler names an OutputStream class that needs a constructor taking the target
		// stream; reflection failures escape as the exceptions in the throws clause.
		Class<? extends OutputStream> streamClass = payloadHandler.getOutputStream();
		OutputStream dataOutStream = streamClass.getConstructor(OutputStream.class).newInstance(sendData);
		try {
		writeReportHeader(dataOutStream);
		// Counting starts from the bytes the header already put in the buffer.
		long totalSize = sendData.size();

		boolean hasFiles = false;
		while(reportFiles.hasNext()) {
			File reportFile = reportFiles.next();

			if (isLogDebug()) logDebug("processing report file " + reportFile);

			long delta = timeProvider.getCurrentTime() - reportFile.lastModified();
			// Only ages strictly between 30 and 720 days cause deletion; a lastModified of 0,
			// which File returns for a missing file, gives a delta far above 720 days, and a
			// future date gives a negative one, so both are processed normally.
			if (delta > MAX_FILE_AGE && delta < MAX_FILE_AGE*24) { // 30-720 days
				if (isLogDebug()) logDebug("report file is older than 30 days, deleting: "+reportFile);
				FSUtil.deleteFiles(reportFile);
				continue;
			}

			if (reportFile.length() > requestSizeLimit) {
				if (isLogDebug()) logDebug("report file size exceeds chunk limit, splitting");

				try {
					// The pieces from splitFile queue up behind the remaining files and are
					// handled later in this loop; the large file itself never enters
					// collectedFiles.
					reportFiles = Iterators.concat(reportFiles, splitFile(reportFile, requestSizeLimit));
					continue;
				} catch (Exception ex) {
					// If splitting throws, the file is deleted and none of its data is uploaded.
					logError("file is too large and split has failed, trying to delete; " + reportFile.getAbsolutePath());
					FSUtil.deleteFiles(reportFile);
					continue;
				}
			}

			long estimatedFileSize;
			// With gzip the compressed size is estimated, so more files fit in a chunk; otherwise
			// the raw length counts.
			if (dataOutStream instanceof GZIPOutputStream) {
				estimatedFileSize = FSUtil.estimateZippedFileSize(reportFile);
			} else {
				estimatedFileSize = reportFile.length();
			}
			// if current file exceeds buffer upload size
			if (totalSize + estimatedFileSize > requestSizeLimit && totalSize > 0L) {
				if (isLogDebug()) logDebug("uploading buffered chunk");
				// Closing finishes the encoding stream, so the buffer holds a complete payload; a
				// new stream is made below for the next chunk.
				dataOutStream.close();
				sendReportData(reportServerUrl, reportUri, sendData, payloadHandler);
				totalSize = 0;
				// upload succesfull, delete all uploaded files
				if (isLogDebug()) logDebug("upload successfull, deleting uploaded files: " + collectedFiles);
				// sendReportData throws on anything but HTTP 200, so this deletion runs only after
				// the server accepted the chunk.
				FSUtil.deleteFiles(collectedFiles);
				collectedFiles.clear();
				// The buffer restarts at size zero, then a fresh stream and header go into it.
				sendData.reset();
				dataOutStream = streamClass.getConstructor(OutputStream.class).newInstance(sendData);
				writeReportHeader(dataOutStream);
			}
			hasFiles = true;

			if (isLogDebug()) logDebug("buffering file " + reportFile);
			copy(reportFile, dataOutStream);
			totalSize += estimatedFileSize;
			collectedFiles.add(reportFile);
		}

		// if files are left in the buffer, upload them
		if (sendData.size() > 0 && hasFiles) {
			if (isLogDebug()) logDebug("uploading buffered chunk");
			dataOutStream.close();
			sendReportData(reportServerUrl, reportUri, sendData, payloadHandler);
			// upload succesfull, delete all uploaded files
			if (isLogDebug()) logDebug("upload successfull, deleting uploaded files: " + collectedFiles);
			FSUtil.deleteFiles(collectedFiles);
		}

		if (isLogDebug()) {
			if (!hasFiles)
				logDebug("no files to upload");
			else
				logDebug("finished uploading");
		}
		} finally {
			try {
				// Closes the current stream on every exit path, even after a normal close; errors
				// here are ignored.
				dataOutStream.close();
			} catch (Exception ignore) {
			}
		}
	}

	protected void writeReportHeader(OutputStream out) throws IOException {
		// The header gets the current time and the reporter id; the writer is flushed but not
		// closed, so the underlying stream stays open for the file data that follows.
		IReportHeader header = ReportEntryFactory.getDefault().createHeaderEntry(timeProvider.getCurrentTime(), reporterId);
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(out,"UTF-8"));
		header.writeReportEntry(pw);
		pw.flush();
	}

	protected void sendReportData(String reportServerUrl, String reportUri, ByteArrayOutputStream data, ReportPayloadHandler payloadHandler) throws IOException {
		// The handler's type name becomes the fmt query parameter.
		String type = payloadHandler.getType().name();
		HttpURLConnection connection = createConnection(reportServerUrl, reportUri, "fmt=" + type);
		OutputStream connOutputStream = null;
		boolean inputStreamOpen = false;
		BufferedReader connReader = null;
		try {
			// Content-Length is the exact buffered size, matching what data.writeTo sends below.
			connection.setRequestProperty("Content-Length", Long.toString(data.size()));
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			if (isLogDebug()) logDebug("sending " + data.size() + " bytes  as " + payloadHandler.getContentType() + " (" + payloadHandler.getContentEncoding() + ")");
			if (isLogDebug()) logDebug("connecting to " + reportServerUrl+"/"+reportUri);
			connection.connect();
			connOutputStream = connection.getOutputStream();
			if (isLogDebug()) logDebug("connected");
			data.writeTo(connOutputStream);
			// getResponseCode waits for the answer after the body is written; only 200 counts as
			// success.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				if (isLogDebug()) logDebug("response 200 ok, sent sucessfully");
				return;
			}
			String responseMessage = connection.getResponseMessage();
			String errorMsg = "error response: " + connection.getResponseCode() + " " + (responseMessage != null ? responseMessage : "");
			if (isLogDebug()) logDebug(errorMsg);
			throw new ServerStatusException(errorMsg, responseMessage, connection.getResponseCode());
		} catch (Throwable ex) {
			// Every failure, including the ServerStatusException thrown just above, reaches the
			// caller as a plain IOException naming the URL, with the original as its cause.
			throw new IOException("error sending to " + connection.getURL(), ex);
		} finally {
			if (connOutputStream != null) {
				try {
					connOutputStream.close();
				} catch (Exception ignore) {
				}
			}
			if (inputStreamOpen) {
				try {
					connReader.close();
				} catch (Exception ignore) {
				}
			}
			connection.disconnect();
		}
	}


	protected void invokeUrl(String reportServerUrl, String reportUri, String queryParameters) throws IOException {
		HttpURLConnection connection = createConnection(reportServerUrl, reportUri, queryParameters);
		boolean inputStreamOpen = false;
		InputStream connInputStream = null;
		try {
			if (isLogDebug()) logDebug("invoking update " + queryParameters);
			if (isLogDebug()) logDebug("connecting to " + reportServerUrl+"/"+reportUri);
			// No body is written; connect and getResponseCode send the PUT carrying only the query
			// string.
			connection.setDoInput(true);
			connection.connect();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				if (isLogDebug()) logDebug("response 200 ok, sent sucessfully");
				return;
			}

			String responseMessage = connection.getResponseMessage();
			String errorMsg = "error response: " + connection.getResponseCode() + " " + (responseMessage != null ? responseMessage : "");
			if (isLogDebug()) logDebug(errorMsg);

			throw new ServerStatusException(errorMsg, responseMessage, connection.getResponseCode());
		} catch(ServerStatusException ex) {
			throw ex;
		} catch (Throwable ex) {
			throw new IOException("error sending to " + connection.getURL(), ex);
		} finally {
			if (inputStreamOpen) {
				try {
					connInputStream.close();
				} catch (Exception ignore) {
				}
			}
			connection.disconnect();
		}
	}

	protected HttpURLConnection createConnection(String reportServerUrl, String reportUri, String queryParams) throws IOException {
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(reportServerUrl);
		// A slash is added only when missing, so base "srv" and "srv/" both give
		// "srv/report/submit/media?fmt=...&", followed by the reporter id query from
		// ReporterUrlQuery.
		if (!reportServerUrl.endsWith("/")) {
			urlBuilder.append('/');
		}
		urlBuilder.append(reportUri);
		urlBuilder.append("?");
		urlBuilder.append(queryParams);
		urlBuilder.append("&");
		ReporterUrlQuery.toQueryString(reporterId, urlBuilder);

		HttpURLConnection connection = connectionFactory.openConnection(urlBuilder.toString());

		try {
			connection.setConnectTimeout(connectionTimeout);
			connection.setReadTimeout(readTimeout);
			// Let the system know that we want to do output
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			// setRequestMethod can throw ProtocolException, an IOException, which the catch
			// handles by disconnecting and wrapping it.
			connection.setRequestMethod("PUT");

			return connection;
		} catch (IOException ex) {
			try {
				connection.disconnect();
			} catch (Exception ignore) {
			}
			throw new IOException("error creating connection " + reportServerUrl, ex);
		}
	}

	public String getReporterId() {
		return reporterId;
	}

	public void setReporterId(String reporterId) {
		this.reporterId = reporterId;
	}

	protected int getRequestSizeLimit() {
		return UPLOAD_SIZE_LIMIT;
	}

	protected void copy(File input, OutputStream output) throws IOException {
		// Guava's Files.copy writes the raw bytes and leaves the output open, so more files and
		// the later close can follow.
		Files.copy(input, output);
	}

	protected Iterator<File> splitFile(File file, int maxSize) throws IOException {
		return FSUtil.splitTextFile(file, maxSize, true);
	}

	protected ByteArrayOutputStream createOutputBuffer(int sizeLimit) {
		// The size limit is only the initial capacity; ByteArrayOutputStream grows past it when
		// needed.
		return new ByteArrayOutputStream(sizeLimit);
	}

	protected boolean isLogDebug() {
		// Debug output is logged at FINE, and callers check this first to avoid building message
		// strings.
		return logger.isLoggable(Level.FINE);
	}

	protected void logDebug(String message) {
		logger.fine(message);
	}
	
	protected void logError(String message) {
	    logger.warning(message);
	}
	
	protected void logError(String message, Exception ex) {
	    logger.log(Level.WARNING, message, ex);
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

}
