package com.evbetia.stubs.events;

import com.evbetia.util.UrlUtil;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Stands in for the remote (IoT) events API that RemoteEventsProvider asks when a scanned code
 * carries the remote event prefix (settings useRemoteEventsIntegration,
 * remoteEventsApiUrl = http://127.0.0.1:&lt;port&gt;/&lt;any path&gt;, remoteEventsApiKey). A GET
 * with "Api-Key: &lt;key&gt;" and the query ?code=&lt;code&gt;&amp;company_key=..&amp;screen_key=..
 * is answered with the event put for the code:
 * {"data":{"barcode":code,"company_key":..,"event":..,"event_data":{..}}}; 401 for another key,
 * 404 for a code it doesn't know. The queries it got are kept, oldest first.
 * Standalone: {@code RemoteEventsApiStandIn <port> <apiKey>}; each line on standard input
 * "&lt;code&gt; &lt;event&gt; [name=value ...]" puts an event.
 */
public class RemoteEventsApiStandIn extends HttpEventSourceStandIn {

	static Logger logger = Logger.getLogger(RemoteEventsApiStandIn.class.getName());

	final String apiKey;
	final Map<String, JsonObject> events = new HashMap<>();
	final List<String> queries = new ArrayList<>();

	public RemoteEventsApiStandIn(int port, String apiKey) throws IOException {
		super(port, "/");
		this.apiKey = apiKey;
	}

	/** Puts the event answered for the code, with its event data. */
	public synchronized void put(String code, String event, Map<String, String> eventData) {
		JsonObject data = new JsonObject();
		data.addProperty("barcode", code);
		data.addProperty("event", event);
		JsonObject dataJson = new JsonObject();
		eventData.forEach(dataJson::addProperty);
		data.add("event_data", dataJson);
		events.put(code, data);
	}

	public synchronized List<String> getQueries() {
		return new ArrayList<>(queries);
	}

	@Override
	protected void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		Map<String, String> params = query == null ? Map.of() : UrlUtil.parseQuery("http://127.0.0.1/?" + query);
		JsonObject data;
		synchronized (this) {
			queries.add(query);
			data = events.get(params.get("code"));
		}
		int status;
		String body = null;
		if (!apiKey.equals(exchange.getRequestHeaders().getFirst("Api-Key"))) {
			status = 401;
		} else if (data == null) {
			status = 404;
		} else {
			status = 200;
			JsonObject reply = new JsonObject();
			data = data.deepCopy();
			data.addProperty("company_key", params.get("company_key"));
			reply.add("data", data);
			body = reply.toString();
		}
		logger.info("GET " + exchange.getRequestURI() + " -> " + status);
		reply(exchange, status, body);
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: RemoteEventsApiStandIn <port> <apiKey>");
			System.exit(2);
		}
		RemoteEventsApiStandIn standIn = new RemoteEventsApiStandIn(Integer.parseInt(args[0]), args[1]);
		standIn.start();
		System.out.println("remote events API stand-in on http://127.0.0.1:" + standIn.getPort() + "/");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null; ) {
			String[] parts = line.trim().split("\\s+");
			if (parts.length >= 2) {
				Map<String, String> eventData = new HashMap<>();
				for (int i = 2; i < parts.length; i++) {
					String[] nv = parts[i].split("=", 2);
					eventData.put(nv[0], nv.length > 1 ? nv[1] : "");
				}
				standIn.put(parts[0], parts[1], eventData);
			}
		}
	}
}
