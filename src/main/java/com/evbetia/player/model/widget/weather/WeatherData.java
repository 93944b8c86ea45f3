package com.evbetia.player.model.widget.weather;

import com.evbetia.player.model.base.ModelData;

/**
 * Weather of one location and day as shown by a weather widget. A conditionCode of 0 means no data
 * (N/A).
 */
public class WeatherData extends ModelData {

    public String title;
    public String condition;
    public int conditionCode;
    public int temperature_c;
    public int temperature_f;
    /**
     * Relative humidity in percent.
     */
    public int humidity;
    public int visibility_km;
    public int visibility_mi;
    public String conditionsLabel;
    public String humidityLabel;
    public String visibilityLabel;
    /**
     * Url of the condition image.
     */
    public String image;
    /**
     * Local path of the downloaded condition image, or null.
     */
    public String imagePath;
    /**
     * When the data was fetched (ms).
     */
    public long loadTime;
}
