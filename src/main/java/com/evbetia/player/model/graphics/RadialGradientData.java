/*
 * Radial gradient fill, registered under TYPE in GraphicsDataFactory.
 */
package com.evbetia.player.model.graphics;

public class RadialGradientData extends GradientBaseData {
    public static final String TYPE = "RadialGradient";

    @Override
    public String getObjectType() {
        return TYPE;
    }
}
