package com.evbetia.player.model.widget.weather;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.util.HttpUtil;
import com.evbetia.player.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Weather through the app server:
 * GET &lt;app server&gt;PlayerBackend/weather/forecast?q=&lt;location query&gt;&amp;days=&lt;N&gt;&amp;creativeKey=&lt;key&gt;
 * answers
 * <pre>
 * {"title": "Berlin",
 *  "labels": {"conditions": "Conditions", "humidity": "Humidity", "visibility": "Visibility"},
 *  "current": DAY,                      (always)
 *  "forecast": [DAY, ...]}              (N days, forecast[0] is today; absent when days=0)
 * DAY: {"code": 800, "condition": "Clear", "temp_c": 21, "temp_f": 70, "humidity": 40,
 *       "visibility_km": 10, "visibility_mi": 6, "image": "https://host/weather/icons/800.png",
 *       "title": "Berlin, Tuesday"}     (title optional, else the top-level title)
 * </pre>
 * or {"nverror": "message"}. Codes are non-zero. The condition images of one service lie in one
 * directory, named by code, with 0.png as the N/A image. Missing labels default to English.
 */
public class BackendWeatherService implements IWeatherService {

    public static final String WEATHER_FORECAST_URI = AppContext.BACKEND_URL + "weather/forecast";

    final IAppContext appContext;

    public BackendWeatherService(IAppContext appContext) {
        this.appContext = appContext;
    }

    @Override
    public String getId() {
        return "backend";
    }

    @Override
    public String getUrl(LocationData location, String creativeKey, int forecastDays) {
        StringBuilder url = new StringBuilder(appContext.getAppServerUrl(null));
        url.append(WEATHER_FORECAST_URI);
        url.append("?q=").append(HttpUtil.encodeUrl(location.getQuery()));
        url.append("&days=").append(forecastDays);
        url.append("&creativeKey=").append(HttpUtil.encodeUrl(creativeKey));
        return url.toString();
    }

    @Override
    public WeatherData parseData(InputStream in, LocationData location, int forecastDays) throws IOException {
        try {
            JsonObject result = new JsonParser().parse(new InputStreamReader(in, Strings.UTF8)).getAsJsonObject();
            if (result.has("nverror")) {
                throw new IOException("error fetching weather data: " + result.get("nverror").getAsString());
            }
            JsonObject day;
            if (forecastDays == 0) {
                day = result.getAsJsonObject("current");
            } else {
                JsonArray forecast = result.getAsJsonArray("forecast");
                if (forecast == null || forecast.size() < forecastDays) {
                    throw new IOException("no forecast for day +" + (forecastDays - 1) + " of " + location.getQuery());
                }
                day = forecast.get(forecastDays - 1).getAsJsonObject();
            }
            JsonObject labels = result.has("labels") ? result.getAsJsonObject("labels") : new JsonObject();

            WeatherData data = new WeatherData();
            data.title = day.has("title") ? day.get("title").getAsString() : result.get("title").getAsString();
            data.conditionCode = day.get("code").getAsInt();
            data.condition = day.get("condition").getAsString();
            data.temperature_c = day.get("temp_c").getAsInt();
            data.temperature_f = day.get("temp_f").getAsInt();
            data.humidity = day.get("humidity").getAsInt();
            data.visibility_km = day.get("visibility_km").getAsInt();
            data.visibility_mi = day.get("visibility_mi").getAsInt();
            data.image = day.get("image").getAsString();
            data.conditionsLabel = getLabel(labels, "conditions", "Conditions");
            data.humidityLabel = getLabel(labels, "humidity", "Humidity");
            data.visibilityLabel = getLabel(labels, "visibility", "Visibility");
            return data;
        } catch (RuntimeException ex) {
            // Gson reports missing or mistyped fields as runtime exceptions.
            throw new IOException("error parsing weather data of " + location.getQuery(), ex);
        }
    }

    private static String getLabel(JsonObject labels, String name, String defaultLabel) {
        JsonElement label = labels.get(name);
        return label != null ? label.getAsString() : defaultLabel;
    }
}
