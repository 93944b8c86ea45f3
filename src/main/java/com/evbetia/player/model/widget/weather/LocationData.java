package com.evbetia.player.model.widget.weather;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.ModelData;

/**
 * Location of a weather widget ("location" in the widget JSON).
 */
public class LocationData extends ModelData {

    /**
     * Identifies the location; weather widgets of one creative with the same id share a request.
     */
    @Expose
    private String id;
    /**
     * The location as the weather service takes it, e.g. "Berlin, DE" or "52.52,13.40".
     */
    @Expose
    private String query;

    public String getId() {
        return id;
    }

    public String getQuery() {
        return query;
    }
}
