package com.evbetia.stubs.collector;

import com.evbetia.collector.data.IMediaReportEntry;
import com.evbetia.collector.data.IReportEntry;
import com.evbetia.collector.data.impl.MediaReportEntryParser;
import com.evbetia.collector.data.impl.ReportEntryReader;
import com.evbetia.collector.transfer.ReporterUrlQuery;
import com.evbetia.util.UrlUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Stands in for the report/monitor collector server that the player uploads to through
 * ReportCollectorClient (env "signage.backend.report" / "signage.backend.monitor"). Listens on
 * 127.0.0.1 and takes the client's PUTs, all carrying "reporterId=<id>" in the query:
 * <ul>
 * <li>report/submit/media?fmt=GZIP: gzipped report rows (header 'h' row first) -> kept as MEDIA rows, 200</li>
 * <li>monitor/submit/info?fmt=GZIP: one gzipped monitor row ('i' info or 'u' update) -> kept as MONITOR rows, 200</li>
 * <li>monitor/submit/status?status=<state>: the state is kept as a STATUS row, 200; 409 (asks the player
 * for full info) while no 'i' row of that reporter has arrived</li>
 * </ul>
 * Rows are appended to &lt;dataDir&gt;/&lt;url-encoded reporter id&gt;/{media,monitor,status}.rows, so they
 * outlive this process. Standalone: {@code ReportCollectorStandIn <port> <dataDir>}.
 */
public class ReportCollectorStandIn {

	public static final String MEDIA = "media";
	public static final String MONITOR = "monitor";
	public static final String STATUS = "status";

	static Logger logger = Logger.getLogger(ReportCollectorStandIn.class.getName());

	final File dataDir;
	final HttpServer server;

	public ReportCollectorStandIn(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/**
	 * The rows kept for the reporter, of kind MEDIA, MONITOR or STATUS, oldest first.
	 */
	public synchronized List<String> getRows(String reporterId, String kind) throws IOException {
		File file = rowsFile(reporterId, kind);
		return file.exists() ? FileUtils.readLines(file, StandardCharsets.UTF_8) : new ArrayList<String>();
	}

	/**
	 * The clicks of the MEDIA rows of all reporters that carry the aggregate name (flags
	 * "aggregateClicksName=&lt;name&gt;", as the player reports clicks on a widget that aggregates them).
	 */
	public synchronized long getAggregatedClicks(String name) throws IOException {
		long clicks = 0;
		File[] reporters = dataDir.listFiles();
		for (File reporter : reporters != null ? reporters : new File[0]) {
			File rows = new File(reporter, MEDIA + ".rows");
			if (rows.isFile()) {
				try (ReportEntryReader reader = new ReportEntryReader(rows, new MediaReportEntryParser(), false)) {
					for (IReportEntry entry = reader.readEntry(); entry != null; entry = reader.readEntry()) {
						if (entry instanceof IMediaReportEntry
								&& ("aggregateClicksName=" + name).equals(((IMediaReportEntry) entry).getKey().getFlags())) {
							clicks += ((IMediaReportEntry) entry).getClickCount();
						}
					}
				}
			}
		}
		return clicks;
	}

	void handle(HttpExchange exchange) throws IOException {
		int status;
		try {
			String path = exchange.getRequestURI().getPath();
			String query = exchange.getRequestURI().getRawQuery();
			Map<String, String> params = query == null ? Map.of() : UrlUtil.parseQuery("http://127.0.0.1/?" + query);
			String reporterId = params.get(ReporterUrlQuery.REPORTER_ID_PARAM);
			if (!"PUT".equals(exchange.getRequestMethod())) {
				status = 405;
			} else if (reporterId == null || reporterId.isEmpty()) {
				status = 400;
			} else if (path.endsWith("/report/submit/media")) {
				status = keep(reporterId, MEDIA, gunzipRows(exchange.getRequestBody()));
			} else if (path.endsWith("/monitor/submit/info")) {
				status = keep(reporterId, MONITOR, gunzipRows(exchange.getRequestBody()));
			} else if (path.endsWith("/monitor/submit/status")) {
				status = hasInfo(reporterId) ? keep(reporterId, STATUS, List.of(String.valueOf(params.get("status")))) : 409;
			} else {
				status = 404;
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "bad request " + exchange.getRequestURI(), ex);
			status = 400;
		}
		logger.info(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}

	static List<String> gunzipRows(InputStream body) throws IOException {
		List<String> rows = new ArrayList<>();
		for (String row : IOUtils.toString(new GZIPInputStream(body), StandardCharsets.UTF_8).split("\n")) {
			if (!row.isEmpty()) {
				rows.add(row);
			}
		}
		return rows;
	}

	synchronized boolean hasInfo(String reporterId) throws IOException {
		for (String row : getRows(reporterId, MONITOR)) {
			if (row.startsWith("i;")) {
				return true;
			}
		}
		return false;
	}

	synchronized int keep(String reporterId, String kind, List<String> rows) throws IOException {
		File file = rowsFile(reporterId, kind);
		file.getParentFile().mkdirs();
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
			for (String row : rows) {
				out.write(row);
				out.write('\n');
			}
		}
		return 200;
	}

	File rowsFile(String reporterId, String kind) throws UnsupportedEncodingException {
		return new File(new File(dataDir, URLEncoder.encode(reporterId, "UTF-8")), kind + ".rows");
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: ReportCollectorStandIn <port> <dataDir>");
			System.exit(2);
		}
		ReportCollectorStandIn standIn = new ReportCollectorStandIn(Integer.parseInt(args[0]), new File(args[1]));
		standIn.start();
		System.out.println("report collector stand-in on http://127.0.0.1:" + standIn.getPort() + "/, data in " + args[1]);
	}
}
