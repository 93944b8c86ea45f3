package com.evbetia.player.app.event.camera;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.log.ILogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.io.IOUtils;

/**
 * Polls the audience analytics HTTP API of an external camera (host from externalCameraIP) and
 * sends the audience in front of the screen to EventsHandler as events: "CAMERA:PERSON" for any
 * viewer, "CAMERA:MALE"/"CAMERA:FEMALE" and an age group "CAMERA:CHILD" (below 18),
 * "CAMERA:YOUNG" (18..34), "CAMERA:ADULT" (35..54) or "CAMERA:SENIOR". Events are sent only when
 * they differ from the previous poll, so one audience triggers once. One call makes one request.
 */
public abstract class HTTPAudienceProvider implements Runnable {
    public static final String CAMERA_EVENT_PREFIX = "CAMERA:";
    private static final String PROTOCOL = "http://";
    private static final int CONNECTION_TIMEOUT = 3000; //ms
    private static final int READ_TIMEOUT = 3000; //ms

    private Set<String> lastEvents = new LinkedHashSet<String>();

    /**
     * Path of the audience request on the camera host, starting with '/'.
     */
    protected abstract String getAudiencePath();

    /**
     * The viewer entries of the audience reply, one JSON object per viewer.
     */
    protected abstract JsonArray getViewers(JsonElement reply);

    /**
     * Adds the events of one viewer entry: "gender" "male"/"female" or "m"/"f" in any case
     * (anything else adds no gender event) and "age" in years (absent: no age event).
     */
    private static void addViewerEvents(Set<String> events, JsonObject viewer) {
        events.add(CAMERA_EVENT_PREFIX + "PERSON");
        if (viewer.has("gender")) {
            String g = viewer.get("gender").getAsString().toLowerCase(Locale.US);
            if (g.equals("m") || g.equals("male")) {
                events.add(CAMERA_EVENT_PREFIX + "MALE");
            } else if (g.equals("f") || g.equals("female")) {
                events.add(CAMERA_EVENT_PREFIX + "FEMALE");
            }
        }
        if (viewer.has("age")) {
            int age = viewer.get("age").getAsInt();
            events.add(CAMERA_EVENT_PREFIX + (age < 18 ? "CHILD" : age < 35 ? "YOUNG" : age < 55 ? "ADULT" : "SENIOR"));
        }
    }

    @Override
    public void run() {
        ILogger logger = AppContext.getInstance().getLogger();
        InputStream in = null;
        HttpURLConnection connection = null;
        try {
            if (!AppContext.getInstance().getSharedStore().isUseExternalCamera()) {
                return;
            }
            String url = PROTOCOL + AppContext.getInstance().getSharedStore().getExternalCameraIP() + getAudiencePath();
            if (logger.isDebug(this)) {
                logger.debug(this, "audience url: '" + url + "'");
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                in = connection.getInputStream();
                Set<String> events = new LinkedHashSet<String>();
                JsonElement reply = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                for (JsonElement viewer : getViewers(reply)) {
                    addViewerEvents(events, viewer.getAsJsonObject());
                }
                if (!events.equals(lastEvents)) {
                    lastEvents = events;
                    if (!events.isEmpty()) {
                        logger.info(this, "audience events: " + events);
                        EventsHandler.getInstance().onEvent(new ArrayList<String>(events));
                    }
                }
            } else if (logger.isDebug(this)) {
                logger.debug(this, "response code: " + responseCode);
            }
        } catch (IOException e) {
            logger.error(this, "Error reading audience", e);
        } catch (RuntimeException e) {
            logger.error(this, "Error while parsing audience", e);
        } finally {
            IOUtils.closeQuietly(in);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
