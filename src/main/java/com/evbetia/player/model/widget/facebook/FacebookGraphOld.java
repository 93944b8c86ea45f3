/*
 * Builds FQL query URLs for the Graph endpoint and parses replies whose top-level "data" array
 * holds photo rows. The query builders write a SELECT on the photo table filtered by album ids,
 * ordered by modified desc unless told otherwise, and limited, then URL-encode it and append it to
 * GRAPH_URL. The parsers read either just src_big or full media rows. They go on past per-row
 * failures and throw only when nothing was read. Unlike FacebookGraph, results keep the order the
 * query returned.
 */
package com.evbetia.player.model.widget.facebook;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbetia.player.model.widget.base.ISocialData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

public class FacebookGraphOld {
  public static final String ALBUMS_RESULT_EVENT = "facebookAlbumsResult";
  public static final String ALBUMS_FAULT_EVENT = "facebookAlbumsFault";
  public static final String PICTURE_NORMAL = "normal";
  public static final String PICTURE_THUMBNAIL = "thumbnail";
  public static final String PICTURE_COVER = "album";
  /**
   * The order constants are inserted verbatim after "order by" in the generated FQL.
   */
  public static final String PHOTOS_ORDER_BY_MODIFIED = "modified desc";
  public static final String PHOTOS_ORDER_BY_COMMENTS = "comment_info.comment_count desc";
  public static final String GRAPH_URL = "https://graph.facebook.com/"; 

