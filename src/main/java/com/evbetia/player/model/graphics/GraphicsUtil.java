package com.evbetia.player.model.graphics;

import com.evbetia.player.ui.graphics.Color;
import com.evbetia.player.ui.graphics.Rect;

public class GraphicsUtil {

    private static final int BLACK = 0xff000000;
    private static final int WHITE = 0xffffffff;

    /**
     * Puts the alpha (0 to 1) into the top byte of an RGB color whose top byte is empty.
     */
    public static int getColorValue(int rgb, float alpha) {
        return Color.getColor(rgb, alpha);
    }

    /**
     * Opaque black for light backgrounds, opaque white for dark ones (perceived brightness of
     * the RGB color, alpha ignored).
     */
    public static int getTextColorForBg(int bgColor) {
        int r = (bgColor >> 16) & 0xff;
        int g = (bgColor >> 8) & 0xff;
        int b = bgColor & 0xff;
        int brightness = (r * 299 + g * 587 + b * 114) / 1000;
        return brightness >= 128 ? BLACK : WHITE;
    }

    /**
     * Largest rectangle of the given aspect ratio (width / height) that fits into width x height,
     * centered in it.
     */
    public static Rect fitRect(int width, int height, float ratio) {
        int fitWidth = width;
        int fitHeight = Math.round(width / ratio);
        if (fitHeight > height) {
            fitHeight = height;
            fitWidth = Math.round(height * ratio);
        }
        int left = (width - fitWidth) / 2;
        int top = (height - fitHeight) / 2;
        return new Rect(left, top, left + fitWidth, top + fitHeight);
    }
}
