/*
 * Builds Yammer request URLs that go through the app server's backend proxy, and turns the
 * backend's JSON reply into a date-sorted, size-limited list of YammerMessage objects. The
 * constructor builds one query suffix holding the user id and URL-encoded token, and every URL it
 * produces ends with that suffix. Each returned HttpSource shares one YammerProxyInitializer,
 * which prepares every connection. Parsing runs from the File overload to the Reader overload,
 * which checks for error fields and builds a user map, then to the JsonArray overload, which calls
 * parseYammerItem for each message.
 */
package com.evbetia.player.model.widget.yammer;

import com.google.common.base.Charsets;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.app.service.AbstractHttpService;
import com.evbetia.player.model.update.HttpSource;
import com.evbetia.player.model.update.IHttpConnHandler;
import com.evbetia.player.model.widget.base.SocialMedia;
import com.evbetia.player.util.HttpUtil;
import com.evbetia.player.util.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

public class YammerApi {

	public static final String YAMMER_MEDIA_URI = "PlayerBackend/social/yammer/media";
	public static final String YAMMER_MESSAGES_URI = "PlayerBackend/social/yammer/messages";
	public static final String YAMMER_SERVICE_URI = "PlayerBackend/social/yammer/";

	/**
	 * If the reply contains either of these keys, parseMessages throws an IOException that carries
	 * that key's string value.
	 */
	static String FIELD_RESULT_NVERROR = "nverror";
	static String FIELD_RESULT_ERROR = "error";

	/**
	 * A user taken from the reply's "references" list, stored by id so that a message's sender_id
	 * can be resolved to a name and a picture URL.
	 */
	static class YammerUser {
		public final String id;
		public final String name;
		public final String userPicSource;
		public YammerUser(String id, String name, String userPicSource) {
			super();
			this.id = id;
			this.name = name;
			this.userPicSource = userPicSource;
		}
	}

	/**
	 * Connection handler attached to every HttpSource this API creates, so that both message
	 * fetches and media downloads carry the same headers.
	 */
	public static class YammerProxyInitializer implements IHttpConnHandler {

		IAppContext appContext;
		String creativeKey;

		public YammerProxyInitializer(String creativeKey, IAppContext appContext) {
			this.appContext = appContext;
			this.creativeKey = creativeKey;
		}

		@Override
		public void initConnection(HttpURLConnection connection) throws IOException {

			// SSL setup runs only for HTTPS connections, and it runs before the fetch headers for
			// creativeKey are added.
			if (connection instanceof HttpsURLConnection) {
				AbstractHttpService.setupSslConnection((HttpsURLConnection) connection);
			}
			appContext.getAccessService().setFetchHeaders(creativeKey, connection);
		}

		@Override
		public boolean onResponse(HttpURLConnection connection) throws IOException {
			return false;
		}
	}

	IAppContext appContext;
	String creativeKey;
	ObjectLogger log;
	final YammerTokenData tokenData;
	final String tokenParams;

	public YammerApi(IAppContext appContext, String creativeKey, YammerTokenData tokenData) {
		this.appContext = appContext;
		this.creativeKey = creativeKey;
		this.tokenData = tokenData;
		// The suffix starts with "&", so it must follow a query string that already has "?"; both
		// URL builders add a "?" parameter first. Only the token is URL-encoded.
		this.tokenParams = "&userId=" + tokenData.getUserId() + "&atk=" + HttpUtil.encodeUrl(tokenData.getToken());
		proxyInitializer = new YammerProxyInitializer(creativeKey, appContext);
		this.log = new ObjectLogger(appContext.getLogger(), this);
	}

	/**
	 * Assigned in the constructor and shared by every HttpSource this instance returns.
	 */
	YammerProxyInitializer proxyInitializer;

	public HttpSource getMessagesSource(String type, int maxCount) {
		// The server URL is used directly as the prefix, with no separator added, giving e.g.
		// <server>PlayerBackend/social/yammer/messages?messageType=<type>&limit=<maxCount>&userId=..&atk=..
		StringBuilder url = new StringBuilder(appContext.getAppServerUrl(null));
		url.append(YAMMER_MESSAGES_URI);
		url.append("?messageType=").append(type);
		url.append("&limit=").append(maxCount);
		url.append(tokenParams);
		return new HttpSource(url.toString(), proxyInitializer);
	}

