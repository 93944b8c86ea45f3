/*
 * Builds Twitter REST API v1.1 request URLs and turns the JSON responses into TwitterEntry
 * objects. search or getUserTimeline fills a TwitterRequest with the path, the full url and the
 * name of the field holding the tweet array. After the response is saved to a file, parseResult
 * runs it through the parseTweets overloads. These read the JSON, reject an nverror payload, pick
 * the array and convert each element with parseTwitterItem up to a limit.
 */
package com.evbetia.player.model.widget.twitter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.util.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

public class TwitterApi {

    private static final String TWITTER_API_URL = "https://api.twitter.com/1.1/";
    private static final String TWITTER_SEARCH_URI = "search/tweets.json";
    private static final String TWITTER_USER_TIMELINE_URI = "statuses/user_timeline.json";

	static final String JSON_TW_ID = "id";
	static final String JSON_TW_ENTITIES = "entities";
	static final String JSON_TW_ENTITY_MEDIA = "media";
	static final String JSON_TW_ENTITY_MEDIA_TYPE = "type";
	static final String JSON_TW_ENTITY_MEDIA_PHOTO_TYPE = "photo";
	static final String JSON_TW_ENTITY_MEDIA_URL = "media_url";
	static final String JSON_TW_ENTITY_URLS = "urls";
	static final String JSON_TW_TEXT = "text";
	static final String JSON_TW_DATE = "created_at";
	static final String JSON_TW_USER = "user";
	static final String JSON_TW_USER_ID = "id";
	static final String JSON_TW_USER_NAME = "screen_name";
	static final String JSON_TW_USER_IMAGE = "profile_image_url";
	static String FIELD_RESULT_ERROR = "nverror";

	/**
	 * Parses created_at values laid out as weekday, month, day, time, numeric zone offset and
	 * year; the English locale keeps day and month names independent of the device language.
	 */
	static final FastDateFormat TWITTER_DATE_PARSER = FastDateFormat.getInstance("EEE MMM dd HH:mm:ss ZZZZZ yyyy", Locale.ENGLISH);

	/**
	 * Plain request holder: the no-arg constructor leaves every field null until init runs,
	 * normally via search or getUserTimeline. tweetsField is null when the response body is itself
	 * the tweet array.
	 */
	public static class TwitterRequest {
        String request;
        String url;
		String tweetsField;

        public TwitterRequest() {
        }

        public TwitterRequest(String request, String tweetsCollectionField) {
            init(request, tweetsCollectionField);
        }

		public void init(String request, String tweetsCollectionField) {
            this.request = request;
            // The url is the API base plus the relative request, e.g.
            // init("search/tweets.json?q=x", ...) yields the base followed by that path and query.
            url = TWITTER_API_URL + request;
			this.tweetsField = tweetsCollectionField;
        }

		public void initToken(TwitterTokenData widgetTokenData) {
			// nothing to do here: override them in subclasses
		}

		public void getRequestHeaders(IAppContext appContext, TwitterTokenData widgetTokenData, Map<String, String> headers) {
			// nothing to do here: override them in subclasses
        }

        public String getRequest() {
            return request;
        }
        public String getUrl() {
            return url;
        }

        public List<TwitterEntry> parseResult(final File file, int maxItems) throws IOException {
            return parseTweets(file, maxItems, this.tweetsField);
        }
    }

	/**
	 * Each '+' in the encoded query is rewritten to %20. tweet_mode=extended is requested because
	 * parseTwitterItem reads full_text, and search results arrive wrapped in a statuses field.
	 */
	public void search(String query, int maxCount, TwitterRequest res) {
		res.init(TWITTER_SEARCH_URI + "?q=" + Strings.encodeUrl(query).replace("+", "%20") 
				+ "&include_entities=true&tweet_mode=extended&result_type=recent&count=" + Integer.toString(maxCount), "statuses");
    }

    /**
     * Passes a null field name because the timeline response is a bare JSON array; retweets and
     * replies are excluded by the query.
     */
    public void getUserTimeline(int maxCount, TwitterRequest res) {
        res.init(TWITTER_USER_TIMELINE_URI + "?include_rts=false&include_entities=true&tweet_mode=extended&exclude_replies=true&count=" + Integer.toString(maxCount), null);
    }

