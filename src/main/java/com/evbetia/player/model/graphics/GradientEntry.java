package com.evbetia.player.model.graphics;

import com.google.gson.annotations.Expose;

/**
 * One color stop of a gradient fill.
 */
public class GradientEntry {
    /** RGB color, the top byte is empty */
    @Expose
    public int color = 0x0;
    /** alpha from 0 to 1, defaults to 1 */
    @Expose
    public float alpha = 1;
    /** position of the stop from 0 to 1 */
    @Expose
    public float ratio;
}
