package com.evbetia.stubs.events;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.logging.Logger;

/**
 * Stands in for the custom external event transmitter that CustomEventsProvider polls (settings
 * useExternalEventTransmitter, externalEventTransmitterIp = 127.0.0.1:&lt;port&gt;). Each
 * GET /events hands out the oldest reply queued to it, once: the events of one queue call as a
 * JSON array of strings, e.g. ["EV1","EV2"], or a body queued as is; "[]" when nothing is queued.
 * Standalone: {@code EventTransmitterStandIn <port>}; each line on standard input queues its
 * space-separated events.
 */
public class EventTransmitterStandIn extends HttpEventSourceStandIn {

	static Logger logger = Logger.getLogger(EventTransmitterStandIn.class.getName());

	final Deque<String> replies = new ArrayDeque<>();

	public EventTransmitterStandIn(int port) throws IOException {
		super(port, "/events");
	}

	/** Queues the events for one poll. */
	public void queue(String... events) {
		queueBody(new Gson().toJson(events));
	}

	/** Queues a reply body for one poll, as is. */
	public synchronized void queueBody(String body) {
		replies.add(body);
	}

	@Override
	protected void handle(HttpExchange exchange) throws IOException {
		String body;
		synchronized (this) {
			body = replies.isEmpty() ? "[]" : replies.poll();
		}
		reply(exchange, 200, body);
		if (!"[]".equals(body)) {
			logger.info("GET /events -> " + body);
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			System.err.println("usage: EventTransmitterStandIn <port>");
			System.exit(2);
		}
		EventTransmitterStandIn standIn = new EventTransmitterStandIn(Integer.parseInt(args[0]));
		standIn.start();
		System.out.println("event transmitter stand-in on http://127.0.0.1:" + standIn.getPort() + "/events");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null; ) {
			if (!line.trim().isEmpty()) {
				standIn.queue(line.trim().split("\\s+"));
			}
		}
	}
}
