package com.evbetia.stubs.feeds;

import com.evbetia.stubs.StandIns;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Stands in for the app server's weather service (BackendWeatherService):
 * GET PlayerBackend/weather/forecast?q=&lt;location&gt;&amp;days=N&amp;creativeKey=.. answers from
 * &lt;dataDir&gt;/feeds/weather/&lt;location, lower case letters and digits&gt;.json
 * {"title", "labels"?, "days":[{"code","condition","temp_c","humidity","visibility_km"}, ..]}, whose
 * days[0] is today: "current" is today, "forecast" the first N days, each titled with its weekday;
 * temp_f and visibility_mi are converted, and the image is the content server's
 * feeds/weather/icons/&lt;code&gt;.png. An unknown location, or fewer days than asked, gives the
 * service's {"nverror":".."}.
 */
public class WeatherStandIn {

	public static final String FORECAST_URI = "/PlayerBackend/weather/forecast";

	public static JsonObject forecast(File dataDir, Map<String, String> params) throws IOException {
		String query = params.getOrDefault("q", "");
		int days = Integer.parseInt(params.getOrDefault("days", "0"));
		File file = new File(dataDir, "feeds/weather/" + query.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "") + ".json");
		JsonObject answer = new JsonObject();
		if (!file.isFile()) {
			answer.addProperty("nverror", "unknown location '" + query + "'");
			return answer;
		}
		JsonObject data = JsonParser.parseString(FileUtils.readFileToString(file, StandardCharsets.UTF_8)).getAsJsonObject();
		JsonArray dayData = data.getAsJsonArray("days");
		if (dayData.size() < Math.max(1, days)) {
			answer.addProperty("nverror", "no forecast for " + days + " days of '" + query + "'");
			return answer;
		}
		String title = data.get("title").getAsString();
		answer.addProperty("title", title);
		if (data.has("labels")) {
			answer.add("labels", data.get("labels"));
		}
		LocalDate today = LocalDate.now(ZoneOffset.UTC);
		answer.add("current", day(dayData.get(0), null));
		if (days > 0) {
			JsonArray forecast = new JsonArray();
			for (int i = 0; i < days; i++) {
				forecast.add(day(dayData.get(i), title + ", " + today.plusDays(i).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH)));
			}
			answer.add("forecast", forecast);
		}
		return answer;
	}

	static JsonObject day(JsonElement data, String title) {
		JsonObject day = data.getAsJsonObject().deepCopy();
		day.addProperty("temp_f", Math.round(day.get("temp_c").getAsDouble() * 9 / 5 + 32));
		day.addProperty("visibility_mi", Math.round(day.get("visibility_km").getAsDouble() / 1.609344));
		day.addProperty("image", "http://127.0.0.1:" + StandIns.CONTENT_PORT + "/feeds/weather/icons/" + day.get("code").getAsInt() + ".png");
		if (title != null) {
			day.addProperty("title", title);
		}
		return day;
	}
}