  /**
   * UTF-8 is a charset every Java platform must support, so the encoding exception cannot occur in
   * practice.
   */
  private static String getPublicFqlUrl(FacebookTokenData tokenData, String fql) {
    try {
      fql = URLEncoder.encode(fql, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      // do nothing
    }
    return GRAPH_URL + "/" + "fql?q=" + fql;
  }
  
  /**
   * A limit of zero or less becomes "LIMIT 1"; a null orderBy falls back to
   * PHOTOS_ORDER_BY_MODIFIED.
   */
  public static String getAlbumPhotoUrlsQueryUrl(FacebookTokenData tokenData, List<String> albumIds, int limit, String orderBy) {
    String order = orderBy == null ? PHOTOS_ORDER_BY_MODIFIED : orderBy;
    String fql = "SELECT src_big FROM photo WHERE album_object_id in (" + getFqlIdStr(albumIds) + ") order by " + order;
    fql = fql + " LIMIT " + (limit <= 0 ? 1 : limit);
    return getPublicFqlUrl(tokenData, fql);
  }

  /**
   * Selects the extra columns that parsePhotoMedia reads, including nested like and comment
   * counts.
   */
  public static String getAlbumPhotoMediaQueryUrl(FacebookTokenData tokenData, List<String> albumIds, int limit, String orderBy) {
    String order = orderBy == null ? PHOTOS_ORDER_BY_MODIFIED : orderBy;
    String fql = "SELECT object_id,created,owner,src_big,caption,comment_info.comment_count,like_info.like_count FROM photo WHERE album_object_id in (" + getFqlIdStr(albumIds) + ")"
      + " order by " + order;
    fql = fql + " LIMIT " + (limit <= 0 ? 1 : limit);
    return getPublicFqlUrl(tokenData, fql);
  }

  /**
   * ["1","2"] gives "'1','2'"; an empty list gives "0", so the IN clause stays valid but matches
   * no album id.
   */
  public static String getFqlIdStr(List<String> ids) {
    String idsStr = "" + (ids.isEmpty() ? "0" : "'"+ids.get(0)+"'");
    for (int i = 1; i < ids.size(); i++) {
      idsStr += ",'";
      idsStr += ids.get(i);
      idsStr += "'";
    }
    return idsStr;
  }

  public static List<String> parseAlbumPhotoResults(File file) throws FileNotFoundException {
    Reader in = new FileReader(file);
    try {
      return parseAlbumPhotoResults(in);
    } finally {
      try { in.close(); } catch (Exception ignore) {}
    }
  }
  
  /**
   * A bad row records an error and the loop goes on; only the last error survives, and it is
   * thrown only if no URL was collected.
   */
  public static List<String> parseAlbumPhotoResults(Reader in) {
    RuntimeException error = null;
    final List<String> urls = new LinkedList<String>();
    try {
      final JsonElement resultData = new JsonParser().parse(in);
      final JsonElement photoData = resultData.getAsJsonObject().get("data");
      final JsonArray urlEntries = photoData.getAsJsonArray();
      for (int i = 0 ; i < urlEntries.size() ; i ++){
        try {
          String url = urlEntries.get(i).getAsJsonObject().get("src_big").getAsString();
          urls.add(url);
        } catch (Exception ex) {
          error = new RuntimeException("error parsing source property", ex);
        }
      }
    } catch (Exception e) {
      error = new RuntimeException("error parsing albums", e);
    }
    if (urls.isEmpty() && error != null) {
      throw error;
    }
    return urls;
  }

  public static List<ISocialData> parseAlbumPhotoMediaResults(String json, int maxCount, Long minDate) {
    RuntimeException error = null;
    final List<ISocialData> mediaEntries = new LinkedList<ISocialData>();
    try {
      final JsonElement resultData = new JsonParser().parse(json);
      final JsonElement photoData = resultData.getAsJsonObject().get("data");
      final JsonArray urlEntries = photoData.getAsJsonArray();
      // A positive maxCount stops the loop once that many entries are kept; zero or less means no
      // cap.
      for (int i = 0 ; i < urlEntries.size() && (maxCount <= 0 || mediaEntries.size() < maxCount) ; i ++){
        try {
          ISocialData mediaEntry = parsePhotoMedia(urlEntries.get(i).getAsJsonObject());
          if (mediaEntry != null) {
            // A minDate of zero or less disables the date filter.
            if (minDate <= 0 || mediaEntry.getDate() >= minDate) {
              mediaEntries.add(mediaEntry);
            }
          }
        } catch (Exception ex) {
          error = new RuntimeException("error parsing source property", ex);
        }
      }
    } catch (Exception e) {
      error = new RuntimeException("error parsing albums", e);
    }
    if (mediaEntries.isEmpty() && error != null) {
      throw error;
    }
    return mediaEntries;
  }

  /**
   * object_id, src_big, created, caption and owner are required. like_info and comment_info are
   * read only when present as objects.
   */
  public static ISocialData parsePhotoMedia(JsonObject media) {
    FacebookMedia fbMedia = new FacebookMedia();
    fbMedia.setId(media.get("object_id").getAsString());
    fbMedia.setImageUrl(media.get("src_big").getAsString());
    // "created" is in Unix seconds, so "1500000000" becomes 1500000000000 milliseconds.
    fbMedia.setDate(Long.parseLong(media.get("created").getAsString()) * 1000);
    fbMedia.setText(media.get("caption").getAsString());
    fbMedia.setUserId(media.get("owner").getAsString());
    JsonElement data = media.get("like_info");
    if (data != null && data.isJsonObject()) {
      fbMedia.setLikeCount(data.getAsJsonObject().get("like_count").getAsInt());
    }
    data = media.get("comment_info");
    if (data != null && data.isJsonObject()) {
      fbMedia.setCommentCount(data.getAsJsonObject().get("comment_count").getAsInt());
    }
    return fbMedia;
  }

  /**
   * Cuts everything after the token key: "u?access_token=abc&x=1" becomes "u?access_token=****".
   * The second check covers the "access_token:" form and also rewrites it with "=".
   */
  public static String getSafeMessage(String message) {
    int tokenPos = message.indexOf("access_token=");
    if (tokenPos >= 0) {
      message = message.substring(0, tokenPos) + "access_token=****";
    }
    tokenPos = message.indexOf("access_token:");
    if (tokenPos >= 0) {
      message = message.substring(0, tokenPos) + "access_token=****";
    }
    return message;
  }

}
