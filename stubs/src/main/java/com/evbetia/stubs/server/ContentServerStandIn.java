package com.evbetia.stubs.server;

import com.evbetia.stubs.feeds.QueueStandIn;
import com.evbetia.stubs.collector.ReportCollectorStandIn;
import com.evbetia.util.UrlUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Stands in for the content server (env "signage.backend.app", "static.media.server", paths
 * "PlayerBackend/...") that the player's loaders (HttpUpdateHandlerLoader) download from over plain
 * HTTP. Everything is a file of &lt;dataDir&gt;:
 * <ul>
 * <li>PlayerBackend/screen/playlistItems/&lt;key&gt; -> screens/&lt;key&gt;.json (the playlist JSON); a request
 * with Prop-Name/Prop-Key headers gets Prop-Etag/Prop-Last-Updated of that property file, or Prop-Error</li>
 * <li>PlayerBackend/creative/get/&lt;key&gt; -> creatives/&lt;key&gt; (media and fonts; Content-Length is the
 * file size, which the playlist's dataSize must equal)</li>
 * <li>PlayerBackend/creative/getcontent/&lt;key&gt; -> contents/&lt;key&gt;.json ({"playerContent":{..}}); a
 * "content" written there as a JSON object is sent as the JSON string that the server sends</li>
 * <li>PlayerBackend/playerConf/get/&lt;key&gt; -> playerconfs/&lt;key&gt;.json ({"result":"OK","playerConf":{..}})</li>
 * <li>PlayerBackend/services/propstore/get?screenKey=&amp;name=&amp;key= -> propstore/&lt;name&gt;/&lt;key&gt;.json
 * ({"status":"ok","name","key","dataHash","modified","data"}), its dataHash as ETag</li>
 * <li>feeds/&lt;path&gt; -> feeds/&lt;path&gt; (RSS/Atom feeds and their images, weather icons); the queue
 * server's momento/queueStatus/queuekey/&lt;key&gt; -> QueueStandIn</li>
 * <li>api/aggregatedClicks?screenKey=&amp;aggregateNames=.. (the analytics server) -> {"&lt;name&gt;":&lt;clicks&gt;,..},
 * the clicks the report collector stand-in has received for each name</li>
 * <li>HEAD / -> 200 with Date (the player's server time); any other path -> static/&lt;path&gt; (stock fonts
 * "fonts/..", "pages/m3u8/", "upgrade/.."), a folder's index.html for a folder</li>
 * </ul>
 * Files answer with Content-Type by extension, Content-Length, Last-Modified (the file's time) and
 * 304 to If-Modified-Since / If-None-Match; a missing file is 404.
 */
public class ContentServerStandIn {

	public static final String SCREEN_PATH = "/PlayerBackend/screen/playlistItems/";
	public static final String CREATIVE_PATH = "/PlayerBackend/creative/get/";
	public static final String CONTENT_PATH = "/PlayerBackend/creative/getcontent/";
	public static final String PLAYER_CONF_PATH = "/PlayerBackend/playerConf/get/";
	public static final String PROPSTORE_PATH = "/PlayerBackend/services/propstore/get";
	public static final String AGGREGATED_CLICKS_PATH = "/api/aggregatedClicks";
	public static final String FEEDS_PATH = "/feeds/";

	static Logger logger = Logger.getLogger(ContentServerStandIn.class.getName());

	static final Map<String, String> CONTENT_TYPES = Map.ofEntries(
			Map.entry("json", "application/json; charset=utf-8"), Map.entry("png", "image/png"),
			Map.entry("jpg", "image/jpeg"), Map.entry("jpeg", "image/jpeg"), Map.entry("gif", "image/gif"),
			Map.entry("bmp", "image/bmp"), Map.entry("tiff", "image/tiff"), Map.entry("mp4", "video/mp4"),
			Map.entry("3gp", "video/3gpp"), Map.entry("webm", "video/webm"), Map.entry("flv", "video/x-flv"),
			Map.entry("ttf", "font/ttf"), Map.entry("otf", "font/otf"), Map.entry("html", "text/html; charset=utf-8"),
			Map.entry("xml", "application/xml"), Map.entry("rss", "application/rss+xml"),
			Map.entry("m3u8", "application/vnd.apple.mpegurl"), Map.entry("txt", "text/plain; charset=utf-8"),
			Map.entry("apk", "application/vnd.android.package-archive"));

	interface Route {
		/** Answers the exchange; returns the status sent. */
		int serve(HttpExchange exchange) throws IOException;
	}

	final File dataDir;
	/** ms each creative download waits before its answer, see setCreativeDelay */
	volatile long creativeDelay;
	/** files changed through publish, by their path in the data folder */
	final Map<String, File> published = new ConcurrentHashMap<>();
	/** where the click counts come from, see setCollector */
	ReportCollectorStandIn collector;
	final HttpServer server;
	final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "content-stand-in");
		thread.setDaemon(true);
		return thread;
	});

	public ContentServerStandIn(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(executor);
		route("/", this::staticFile);
		route(SCREEN_PATH, this::screen);
		route(CREATIVE_PATH, exchange -> {
			sleep(creativeDelay);
			return file(exchange, keyFile(exchange, CREATIVE_PATH, "creatives", ""), null);
		});
		route(CONTENT_PATH, this::content);
		route(PLAYER_CONF_PATH, exchange -> file(exchange, keyFile(exchange, PLAYER_CONF_PATH, "playerconfs", ".json"), null));
		route(PROPSTORE_PATH, this::property);
		route(AGGREGATED_CLICKS_PATH, this::aggregatedClicks);
		route(FEEDS_PATH, exchange -> file(exchange, exchange.getRequestURI().getPath().contains("..") ? null
				: new File(dataDir, exchange.getRequestURI().getPath()), null));
		route(QueueStandIn.QUEUE_PATH, exchange -> QueueStandIn.serve(exchange, dataDir));
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	void route(String path, Route route) {
		server.createContext(path, exchange -> {
			int status;
			try {
				status = route.serve(exchange);
			} catch (Exception ex) {
				logger.log(Level.WARNING, "bad request " + exchange.getRequestURI(), ex);
				status = 400;
				try {
					exchange.sendResponseHeaders(status, -1);
				} catch (IOException sent) {
					// the headers had gone out already
				}
			}
			logger.info(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
			exchange.close();
		});
	}

	int screen(HttpExchange exchange) throws IOException {
		Headers request = exchange.getRequestHeaders();
		String propName = request.getFirst("Prop-Name");
		String propKey = request.getFirst("Prop-Key");
		if (propName != null && propKey != null) {
			File propFile = propertyFile(propName, propKey);
			if (propFile == null || !propFile.isFile()) {
				exchange.getResponseHeaders().set("Prop-Error", "no property " + propName + "[" + propKey + "]");
			} else {
				exchange.getResponseHeaders().set("Prop-Etag", dataHash(propFile));
				exchange.getResponseHeaders().set("Prop-Last-Updated", String.valueOf(propFile.lastModified()));
			}
		}
		return file(exchange, keyFile(exchange, SCREEN_PATH, "screens", ".json"), null);
	}

	int content(HttpExchange exchange) throws IOException {
		File file = keyFile(exchange, CONTENT_PATH, "contents", ".json");
		if (file == null || !file.isFile()) {
			return send(exchange, 404);
		}
		JsonObject json = JsonParser.parseString(FileUtils.readFileToString(file, StandardCharsets.UTF_8)).getAsJsonObject();
		JsonObject playerContent = json.getAsJsonObject("playerContent");
		if (playerContent != null && playerContent.has("content") && playerContent.get("content").isJsonObject()) {
			playerContent.addProperty("content", playerContent.get("content").toString());
		}
		return file(exchange, file, null, json.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The report collector whose click reports api/aggregatedClicks counts.
	 */
	public void setCollector(ReportCollectorStandIn collector) {
		this.collector = collector;
	}

	int aggregatedClicks(HttpExchange exchange) throws IOException {
		if (collector == null) {
			return send(exchange, 404);
		}
		JsonObject counts = new JsonObject();
		String query = exchange.getRequestURI().getRawQuery();
		for (String param : query != null ? query.split("&") : new String[0]) {
			if (param.startsWith("aggregateNames=")) {
				String name = URLDecoder.decode(param.substring("aggregateNames=".length()), StandardCharsets.UTF_8);
				counts.addProperty(name, collector.getAggregatedClicks(name));
			}
		}
		byte[] body = counts.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", CONTENT_TYPES.get("json"));
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
		return 200;
	}

	int property(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		Map<String, String> params = UrlUtil.parseQuery("http://127.0.0.1/?" + query);
		File propFile = propertyFile(params.get("name"), params.get("key"));
		if (propFile == null || !propFile.isFile()) {
			return send(exchange, 404);
		}
		exchange.getResponseHeaders().set("Prop-Last-Updated", String.valueOf(propFile.lastModified()));
		return file(exchange, propFile, dataHash(propFile));
	}

	File propertyFile(String name, String key) {
		return isPlainName(name) && isPlainName(key) ? new File(new File(dataDir, "propstore"), name + "/" + key + ".json") : null;
	}

	static String dataHash(File propFile) throws IOException {
		return JsonParser.parseString(FileUtils.readFileToString(propFile, StandardCharsets.UTF_8))
				.getAsJsonObject().get("dataHash").getAsString();
	}

	int staticFile(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if ("/".equals(path)) {
			return send(exchange, 200);
		}
		if (path.contains("..")) {
			return send(exchange, 404);
		}
		File file = new File(new File(dataDir, "static"), path);
		return file(exchange, file.isDirectory() ? new File(file, "index.html") : file, null);
	}

	/**
	 * The file of the key that follows the path: &lt;dataDir&gt;/&lt;folder&gt;/&lt;key&gt;&lt;suffix&gt;, or null for
	 * a key that is no plain file name.
	 */
	File keyFile(HttpExchange exchange, String path, String folder, String suffix) {
		String key = exchange.getRequestURI().getPath().substring(path.length());
		return isPlainName(key) ? published.getOrDefault(folder + "/" + key + suffix, new File(new File(dataDir, folder), key + suffix)) : null;
	}

	/**
	 * Makes the creative downloads slow, as a slow network does: each waits the given ms before its
	 * answer (0: none).
	 */
	public void setCreativeDelay(long millis) {
		creativeDelay = millis;
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Changes a file of the server, as an editor's save does: from now on the screen, creative,
	 * content or player configuration file at the path (relative to the data folder, e.g.
	 * "screens/x.json") is the content, modified now; null puts the data folder's file back.
	 */
	public void publish(String path, String content) throws IOException {
		if (content == null) {
			published.remove(path);
		} else {
			File file = File.createTempFile("published", "-" + new File(path).getName());
			file.deleteOnExit();
			FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
			published.put(path, file);
		}
	}

	static boolean isPlainName(String name) {
		return name != null && !name.isEmpty() && !name.startsWith(".") && !name.contains("/") && !name.contains("\\");
	}

	/**
	 * Sends the file, or 304 when the request's If-None-Match equals the eTag (if one is given) or
	 * else its If-Modified-Since is not older than the file, or 404 when there is no such file.
	 */
	int file(HttpExchange exchange, File file, String eTag) throws IOException {
		return file(exchange, file, eTag, null);
	}

	/**
	 * As file(exchange, file, eTag), with the given body (if not null) in place of the file's bytes.
	 */
	int file(HttpExchange exchange, File file, String eTag, byte[] body) throws IOException {
		if (file == null || !file.isFile()) {
			return send(exchange, 404);
		}
		long modified = file.lastModified() / 1000 * 1000;
		Headers headers = exchange.getResponseHeaders();
		String type = CONTENT_TYPES.get(FilenameUtils.getExtension(file.getName()).toLowerCase());
		headers.set("Content-Type", type != null ? type : "application/octet-stream");
		headers.set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
				ZonedDateTime.ofInstant(Instant.ofEpochMilli(modified), ZoneOffset.UTC)));
		if (eTag != null) {
			headers.set("ETag", eTag);
		}
		String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
		String ifModifiedSince = exchange.getRequestHeaders().getFirst("If-Modified-Since");
		if (eTag != null && ifNoneMatch != null ? eTag.equals(ifNoneMatch)
				: ifModifiedSince != null && modified <= parseDate(ifModifiedSince)) {
			return send(exchange, 304);
		}
		if ("HEAD".equals(exchange.getRequestMethod())) {
			return send(exchange, 200);
		}
		exchange.sendResponseHeaders(200, body != null ? body.length : file.length());
		try (OutputStream out = exchange.getResponseBody()) {
			if (body != null) {
				out.write(body);
			} else {
				Files.copy(file.toPath(), out);
			}
		}
		return 200;
	}

	static long parseDate(String httpDate) {
		try {
			return ZonedDateTime.parse(httpDate, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
		} catch (DateTimeParseException ex) {
			return -1;
		}
	}

	static int send(HttpExchange exchange, int status) throws IOException {
		exchange.sendResponseHeaders(status, -1);
		return status;
	}
}
