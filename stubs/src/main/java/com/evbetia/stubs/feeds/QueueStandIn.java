package com.evbetia.stubs.feeds;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.apache.commons.io.FileUtils;

/**
 * Stands in for the queue server (env "signage.queue.server") that QueueWidgetModel polls:
 * GET momento/queueStatus/queuekey/&lt;key&gt; -> {"current_max_in_serving":N}, computed from
 * &lt;dataDir&gt;/feeds/queues/&lt;key&gt;.json {"first":N, "opens":"HH:mm" (UTC), "secondsPerNumber":S}:
 * the queue serves one number every S seconds from its opening time of the day, starting at first
 * (before the opening: first). An unknown key is 404. Answers are never cached (no Last-Modified).
 */
public class QueueStandIn {

	public static final String QUEUE_PATH = "/momento/queueStatus/queuekey/";

	/**
	 * Answers the exchange with the status of its queue; returns the status code sent.
	 */
	public static int serve(HttpExchange exchange, File dataDir) throws IOException {
		String key = exchange.getRequestURI().getPath().substring(QUEUE_PATH.length());
		File file = new File(dataDir, "feeds/queues/" + key + ".json");
		if (!key.matches("[\\w.-]+") || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			return 404;
		}
		JsonObject queue = JsonParser.parseString(FileUtils.readFileToString(file, StandardCharsets.UTF_8)).getAsJsonObject();
		ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
		ZonedDateTime opens = now.with(LocalTime.parse(queue.get("opens").getAsString()));
		long served = Math.max(0, (now.toEpochSecond() - opens.toEpochSecond()) / queue.get("secondsPerNumber").getAsLong());
		JsonObject status = new JsonObject();
		status.addProperty("current_max_in_serving", queue.get("first").getAsLong() + served);
		byte[] body = status.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
		return 200;
	}
}
