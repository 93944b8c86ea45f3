package com.evbetia.stubs.events;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Base of the stand-ins for the HTTP event sources the player polls (event transmitter, remote
 * events API, audience cameras): an HTTP server on 127.0.0.1 that answers one path with JSON.
 */
public abstract class HttpEventSourceStandIn {

	final HttpServer server;

	protected HttpEventSourceStandIn(int port, String path) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(path, this::handle);
	}

	protected abstract void handle(HttpExchange exchange) throws IOException;

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Answers with the status and the JSON body, or no body when it is null. */
	protected static void reply(HttpExchange exchange, int status, String json) throws IOException {
		byte[] body = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
		if (json != null) {
			exchange.getResponseHeaders().set("Content-Type", "application/json");
		}
		exchange.sendResponseHeaders(status, json == null ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
