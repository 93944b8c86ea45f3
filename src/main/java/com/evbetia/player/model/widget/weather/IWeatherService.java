package com.evbetia.player.model.widget.weather;

import java.io.IOException;
import java.io.InputStream;

/**
 * A weather source: builds the request for a location and parses its JSON answer.
 */
public interface IWeatherService {

    /**
     * Short name of the service, used in cache paths.
     */
    String getId();

    /**
     * @param forecastDays 0 for the current conditions, otherwise the number of days (today
     *                     included) the answer must cover
     */
    String getUrl(LocationData location, String creativeKey, int forecastDays);

    /**
     * @param forecastDays 0 for the current conditions, N for the forecast of day N-1 (0 = today)
     */
    WeatherData parseData(InputStream in, LocationData location, int forecastDays) throws IOException;
}