	public static List<TwitterEntry> parseTweets(File file, int maxItems, String tweetsCollectionField) throws IOException {
		Reader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), Strings.UTF8));
		try {
			return parseTweets(reader, maxItems, tweetsCollectionField);
		} finally {
			reader.close();
		}

	}

	public static List<TwitterEntry> parseTweets(Reader reader, int maxItems) throws IOException {
		return parseTweets(reader, maxItems, null);
	}

	public static List<TwitterEntry> parseTweets(Reader reader, int maxItems, String tweetsCollectionField) throws IOException {
		JsonElement resultData = new JsonParser().parse(reader);
		// An object carrying nverror is reported as an IOException with that field's text, instead
		// of being parsed as tweets.
		if (resultData.isJsonObject() && resultData.getAsJsonObject().get(FIELD_RESULT_ERROR) != null) {
			throw new IOException("error fetching twitter data: " + resultData.getAsJsonObject().get(FIELD_RESULT_ERROR).getAsString());
		}
		JsonArray entries;
		// An empty field name is treated like null, so the top-level element must then be an
		// array.
		if (!StringUtils.isEmpty(tweetsCollectionField)) {
			entries = resultData.getAsJsonObject().getAsJsonArray(tweetsCollectionField);
		} else {
			entries = resultData.getAsJsonArray();
		}
		return parseTweets(entries, maxItems);
	}

	public static List<TwitterEntry> parseTweets(JsonArray entries, int maxItems) throws IOException {
		// maxItems bounds the entries examined, not the tweets returned: with maxItems 5 and two
		// of the first five entries rejected, three tweets come back. The cap of 20 only limits
		// the initial capacity.
		List<TwitterEntry> tweets = new ArrayList<TwitterEntry>(Math.min(maxItems, 20));
		for(int i = 0; i < entries.size() && i < maxItems; i++) {
			TwitterEntry twitterEntry = parseTwitterItem(entries.get(i).getAsJsonObject());
			if (twitterEntry != null) {
				tweets.add(twitterEntry);
			}
		}
		return tweets;
	}

	public static TwitterEntry parseTwitterItem(JsonObject jTweet) throws IOException {
		try {
			JsonElement juser = jTweet.get(JSON_TW_USER);
			String text = jTweet.get("full_text").getAsString();
			TwitterEntry te;
			// A tweet with empty full_text or no user object yields null, which parseTweets skips.
			if (StringUtils.isEmpty(text) || juser == null || !juser.isJsonObject()) {
				te = null;
			} else {
				te = new TwitterEntry();
				te.setId(jTweet.get(JSON_TW_ID).getAsString());
				te.setDate(TWITTER_DATE_PARSER.parse(jTweet.get(JSON_TW_DATE).getAsString()).getTime());
				JsonObject user = juser.getAsJsonObject();
				te.setUserId(user.get(JSON_TW_USER_ID).getAsString());
				te.setUserName(user.get(JSON_TW_USER_NAME).getAsString());
				String userPicUrl = user.get(JSON_TW_USER_IMAGE).getAsString();
				// Removes the _normal size suffix from the picture url, e.g. a name ending
				// pic_normal.jpg becomes pic.jpg.
				if (userPicUrl != null)
					userPicUrl = userPicUrl.replace("_normal", "");
				te.setUserPicUrl(userPicUrl);
				JsonObject tEntities = jTweet.getAsJsonObject(JSON_TW_ENTITIES);
				List<CharSequence> sources = new ArrayList<>();
				if (tEntities != null) {
					// check for media
					JsonArray jmEntries = tEntities.getAsJsonArray(JSON_TW_ENTITY_MEDIA);
					// Only media of type photo are collected, in array order; the first one
					// becomes imageUrl.
					if (jmEntries != null && jmEntries.size() > 0) {
						for (int i = 0; i < jmEntries.size(); i++) {
							JsonElement jmediaEntry = jmEntries.get(i);
							if (jmediaEntry.isJsonObject()) {
								JsonObject jmedia = jmediaEntry.getAsJsonObject();
								String mediaType = jmedia.get(JSON_TW_ENTITY_MEDIA_TYPE).getAsString();
								if (JSON_TW_ENTITY_MEDIA_PHOTO_TYPE.equals(mediaType)) {
									sources.add(jmedia.get(JSON_TW_ENTITY_MEDIA_URL).getAsString());
								}
							}
						}
					}
					// check for external urls
					JsonArray jUrls = tEntities.getAsJsonArray(JSON_TW_ENTITY_URLS);
					if (jUrls != null && jUrls.size() > 0) {
						for (int i = 0; i < jUrls.size(); i++) {
							JsonObject jUrl = jUrls.get(i).getAsJsonObject();
							String shortUrl = jUrl.get("url").getAsString();
							String longUrl = jUrl.get("expanded_url").getAsString();
							// Each shortened url in the text is replaced by its expanded_url, so
							// the stored text carries the full links.
							text = text.replace(shortUrl, longUrl);
						}
					}
				}
				te.setImageSources(sources);
				if (!sources.isEmpty()) {
					te.setImageUrl(sources.get(0));
				}
				te.setText(text);
			}
			return te;
		} catch (ParseException ex) {
			AppContext.logger().error(TwitterApi.class, "can't parse json entry", ex);
			String errMsg = "can't parse json entry '" + jTweet.toString().substring(0, 10) + "...' to twitter item";
			AppContext.logger().error(TwitterApi.class, errMsg + ", full entry: " + jTweet.toString());
			throw new IOException(errMsg, ex);
		}
	}
}
