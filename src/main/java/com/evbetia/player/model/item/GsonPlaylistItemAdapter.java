/*
 * Routes Gson playlist item JSON to a concrete item class chosen by the file extension of its
 * creativeKey, and writes items back using their runtime class. The static map is filled once at
 * class load from the media extension sets plus the cnt key. deserialize looks up the lower-cased
 * extension and falls back to an ErrorItem when the key, the mapped class or the delegated result
 * is missing, so callers get an ErrorItem instead of null.
 */
package com.evbetia.player.model.item;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.evbetia.player.util.CollectionsUtil;

import java.lang.reflect.Type;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public class GsonPlaylistItemAdapter implements JsonDeserializer<PlaylistItem<?>>, JsonSerializer<PlaylistItem<?>> {

    /**
     * Maps a lower-case extension to an item class; the image and video extension sets don't
     * overlap, so no put overwrites another.
     */
    private static Map<String, Class<? extends PlaylistItem<?>>> extItemMap = CollectionsUtil.newHashMap(12);

    static {
        extItemMap.put("cnt", CompositeItem.class);
        for (String ext : MediaItem.imageExt) {
            extItemMap.put(ext, PhotoItem.class);
        }
        for (String ext : MediaItem.videoExt) {
            extItemMap.put(ext, VideoItem.class);
        }
    }

    @Override
    public JsonElement serialize(PlaylistItem<?> src, Type typeOfSrc, JsonSerializationContext context) {
        // Delegating with the concrete class makes Gson write the subclass fields, not only those
        // visible through the declared PlaylistItem type.
        return src == null ? null : context.serialize(src, src.getClass());
    }

    @Override
    public PlaylistItem<?> deserialize(JsonElement json,
                                       Type typeOfT,
                                       JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();

        PlaylistItem<?> item;

        if (!jsonObject.has("creativeKey")) {
            item = new ErrorItem(null, "item has no creative key", jsonObject);
        } else {
            String creativeKey = jsonObject.get("creativeKey").getAsString();
            // For example "promo.JPG" gives "JPG", which getTypeByExt lower-cases to "jpg" and
            // maps to PhotoItem; a key without a dot gives an empty extension and no match.
            String ext = FilenameUtils.getExtension(creativeKey);

            Class<? extends PlaylistItem<?>> itemType = getTypeByExt(ext);
            item = null;
            if (itemType != null) {
                item = context.deserialize(json, itemType);
            }
            if (item == null) {
                String errorMsg = "unsupported item type '" + ext + "' for key " + creativeKey;
                item = new ErrorItem(creativeKey, errorMsg, jsonObject);
            }
        }
        return item;
    }

    private static Class<? extends PlaylistItem<?>> getTypeByExt(String ext) {
        return ext != null ? extItemMap.get(ext.toLowerCase(Locale.ROOT)) : null;
    }
}
