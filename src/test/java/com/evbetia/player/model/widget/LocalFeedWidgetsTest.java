/*
 * Plays screen feeds-local and waits until the weather and queue widgets show what their servers
 * answer, then checks that the shown queue number follows the server as it changes. A second test
 * writes weather answers into the content cache under the names the widget uses, stops the app
 * server, and expects the cached data shown while it is young enough. The helper cache sets each
 * entry's age through its file time, and served reads the queue server directly, so the tests
 * compare the screen with the server's current answer rather than with fixed numbers.
 */
package com.evbetia.player.model.widget;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evbetia.player.PlayerHost;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.app.conf.TestAppContext;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.stubs.StandIns;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.TextStyle;
import java.util.Locale;

/**
 * Weather and queue widgets (screen feeds-local): the weather of the app server's weather service,
 * the number now served by the queue server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class LocalFeedWidgetsTest {

    @Test
    public void weatherAndQueueShowTheAnswersOfTheirServers() throws Exception {
        PlayerHost host = new PlayerHost().showLog();
        host.useStandIns();
        FeedScreens.play("feeds-local", host, true);
        // The forecast title carries the English name of tomorrow's weekday in UTC; if the UTC
        // date is a Friday, the expected text is "Lighthouse Point, Saturday".
        String tomorrow = LocalDate.now(ZoneOffset.UTC).plusDays(1).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
        FeedScreens.waitFor(host, 30000, "Harbourtown", "6°C (43°F)", "Conditions: Cloudy", "Humidity: 81%", "Visibility: 9 km (6 mi)",
                "Lighthouse Point, " + tomorrow, "7°C", "Sky: Broken clouds");
        // The condition icon must have been downloaded into the cache as well as the texts shown.
        assertNotNull(TestAppContext.get().getCacheManager().getCachedFileIfExists("weather/backend/images/803.png"));

        // the shown number follows the one the queue server serves
        long[] served = new long[1];
        // served[0] is a one-element array so the lambda, which can't assign a local, can keep the
        // number it compared; each poll asks the server again, so the comparison uses the number
        // served at that moment.
        assertTrue(host.runUntil(10000, () -> FeedScreens.showsText(host, String.valueOf(served[0] = served()))));
        long first = served[0];
        // Requiring a number larger than the first one proves that the widget updates, not only
        // that it matched once.
        assertTrue(host.runUntil(10000, () -> (served[0] = served()) > first && FeedScreens.showsText(host, String.valueOf(served[0]))));
    }

    @Test
    public void offlineWeatherShowsItsCacheUntilTheDataIsTwoHoursOld() throws Exception {
        PlayerHost host = new PlayerHost().showLog();
        StandIns standIns = host.useStandIns();
        IContentCacheManager cache = TestAppContext.get().getCacheManager();
        cache("Harbourtown", 0, 60, cache);
        cache("Lighthouse Point", 2, 180, cache);
        // The server is stopped before the screen plays, so no fresh answer can replace the cache;
        // finally restarts it even when the wait fails.
        standIns.getAppServer().stop();
        try {
            FeedScreens.play("feeds-local", host, true);
            // Harbourtown's entry is 60 minutes old and is shown; the Lighthouse Point entry is
            // 180 minutes old, past two hours, and the screen is expected to show N/A.
            FeedScreens.waitFor(host, 30000, "Harbourtown", "11°C (52°F)", "Conditions: Fog", "N/A");
        } finally {
            standIns.getAppServer().start();
        }
    }

    /** The weather service's answer for the location as the widget cached it, minutesOld ago. */
    private static void cache(String query, int days, int minutesOld, IContentCacheManager cache) throws Exception {
        // One day's answer serves as the current weather and both forecast days.
        String day = "{\"code\":741,\"condition\":\"Fog\",\"temp_c\":11,\"temp_f\":52,\"humidity\":99,\"visibility_km\":1,"
                + "\"visibility_mi\":1,\"image\":\"http://127.0.0.1:18080/feeds/weather/icons/803.png\"}";
        // The name is built like the widget's own: the weather/backend/ folder, the query's cache
        // name, then "_" and the number of days, so requests for different numbers of days get
        // separate entries.
        String name = "weather/backend/" + HttpBinaryUpdateHandler.createCacheName(query) + "_" + days;
        cache.store(name, "{\"title\":\"" + query + "\",\"current\":" + day + ",\"forecast\":[" + day + "," + day + "]}");
        // The age is read from the file time: 60 minutes puts it 3,600,000 ms back, 180 minutes
        // 10,800,000 ms.
        assertTrue(cache.getCachedFile(name).setLastModified(System.currentTimeMillis() - minutesOld * 60000L));
    }

    /**
     * Reads counter-a's queue status as JSON and returns current_max_in_serving; any failure
     * becomes an unchecked exception so the method can be called inside the runUntil lambdas.
     */
    private static long served() {
        try (Reader in = new InputStreamReader(new URL("http://127.0.0.1:18080/momento/queueStatus/queuekey/counter-a").openStream(),
                StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject().get("current_max_in_serving").getAsLong();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
