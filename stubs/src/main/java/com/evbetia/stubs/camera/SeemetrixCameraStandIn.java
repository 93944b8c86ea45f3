package com.evbetia.stubs.camera;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

/**
 * Stands in for the "Seemetrix" audience camera: GET /audience answers
 * {"faces":[{"gender":"male","age":31},...]}, one entry per face in view.
 * Standalone: {@code SeemetrixCameraStandIn <port>} (audience from standard input, see
 * {@link AudienceCameraStandIn#run}).
 */
public class SeemetrixCameraStandIn extends AudienceCameraStandIn {

	public SeemetrixCameraStandIn(int port) throws IOException {
		super(port, "/audience");
	}

	@Override
	protected JsonElement reply(JsonArray viewers) {
		JsonObject reply = new JsonObject();
		reply.add("faces", viewers.deepCopy());
		return reply;
	}

	@Override
	protected JsonObject viewer(boolean male, int age) {
		JsonObject face = new JsonObject();
		face.addProperty("gender", male ? "male" : "female");
		face.addProperty("age", age);
		return face;
	}

	public static void main(String[] args) throws IOException {
		run(new SeemetrixCameraStandIn(Integer.parseInt(args[0])));
	}
}
