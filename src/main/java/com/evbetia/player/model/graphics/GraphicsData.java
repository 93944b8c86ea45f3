package com.evbetia.player.model.graphics;

import com.google.gson.annotations.Expose;

/**
 * Base of the graphics data classes; keeps the objectType it was parsed from.
 */
public abstract class GraphicsData implements IGraphicsData {

    @Expose
    public String objectType;

    @Override
    public String getObjectType() {
        return objectType;
    }
}
