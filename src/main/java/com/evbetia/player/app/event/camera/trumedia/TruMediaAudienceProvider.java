package com.evbetia.player.app.event.camera.trumedia;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.evbetia.player.app.event.camera.HTTPAudienceProvider;

/**
 * Audience from the camera's "/api/viewers" request: a JSON array with one entry per viewer in
 * view, [{"gender":"F","age":27},...].
 */
public class TruMediaAudienceProvider extends HTTPAudienceProvider {

    @Override
    protected String getAudiencePath() {
        return "/api/viewers";
    }

    @Override
    protected JsonArray getViewers(JsonElement reply) {
        return reply.getAsJsonArray();
    }
}
