/*
 * Linear gradient fill, registered under TYPE in GraphicsDataFactory.
 */
package com.evbetia.player.model.graphics;

public class LinearGradientData extends GradientBaseData {
    public static final String TYPE = "LinearGradient";

    @Override
    public String getObjectType() {
        return TYPE;
    }
}
