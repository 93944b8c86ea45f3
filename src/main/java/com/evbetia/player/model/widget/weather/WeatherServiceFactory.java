package com.evbetia.player.model.widget.weather;

import com.evbetia.player.app.conf.IAppContext;

/**
 * Picks the weather service of the player.
 */
public class WeatherServiceFactory {

    public IWeatherService createWeatherService(IAppContext appContext) {
        return new BackendWeatherService(appContext);
    }
}
