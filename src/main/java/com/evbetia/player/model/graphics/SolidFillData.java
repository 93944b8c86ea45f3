package com.evbetia.player.model.graphics;

import com.google.gson.annotations.Expose;

public class SolidFillData extends GraphicsData implements IFillData {
    public static final String TYPE = "SolidColor";

    /** RGB color, the top byte is empty */
    @Expose
    public int color = 0x0;
    /**
     * Alpha from 0 to 1, defaults to 1.
     */
    @Expose
    public float alpha = 1;

    public SolidFillData() {
    }

    public SolidFillData(int color) {
        this.color = color;
    }

    @Override
    public String getObjectType() {
        return TYPE;
    }
}
