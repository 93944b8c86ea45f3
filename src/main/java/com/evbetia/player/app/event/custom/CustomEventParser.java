package com.evbetia.player.app.event.custom;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the event list of the custom event transmitter: a JSON array of event type strings, e.g.
 * ["EV1","EV2"]. A body of another shape throws IllegalStateException.
 */
public class CustomEventParser {

    public List<String> parse(InputStream in) throws IOException {
        List<String> events = new ArrayList<String>();
        for (JsonElement event : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray()) {
            events.add(event.getAsString());
        }
        return events;
    }
}
