/*
 * Builds the Instagram recent-media request URL and turns the JSON reply into filtered,
 * date-sorted ISocialData entries. The constructor computes OAuth query parameters once from the
 * token through OAuthParamBuilder, and getRecentUserMediaUrl appends them to every URL.
 * parsePhotoResults walks the "data" array, converts each element with parsePhotoEntry, drops
 * entries failing the tag or minimum-date filter, and stops at maxCount matches before sorting.
 * Parse errors are tolerated per entry and thrown only when nothing could be parsed.
 */
package com.evbetia.player.model.widget.instagram;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.OAuthParamBuilder;
import com.evbetia.player.model.widget.base.ISocialData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InstagramApi {

    /**
     * Used by InstagramGroupWidgetModel as its default orderBy.
     */
    public static final String PHOTOS_ORDER_BY_MODIFIED = "modified desc";
    public static final String API_URL = "https://api.instagram.com/v1/";
    public static final String API_RECENT_USER_MEDIA_URI = "users/self/media/recent";

    /**
     * Set once in init and appended verbatim after "&" in each request URL.
     */
    String authParams;

    IAppContext appContext;


    private static final String[] valkeys = new String[] {
        "VALKEY_PLACEHOLDER_1",
        "VALKEY_PLACEHOLDER_2",
        "VALKEY_PLACEHOLDER_3",
        "VALKEY_PLACEHOLDER_4",
        "VALKEY_PLACEHOLDER_5"
    };

    public InstagramApi(IAppContext appContext, InstagramTokenData tokenData) {
        this.appContext = appContext;
        init(tokenData);
    }

    public String getRecentUserMediaUrl(String tag, Integer maxCount) {
        StringBuilder url = new StringBuilder(API_URL);
        url.append(API_RECENT_USER_MEDIA_URI);
        url.append("?");
        // the tag is not part of the request; callers ask for more images and filter them by tag afterwards
        url.append("count=");
        // A null, zero or negative maxCount becomes 10, e.g. null gives count=10, 200 gives
        // count=200.
        url.append(maxCount != null && maxCount > 0 ? maxCount : 10);
        url.append("&");
        url.append(getAuthParams());
        return url.toString();
    }

    private String getAuthParams() {
        return authParams;
    }

    /**
     * minDate is unboxed, so callers pass 0 to turn the date filter off; a null tag turns the tag
     * filter off.
     */
    public List<ISocialData> parsePhotoResults(String json, int maxCount, Long minDate, String tag) {
        ArrayList<ISocialData> mediaEntries = new ArrayList<ISocialData>();
        RuntimeException error = null;

        try {
            JsonParser parser = new JsonParser();
            JsonElement resultData = parser.parse(json);
            JsonElement photoData = resultData.getAsJsonObject().get("data");
            JsonArray photoEntries = photoData.getAsJsonArray();

            int matchedCount = 0;

            // Stops after maxCount matches, so the sort below orders the first matches in response
            // order rather than the newest of all entries.
            for (int i = 0; i < photoEntries.size() && matchedCount < maxCount; i++) {
                try {
                    JsonObject mediaJson = photoEntries.get(i).getAsJsonObject();
                    ISocialData mediaEntry = parsePhotoEntry(mediaJson);

                    if (mediaEntry != null) {
                        if (tag != null && !matchesTag(tag, mediaJson)) {
                            continue;
                        }

                        if (minDate > 0) {
                            long mediaDate = mediaEntry.getDate();

                            if (mediaDate < minDate) {
                                continue;
                            }
                        }

                        mediaEntries.add(mediaEntry);
                        matchedCount++;
                    }
                } catch (Exception ex) {
                    error = new RuntimeException("error parsing instagram data entry", ex);
                }
            }
        } catch (Exception e) {
            error = new RuntimeException("error parsing instagram data", e);
        }

        // only fail if no entry could be parsed at all
        if (mediaEntries.isEmpty() && error != null) {
            // Thrown only when no entry survived; the kept error is the last one seen.
            throw error;
        }

        Collections.sort(mediaEntries, ISocialData.MEDIA_BY_DATE_COMPARATOR);

        // subList returns a view over mediaEntries, capped at maxCount.
        return mediaEntries.subList(0, Math.min(mediaEntries.size(), maxCount));
    }

    /**
     * Tag comparison is exact and case-sensitive against the "tags" array; e.g. tag "cat" against
     * ["Cat", "dog"] gives false, and a missing array gives false.
     */
    private boolean matchesTag(String tag, JsonObject mediaJson) {
        boolean result = true;
        if (tag != null) {
            if (mediaJson.has("tags")) {
                JsonArray tags = mediaJson.getAsJsonArray("tags");

                for (int i = 0; result && i < tags.size(); i++) {
                    if (tag.equals(tags.get(i).getAsString())) {
                        return result;
                    }
                }

                result = false;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Returns null when no standard_resolution URL is found; otherwise it copies id, counts, user
     * and caption into an InstagramMedia.
     */
    private static ISocialData parsePhotoEntry(JsonObject entry) {
        JsonObject images = entry.get("images").getAsJsonObject();
        String imageSrc = null;

        if (images != null) {
            JsonObject fieldObj = images.get("standard_resolution").getAsJsonObject();

            if (fieldObj != null) {
                imageSrc = fieldObj.get("url").getAsString();
            }

            if (imageSrc == null) {
                fieldObj = images.get("standard_resolution").getAsJsonObject();

                if (fieldObj != null) {
                    imageSrc = fieldObj.get("url").getAsString();
                }
            }
        }

        InstagramMedia media;

        if (images != null && imageSrc != null) {
            media = new InstagramMedia();
            media.setId(entry.get("id").getAsString());
            // created_time holds seconds as a string; multiplying by 1000 gives milliseconds, e.g.
            // "12" becomes 12000.
            media.setDate(Long.parseLong(entry.get("created_time").getAsString()) * 1000);
            media.setImageUrl(imageSrc);
            media.setLikeCount(entry.get("likes").getAsJsonObject().get("count").getAsInt());
            media.setCommentCount(entry.get("comments").getAsJsonObject().get("count").getAsInt());

            JsonObject userObj = entry.get("user").getAsJsonObject();

            if(userObj != null) {
                media.setUserId(userObj.get("id").getAsString());
                media.setUserName(userObj.get("username").getAsString());
                media.setUserPicUrl(userObj.get("profile_picture").getAsString());
            }

            JsonElement caption = entry.get("caption");

            // Captions that are JSON null are skipped; only objects have their text read.
            if (caption != null && caption.isJsonObject()) {
                media.setText(caption.getAsJsonObject().get("text").getAsString());
            }
        } else {
            AppContext.logger().warn(InstagramApi.class, "no image url found");
            media = null;
        }

        return media;
    }

    private void init(InstagramTokenData tokenData) {

        // valkeys is passed to the builder only when debug logging is enabled for this class,
        // otherwise null.
        OAuthParamBuilder oauthBuilder = new OAuthParamBuilder(appContext, new int[] {
                0,
                0,
                0,
                0,
                0
        }, appContext.getLogger().isDebug(this) ? valkeys : null);

        authParams = oauthBuilder.getOauthParameters(tokenData.token);
    }
}