	public List<YammerMessage> parseMessages(File file, int maxItems) throws IOException {
		// The file is decoded as UTF-8, and the finally block closes the reader even when parsing
		// throws.
		Reader input = new BufferedReader(new InputStreamReader(new FileInputStream(file), Strings.UTF8));
		try {
			return parseMessages(input, maxItems);
		} finally {
			input.close();
		}
	}

	public List<YammerMessage> parseMessages(Reader input, int maxCount) throws IOException {
		JsonElement resultData = new JsonParser().parse(input);
		// A root that is an array, a primitive or JSON null is rejected here.
		if (!resultData.isJsonObject()) {
			throw new IOException("error parsing yammer data: " + resultData.toString());
		}
		JsonObject resultObject = resultData.getAsJsonObject();
		// "error" is checked before "nverror", so when both keys are present the message comes
		// from "error".
		if (resultObject.get(FIELD_RESULT_ERROR) != null) {
			throw new IOException("error fetching yammer data: " + resultData.getAsJsonObject().get(FIELD_RESULT_ERROR).getAsString());
		} else if (resultObject.get(FIELD_RESULT_NVERROR) != null) {
			throw new IOException("error fetching yammer data: " + resultData.getAsJsonObject().get(FIELD_RESULT_NVERROR).getAsString());
		} else {
			Map<String, YammerUser> userRef = new HashMap<String, YammerUser>();
			// "references" is optional. Each user-type entry must have mugshot_url_template, id
			// and full_name. The {width} and {height} placeholders are filled in to request a
			// 256x256 picture, and a later entry with the same id replaces an earlier one.
			if (resultObject.has("references")) {
				JsonArray references = resultObject.get("references").getAsJsonArray();
				for (int i = 0; i < references.size(); i++) {
					JsonObject refObj = references.get(i).getAsJsonObject();
					if (refObj.has("type") && "user".equals(refObj.get("type").getAsString())) {
						String userPic = refObj.get("mugshot_url_template").getAsString().replace("{width}", "256").replace("{height}", "256");
						YammerUser yamUser = new YammerUser(refObj.get("id").getAsString(), refObj.get("full_name").getAsString(), userPic);
						userRef.put(yamUser.id, yamUser);
					}
				}
			}
			// The reply must contain a "messages" array for parsing to continue.
			JsonArray elements = resultData.getAsJsonObject().getAsJsonArray("messages");
			return parseMessages(elements, maxCount, userRef);
		}
	}

	public List<YammerMessage> parseMessages(JsonArray elements, int maxCount, Map<String, YammerUser> userRef) throws IOException {
		// A maxCount of 0 means the default of 10 messages.
		if (maxCount == 0) {
			maxCount = 10;
		}
		// The initial capacity is capped at 20 and only sizes the list; it does not limit how many
		// messages are added.
		List<YammerMessage> result = new ArrayList(Math.min(elements.size(), 20));
		int i = 0;

		// The body runs once. It parses every element and drops null results, then sorts by date,
		// then cuts from the tail. For example, 15 valid messages with maxCount 0 leave the first
		// 10 in comparator order.
		while (true) {
			while (i < elements.size()) {
				YammerMessage yammerEntry = parseYammerItem(elements.get(i).getAsJsonObject(), userRef);
				if (yammerEntry != null) {
					result.add(yammerEntry);
				}
				++i;
			}
			Collections.sort(result, SocialMedia.MEDIA_BY_DATE_COMPARATOR);
			while (result.size() > maxCount) {
				result.remove(result.size() - 1);
			}
			return result;
		}
	}

	/**
	 * A single shared instance. The pattern expects created_at strings in the form year/month/day
	 * hours:minutes:seconds followed by a numeric zone offset.
	 */
	static final FastDateFormat YAMMER_DATE_PARSER = FastDateFormat.getInstance("yyyy/MM/dd HH:mm:ss Z", Locale.ENGLISH);

