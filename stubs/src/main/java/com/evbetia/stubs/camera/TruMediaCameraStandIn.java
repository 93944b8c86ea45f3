package com.evbetia.stubs.camera;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

/**
 * Stands in for the "TruMedia" audience camera: GET /api/viewers answers
 * [{"gender":"F","age":27},...], one entry per viewer in view.
 * Standalone: {@code TruMediaCameraStandIn <port>} (audience from standard input, see
 * {@link AudienceCameraStandIn#run}).
 */
public class TruMediaCameraStandIn extends AudienceCameraStandIn {

	public TruMediaCameraStandIn(int port) throws IOException {
		super(port, "/api/viewers");
	}

	@Override
	protected JsonElement reply(JsonArray viewers) {
		return viewers.deepCopy();
	}

	@Override
	protected JsonObject viewer(boolean male, int age) {
		JsonObject viewer = new JsonObject();
		viewer.addProperty("gender", male ? "M" : "F");
		viewer.addProperty("age", age);
		return viewer;
	}

	public static void main(String[] args) throws IOException {
		run(new TruMediaCameraStandIn(Integer.parseInt(args[0])));
	}
}
