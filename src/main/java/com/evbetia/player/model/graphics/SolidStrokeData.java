/*
 * Solid-color stroke that Gson fills under the type name "SolidColorStroke", with caps, joints,
 * color, alpha and weight.
 */
package com.evbetia.player.model.graphics;

import com.google.gson.annotations.Expose;

public class SolidStrokeData extends GraphicsData implements IStrokeData {
    public static final String TYPE = "SolidColorStroke";

    @Expose
    public String caps;
    @Expose
    public String joints;

    @Expose
    public int color = 0x0;
    @Expose
    public int alpha = 1;

    @Expose
    public float weight;

    public SolidStrokeData() {
    }

    public SolidStrokeData(int color, float weight) {
        this.color = color;
        this.weight = weight;
    }

    @Override
    public int getFrameWidth() {
        // A zero weight is replaced by 2 and stored back in the field, so this getter changes the
        // object; rounding then turns, for example, 2.5 into 3.
        if (weight == 0) {
            weight = 2;
        }
        return Math.round(weight);
    }

    @Override
    public String getObjectType() {
        return TYPE;
    }

}
