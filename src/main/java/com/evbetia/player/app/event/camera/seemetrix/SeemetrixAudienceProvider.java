/*
 * Adapts the shared HTTP audience poller to a camera whose reply is a JSON object holding its
 * viewer list under "faces".
 */
package com.evbetia.player.app.event.camera.seemetrix;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evbetia.player.app.event.camera.HTTPAudienceProvider;

/**
 * Audience from the camera's "/audience" request: {"faces":[{"gender":"male","age":31},...]},
 * one entry per face currently seen.
 */
public class SeemetrixAudienceProvider extends HTTPAudienceProvider {

    @Override
    protected String getAudiencePath() {
        return "/audience";
    }

    @Override
    protected JsonArray getViewers(JsonElement reply) {
        JsonObject audience = reply.getAsJsonObject();
        // A reply without "faces" counts as no viewers, so the poll yields no events instead of
        // failing.
        return audience.has("faces") ? audience.getAsJsonArray("faces") : new JsonArray();
    }
}
