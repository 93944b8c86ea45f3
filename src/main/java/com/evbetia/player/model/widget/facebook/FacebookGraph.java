/*
 * Builds backend request URLs for the photos of chosen albums and turns the JSON reply into media
 * entries sorted by date. Each query builder first checks the token with validateToken, then
 * appends album ids, the detail flag, the limit and the player parameters before resolving the
 * path against the app server URL. The parser reads an object keyed by album, collects each photo
 * under photos.data, filters by a minimum date, sorts, and caps the count. A top-level "nverror"
 * key becomes FacebookServerException, and getSafeMessage masks token parameters in text.
 */
package com.evbetia.player.model.widget.facebook;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.util.HttpUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Reader;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

public class FacebookGraph {
  public static final String FB_SERVICE_URI = "/PlayerBackend/social/facebook/"; 
  /**
   * Parses timestamps with a numeric zone offset such as +0000; FastDateFormat is thread-safe, so
   * one shared static instance serves all calls.
   */
  final static FastDateFormat FB_DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);

  /**
   * Thrown by parseAlbumPhotoMediaResults when the reply has "nverror"; since no entries are
   * collected in that branch, such a reply always throws.
   */
  public static class FacebookServerException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FacebookServerException(String msg) {
      super(msg);
    }
  }
  
  // matches token parameters so they can be masked out of messages
  static Pattern TOKEN_REPLACE_REGEX = Pattern.compile("(access_token|accessToken|_nc_token|_nc_ftoken|atk)=[^&=\\s]*");
  
  /**
   * Throws AccessExpired if userId, token or appId is blank or the token is expired, so no URL is
   * ever built for an unusable token.
   */
  private static void validateToken(FacebookTokenData tokenData) {
    if (!tokenData.isValid()) {
      throw new AccessExpired("Facebook access has expired, please reselect album to renew");
    }
  }
  
  /**
   * Requests photos with detail=false; parseAlbumPhotoResults reads only the image URL of each
   * entry.
   */
  public static String getAlbumPhotoUrlsQueryUrl(IAppContext appContext, FacebookTokenData tokenData, List<String> albumIds, int limit) {
    return getAlbumPhotoMediaQueryUrl(appContext, tokenData, albumIds, limit, false);
  }

  public static String getAlbumPhotoMediaQueryUrl(IAppContext appContext, FacebookTokenData tokenData, List<String> albumIds, int limit) {
    return getAlbumPhotoMediaQueryUrl(appContext, tokenData, albumIds, limit, true);
  }
  
  /**
   * For albumIds [a, b], limit 5 and fetchDetail true, the path gets
   * "albumIds=a,b&detail=true&limit=5" followed by the player parameters.
   */
  public static String getAlbumPhotoMediaQueryUrl(IAppContext appContext, FacebookTokenData tokenData, List<String> albumIds, int limit, boolean fetchDetail) {
    validateToken(tokenData);
    StringBuilder photosQuery = new StringBuilder(FB_SERVICE_URI);
    photosQuery.append("/albumPhotos");
    photosQuery.append("?albumIds=").append(StringUtils.join(albumIds, ","));
    photosQuery.append("&detail=").append(fetchDetail);
    photosQuery.append("&limit=").append(limit);
    photosQuery.append("&");
    appendPlayerParams(appContext, tokenData, photosQuery);
    return appContext.getAppServerUrl(photosQuery.toString());
  }

  /**
   * The FileReader is opened before the try, so FileNotFoundException escapes directly; close
   * errors are swallowed so a parse exception keeps its cause.
   */
  public static List<CharSequence> parseAlbumPhotoResults(File file, int maxCount) throws FileNotFoundException {
    Reader in = new FileReader(file);
    try {
      return parseAlbumPhotoResults(in, maxCount);
    } finally {
      try { in.close(); } catch (Exception ignore) {}
    }
  }
  
  /**
   * Passes a null minDate, so no date filter applies, and keeps only image URLs in the sorted
   * order.
   */
  public static List<CharSequence> parseAlbumPhotoResults(Reader in, int maxCount) {
    final List<CharSequence> urls = new LinkedList<CharSequence>();
    final List<ISocialData> results = parseAlbumPhotoMediaResults(in, maxCount, null);
    for (ISocialData resultMedia : results) {
      urls.add(resultMedia.getImageUrl());
    }
    return urls;
  }

  public static List<ISocialData> parseAlbumPhotoMediaResults(Reader in, int maxCount, Long minDate) {
    RuntimeException error = null;
    final List<ISocialData> mediaEntries = new LinkedList<ISocialData>();
    try {
      final JsonElement resultData = new JsonParser().parse(in);
      JsonObject data = resultData.getAsJsonObject();
      if (!data.has("nverror")) {
        // Each top-level value must be an album object; any other shape throws and is wrapped by
        // the catch below.
        for (Map.Entry<String, JsonElement> albumEntry : data.entrySet()) {
          JsonObject album = albumEntry.getValue().getAsJsonObject();
          if (album.has("photos")) {
            JsonObject photos = album.getAsJsonObject("photos");
            if (photos.has("data")) {
              JsonArray photosArray = photos.get("data").getAsJsonArray();
              for (int i = 0 ; i < photosArray.size() ; i++){
                ISocialData mediaEntry = parsePhotoMedia(photosArray.get(i).getAsJsonObject());
                if (mediaEntry != null) {
                  // A null or non-positive minDate keeps every entry; with minDate 1000, an entry
                  // dated 999 is dropped and one dated 1000 kept.
                  if (minDate == null || minDate <= 0 || mediaEntry.getDate() >= minDate) {
                    mediaEntries.add(mediaEntry);
                  }
                }
              }
            }
          }
        }
        // Sorting happens before truncation, so the cap keeps the first entries in comparator
        // order. The result is a view of the list. A negative maxCount makes subList throw, and
        // the catch then lets the whole sorted list be returned if it is non-empty.
        Collections.sort(mediaEntries, ISocialData.MEDIA_BY_DATE_COMPARATOR);
        return mediaEntries.subList(0, Math.min(mediaEntries.size(), maxCount));
      } else {
        String errorMsg = data.get("nverror").getAsString();
        // An HTTP 400 text is replaced with a hint to log in again.
        if (errorMsg.contains("error 400"))
          errorMsg = "invalid Facebook login, please login in Studio widget";
        error = new FacebookServerException(errorMsg);
      }
    } catch (Exception e) {
      error = new RuntimeException("error parsing albums", e);
    }
    // Partial results win over an error: the error is thrown only when nothing was collected.
    if (mediaEntries.isEmpty() && error != null) {
      throw error;
    }
    return mediaEntries;
  }

  /**
   * "id" and "source" are required, since a missing key makes get return null and the call fails.
   * A bad date is only logged, so the entry is still returned without a date set.
   */
  public static ISocialData parsePhotoMedia(JsonObject media) {
    FacebookMedia fbMedia = new FacebookMedia();
    fbMedia.setId(media.get("id").getAsString());
    fbMedia.setImageUrl(media.get("source").getAsString());
    if (media.has("name")) {
      fbMedia.setText(media.get("name").getAsString());
    }
    
    try {
      fbMedia.setDate(FB_DATE_FORMAT.parse(media.get("created_time").getAsString()).getTime());
    } catch (Exception ex) {
      AppContext.logger().error(FacebookGraph.class, "can't parse FB date", ex);
    }
    if (media.has("from")) {
      fbMedia.setUserId(media.getAsJsonObject("from").get("id").getAsString());
    }
    return fbMedia;
  }
  
  /**
   * Only the token is URL-encoded; userId and the access service fetch params are appended as they
   * are.
   */
  public static void appendPlayerParams(IAppContext appContext, FacebookTokenData tokenData, StringBuilder out) {
    out.append("&atk=").append(HttpUtil.encodeUrl(tokenData.token));
    out.append("&userId=").append(tokenData.userId);
    out.append("&").append(appContext.getAccessService().getFetchParams());
  }

  static class AccessExpired extends RuntimeException {
    private static final long serialVersionUID = 1L;
    public AccessExpired(String message) {
      super(message);
    }
  }
  
  /**
   * Replaces the whole key=value pair: "x?atk=abc&y=1" becomes "x?**&y=1".
   */
  public static String getSafeMessage(String message) {
    return TOKEN_REPLACE_REGEX
      .matcher(message)
      .replaceAll("**")
    ;
  }
}
