package com.evbetia.stubs.camera;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.evbetia.stubs.events.HttpEventSourceStandIn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for an audience analytics camera that the player's audience provider polls (settings
 * useExternalCamera, cameraVendor, externalCameraIP = 127.0.0.1:&lt;port&gt;): a GET of the vendor's
 * audience path is answered with the viewers it has been fed, in the vendor's format.
 */
public abstract class AudienceCameraStandIn extends HttpEventSourceStandIn {

	JsonArray viewers = new JsonArray();

	protected AudienceCameraStandIn(int port, String audiencePath) throws IOException {
		super(port, audiencePath);
	}

	/** The reply for the viewers now in front of the camera. */
	protected abstract JsonElement reply(JsonArray viewers);

	/** A viewer entry with the vendor's gender value and the age in years. */
	protected abstract JsonObject viewer(boolean male, int age);

	/** A viewer steps in front of the camera. */
	public synchronized void see(boolean male, int age) {
		viewers.add(viewer(male, age));
	}

	/** Everyone has left. */
	public synchronized void clear() {
		viewers = new JsonArray();
	}

	@Override
	protected void handle(HttpExchange exchange) throws IOException {
		String body;
		synchronized (this) {
			body = reply(viewers).toString();
		}
		reply(exchange, 200, body);
	}

	/**
	 * Runs the stand-in on the port; each line on standard input sets the audience: space-separated
	 * viewers "m/&lt;age&gt;" or "f/&lt;age&gt;", an empty line for nobody.
	 */
	protected static void run(AudienceCameraStandIn standIn) throws IOException {
		standIn.start();
		System.out.println(standIn.getClass().getSimpleName() + " on http://127.0.0.1:" + standIn.getPort() + "/");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null; ) {
			standIn.clear();
			for (String viewer : line.trim().split("\\s+")) {
				if (!viewer.isEmpty()) {
					standIn.see(viewer.startsWith("m"), Integer.parseInt(viewer.substring(2)));
				}
			}
		}
	}
}
