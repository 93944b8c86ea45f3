package com.evbetia.player.util;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Reads files bundled in the app's assets.
 */
public class AssetUtil {

    /**
     * @param path path under assets/, e.g. "widget/webpage/autoscroll.js"
     * @param defValue returned when the asset does not exist
     * @throws IOException when the asset can't be read
     */
    public static String readTextAsset(Context context, String path, String defValue) throws IOException {
        InputStream in;
        try {
            in = context.getAssets().open(path);
        } catch (FileNotFoundException ex) {
            return defValue;
        }
        try {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