	/**
	 * The fields id, created_at and sender_id are required. This returns null when the message
	 * ends up with blank text and no photos. A malformed created_at is logged and rethrown as an
	 * IOException.
	 */
	public YammerMessage parseYammerItem(JsonObject entry, Map<String, YammerUser> userRef) throws IOException {
		try {
			YammerMessage yammerItem = new YammerMessage();
			yammerItem.setId(entry.get("id").getAsString());
			yammerItem.setDate(YAMMER_DATE_PARSER.parse(entry.get("created_at").getAsString()).getTime());
			yammerItem.setUserId(entry.get("sender_id").getAsString());
			// When the sender is unknown, the message is still kept, but without a user name or
			// picture.
			YammerUser yamUser = userRef.get(yammerItem.getUserId());
			if (yamUser != null) {
				yammerItem.setUserName(yamUser.name);
				yammerItem.setUserPicUrl(this.prepareMediaSource(yamUser.userPicSource));
			} else {
				log.warn("no user ref found for id " + yammerItem.getUserId());
			}

			// The text is built from body.plain, then each praise description and comment, then
			// each poll answer, joined with " \n".
			StringBuilder messageText = new StringBuilder();
			if (entry.has("body")) {
				JsonObject body = entry.get("body").getAsJsonObject();
				if (body.has("plain")) {
					messageText.append(body.get("plain").getAsString());
				}
			}

			List<CharSequence> photos = new ArrayList();
			if (entry.has("attachments")) {
				JsonArray attachments = entry.get("attachments").getAsJsonArray();

				for (int i = 0; i < attachments.size(); ++i) {
					JsonObject attachment = attachments.get(i).getAsJsonObject();
					if (attachment.has("type")) {
						String attachmentType = attachment.get("type").getAsString();
						if ("image".equals(attachmentType)) {
							// Only image attachments add photos, each through prepareMediaSource.
							// Attachment types other than image and praise are ignored.
							photos.add(this.prepareMediaSource(attachment.get("download_url").getAsString()));
						} else if ("praise".equals(attachmentType)) {
							String text = attachment.get("description").getAsString();
							if (!StringUtils.isEmpty(text)) {
								// Praise texts add a separator only when text already exists, so a
								// praise-only message does not start with " \n".
								if (messageText.length() != 0) {
									messageText.append(" \n");
								}

								messageText.append(text);
							}

							text = attachment.get("comment").getAsString();
							if (!StringUtils.isEmpty(text)) {
								if (messageText.length() != 0) {
									messageText.append(" \n");
								}

								messageText.append(text);
							}
						}
					}
				}
			}

			if (entry.has("poll_options")) {
				JsonArray pollOptions = entry.get("poll_options").getAsJsonArray();

				for (int i = 0; i < pollOptions.size(); ++i) {
					JsonObject pollOption = pollOptions.get(i).getAsJsonObject();
					if (pollOption.has("answer")) {
						String pollAnswer = pollOption.get("answer").getAsString();
						if (!StringUtils.isEmpty(pollAnswer)) {
							// Here the separator is added even when the text is empty, so a
							// message made only of poll answers starts with " \n".
							messageText.append(" \n");
							messageText.append(pollAnswer);
						}
					}
				}
			}

			// A message whose text is only whitespace and has no photos returns null. The caller
			// then drops it.
			if (!StringUtils.isBlank(messageText) || !photos.isEmpty()) {
				if (!photos.isEmpty()) {
					// The first photo becomes the main image, and the full list is kept as the
					// image sources.
					yammerItem.setImageUrl(photos.get(0));
					yammerItem.setImageSources(photos);
				}

				yammerItem.setText(messageText.toString());
				return yammerItem;
			} else {
				return null;
			}
		} catch (ParseException ex) {
			log.error("can't parse json entry", ex);
			// The log line and the exception message show only the first 10 characters of the
			// entry; the full entry is logged on a separate line.
			String errMsg = "can't parse json entry '" + entry.toString().substring(0, 10) + "...' to yammer item";
			log.error(errMsg + ", full entry: " + entry.toString());
			throw new IOException(errMsg, ex);
		}
	}

	protected CharSequence prepareMediaSource(String s) {
		CharSequence sequence = s;
		if (s != null && s.startsWith("https://www.yammer.com")) {
			StringBuilder url = new StringBuilder(appContext.getAppServerUrl(null));
			url.append(YAMMER_MEDIA_URI);
			url.append("?burl=");
			url.append(Strings.base64(s.getBytes(Charsets.UTF_8)));
			url.append(tokenParams);
			sequence = new HttpSource(url.toString(), proxyInitializer);
		}

		return sequence;
	}
}
