/*
 * Base for gradient fills: an ordered list of color stops plus a rotation, both serialized through
 * Gson's Expose. Helpers turn the stops into parallel arrays of packed colors and ratios. Both
 * arrays follow entry order and have the same length, and null or empty entries give zero-length
 * arrays.
 */
package com.evbetia.player.model.graphics;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public abstract class GradientBaseData extends GraphicsData implements IFillData, Cloneable {
    @Expose
    public List<GradientEntry> entries = new ArrayList<GradientEntry>();

    @Expose
    public float rotation = 0.0f;

    public int[] getColors() {
        int[] res;

        if (entries == null || entries.isEmpty()) {
            res = new int[0];
        } else {
            res = new int[entries.size()];

            for (int i = 0; i < res.length; i++) {
                GradientEntry entry = entries.get(i);
                // Each stop's color and alpha are combined into one int by
                // GraphicsUtil.getColorValue.
                res[i] = GraphicsUtil.getColorValue(entry.color, entry.alpha);
            }
        }

        return res;
    }

    public float[] getRatios() {
        float[] res;

        if (entries == null || entries.isEmpty()) {
            res = new float[0];
        } else {
            res = new float[entries.size()];

            for (int i = 0; i < res.length; i++) {
                GradientEntry entry = entries.get(i);
                res[i] = entry.ratio;
            }
        }

        return res;
    }
}
