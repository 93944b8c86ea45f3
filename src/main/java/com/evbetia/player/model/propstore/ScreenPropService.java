/*
 * Binds one named property set, fetched from the prop store by screen key, name and key, into the
 * screen property map under the property name. The service is active only when both name and key
 * are non-blank; only then does it build a cache prefix, a ScreenPropUpdateInfo tracker and an
 * HTTP update handler. Response headers from its own requests, or from screen requests passed to
 * processScreenHeaders, invalidate the tracker. performUpdate then reloads content, refreshes only
 * the update metadata, or loads from cache on the first run. Loaded JSON is validated before it is
 * written into the tree, and updateInfo is the lock for all of this tracker access.
 */
package com.evbetia.player.model.propstore;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.script.ValueTree;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.HttpUpdateHandler;
import com.evbetia.player.model.update.IHttpConnHandler;
import com.evbetia.player.model.update.UpdateException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ScreenPropService extends ModelElement<ScreenPropService> {
	/**
	 * These Prop-* request headers let a screen request carry this property's conditional-fetch
	 * state; addScreenHeaders sends them.
	 */
	static final String REQUEST_HEADER_PROP_NAME = "Prop-Name";
	static final String REQUEST_HEADER_PROP_KEY = "Prop-Key";
	static final String REQUEST_HEADER_PROP_IF_NONE_MATCH = "Prop-If-None-Match";
	static final String REQUEST_HEADER_PROP_IF_UPDATED_SINCE = "Prop-If-Updated-Since";

	static final String REQUEST_HEADER_IF_NONE_MATCH = "If-None-Match";

	/**
	 * PropConnectionHandler reads ETag and Prop-Last-Updated, and processScreenHeaders reads the
	 * Prop-* headers, including Prop-Error.
	 */
	static final String HEADER_ETAG = "ETag";
	static final String HEADER_PROP_ETAG = "Prop-Etag";
	static final String HEADER_PROP_LAST_UPDATED = "Prop-Last-Updated";
	static final String HEADER_PROP_LAST_UPDATED_SRC_TIME = "Prop-Update-Src-Ts";
	static final String HEADER_PROP_LAST_UPDATED_SRC = "Prop-Update-Src";
	static final String HEADER_PROP_ERROR = "Prop-Error";

	/**
	 * The tree shows the property key as its display value.
	 */
	private final ValueTree properties = new ValueTree() {
		@Override
		public String getDisplayValue() {
			return propKey;
		}
	};

	private final IAppContext appContext;

	// Property name and key
	private final String screenKey;
	private final String propName;
	private final String propKey;

	private RemoteEventPropertiesStore remoteEventPropertiesStore;

	/**
	 * When the service is inactive, cachePrefix, updateInfo and updateHandler are all null, so
	 * each path that uses them checks isActive first.
	 */
	private final boolean isActive;
	private final String cachePrefix;
	private final ScreenPropUpdateInfo updateInfo;
	private final PropStoreUpdateHandler updateHandler;

	public ScreenPropService(IAppContext appContext, String screenKey, String propName, String propKey,
			Map<String, ValueTree> screenProperties) {
		this.appContext = appContext;
		this.screenKey = screenKey;
		this.propName = propName;
		this.propKey = propKey;
		this.remoteEventPropertiesStore = appContext.getRemoteEventPropertiesStore();

		boolean hasPropName = !StringUtils.isBlank(propName);
		boolean hasPropKey = !StringUtils.isBlank(propKey);
		isActive = hasPropName && hasPropKey;

		// A name without a key still puts the tree into the map, so the name resolves, but a
		// warning is recorded and no updates run. Without a name, nothing is registered.
		if (hasPropName && !hasPropKey) {
			setErrorText("Warning: no property key for " + propName);
		}

		if (hasPropName) {
			screenProperties.put(propName, properties);
		}

		if (isActive) {
			// The prefix has the form "propstr.<screenKey>.<short name>.<short key>.", and the
			// handler's cache name appends "prop" to it.
			cachePrefix = "propstr." + screenKey + "."
					+ HttpBinaryUpdateHandler.createShortASCIICacheName(propName) + "."
					+ HttpBinaryUpdateHandler.createShortASCIICacheName(propKey) + ".";
			updateInfo = new ScreenPropUpdateInfo(appContext, cachePrefix);

			// An error left in the tracker is surfaced on this service.
			String updateInfoError = updateInfo.resetError();
			if (updateInfoError != null) {
				setErrorText(updateInfoError);
			}

			String serverUrl = appContext.getServerUrl("PlayerBackend/services/propstore/get");
			// The name and key are URL-encoded, while screenKey is appended as given.
			updateHandler = createHandler(cachePrefix + "prop", serverUrl + "?screenKey=" + screenKey + "&name="
					+ urlEncode(propName) + "&key=" + urlEncode(propKey));
			setUpdateHandler(updateHandler);
		} else {
			cachePrefix = null;
			updateInfo = null;
			updateHandler = null;
		}
	}

	@Override
	public String getDisplayName() {
		// Example: name "menu" with key "k1" displays as "menu[k1]".
		return isActive ? propName + "[" + propKey + "]" : "Parameters";
	}

	/**
	 * Holding updateInfo for the whole update keeps header processing from other requests from
	 * changing the tracker midway. A failure is recorded through setError, which keeps an earlier
	 * error text.
	 */
	public void performUpdate() {
		if (isActive) {
			synchronized (updateInfo) {
				try {
					updateHandler.performUpdate();
					// After each update only this tree is registered, and the cached remote event
					// is applied to it again.
					remoteEventPropertiesStore.clearScreenProperties();
					remoteEventPropertiesStore.setScreenProperties(properties);
				} catch (Exception ex) {
					setError(ex.getMessage(), ex);
				}
			}
		}
	}

	protected PropStoreUpdateHandler createHandler(String cacheName, String url) {
		return new PropStoreUpdateHandler(this, url, cacheName);
	}

	private static String urlEncode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	class PropConnectionHandler implements IHttpConnHandler {
		@Override
		public boolean onResponse(HttpURLConnection connection) throws IOException {
			synchronized (updateInfo) {
				String contentHash = connection.getHeaderField(HEADER_ETAG);
				String updatedVal = connection.getHeaderField(HEADER_PROP_LAST_UPDATED);
				String updateSrcTimeVal = null;
				String updateSrc = null;

				if (updatedVal != null) {
					updateSrcTimeVal = connection.getHeaderField(HEADER_PROP_LAST_UPDATED_SRC_TIME);
					updateSrc = connection.getHeaderField(HEADER_PROP_LAST_UPDATED_SRC);
				}
				if (updatedVal != null || contentHash != null) {
					updateInfo.invalidate(contentHash, updatedVal, updateSrcTimeVal, updateSrc);
				}
				return false;
			}
		}

		@Override
		public void initConnection(HttpURLConnection connection) throws IOException {
			synchronized (updateInfo) {
				String contentHash = updateInfo.getUpdated().contentHash;
				long updated = updateInfo.getUpdated().updated;
				if (contentHash != null || updated > 0L) {
					if (contentHash != null) {
						connection.addRequestProperty(REQUEST_HEADER_IF_NONE_MATCH, contentHash);
					}
					connection.addRequestProperty(REQUEST_HEADER_PROP_IF_UPDATED_SINCE,
							Long.toString(updated));
				}
			}
		}
	}

	class PropStoreUpdateHandler extends HttpUpdateHandler<ScreenPropService> {
		/**
		 * The handler is attached in the constructor, so every request from this handler carries
		 * the conditional headers and passes through header processing.
		 */
		PropConnectionHandler propConnHandler = new PropConnectionHandler();

		public PropStoreUpdateHandler(ScreenPropService model, String url, String cacheName) {
			super(model, url, cacheName);
			setConnHandler(propConnHandler);
		}

		@Override
		protected void onLoadSuccess(String rawContent) throws UpdateException {
			try {
				properties.setSuppressErrors(false);
				JsonElement resultData = new JsonParser().parse(rawContent);
				ScreenPropService.this.setData(resultData.getAsJsonObject());
			} catch (Exception ex) {
				dispatchFailure("Screen property " + ScreenPropService.this.getDisplayName() + " processing has failed", ex);
				properties.setSuppressErrors(true);
			}
		}

		@Override
		public void performUpdate() {
			if (isActive) {
				boolean isInitialized = ScreenPropService.this.isInitialized();
				if (!isInitialized) {
					ScreenPropService.this.init(0);
				}

				boolean isContentChanged = updateInfo.isContentDirty();
				boolean isUpdatedChanged = updateInfo.isUpdateDirty();
				if (!isContentChanged && !isUpdatedChanged) {
					if (!isInitialized) {
						ScreenPropService.this.init(0);
						logInfo("property content: loading from cache");
						// Offline mode covers only this cache load and is switched off again right
						// after it.
						setOfflineIfCacheAvailable(true);
						super.performUpdate();
						properties.commitChanges();
						setOfflineIfCacheAvailable(false);
					}
				} else {
					if (isContentChanged) {
						logInfo("property content has changed");
						super.performUpdate();
					} else {
						logInfo("property update info has changed");
						ScreenPropService.this.commitUpdateInfo();
					}
					properties.commitChanges();
				}
			}
		}
	}

	/**
	 * Validation runs before locking, so bad content throws with the tree untouched. The "data"
	 * object fills the tree, and dataHash and modified are copied alongside it. The update info is
	 * committed while the write lock is held.
	 */
	private void setData(JsonObject propertyData) throws Exception {
		validateContent(propertyData);

		properties.lockWrite();
		try {
			properties.setJson(propertyData.get("data"));
			properties.setJson(propertyData, "dataHash");
			properties.setJson(propertyData, "modified");
			commitUpdateInfo();
		} finally {
			properties.unlockWrite();
		}

		properties.commitChanges();
		logInfo("property data has changed " + properties.getChild("dataHash").getStringValue());
	}

	private void commitUpdateInfo() {
		// Whether the update info was dirty is read before commit clears that state.
		boolean isUpdateChanged = updateInfo.isUpdateDirty();
		updateInfo.commit();

		// Validate cached / loaded data
		String dataHash = properties.getChild("dataHash").getStringValue();
		// A loaded hash that differs from the committed one is passed to invalidate with no update
		// time, so the tracker follows the data actually held.
		boolean isValidationFailed = dataHash != null && !dataHash.equals(updateInfo.getUpdated().contentHash);
		if (isValidationFailed) {
			logWarning("property content: loaded data hash differs from update info hash, overriding");
			updateInfo.invalidate(dataHash, (Long) null, null, null);
		} else if (dataHash == null) {
			logWarning("loaded data hash is null");
		}

		properties.lockRead();
		try {
			// The update fields are also written when the tree has no "updated" child yet, for
			// example on the first load.
			isUpdateChanged = isUpdateChanged || !properties.hasChild("updated");
		} finally {
			properties.unlockRead();
		}

		if (isUpdateChanged) {
			ScreenPropUpdateInfo.UpdateInfo info = updateInfo.getUpdated();
			logInfo("property update info has changed " + updateInfo.getUpdated().updated);
			properties.lockWrite();
			try {
				properties.createChild("updated").setValue(info.updated);
				properties.createChild("updateSrc").setValue(info.updateSrc);
				properties.createChild("updateSrcTime").setValue(info.updateSrcTime);
			} finally {
				properties.unlockWrite();
			}
		}
	}

	/**
	 * Returns "/not set/" when the field is missing or cannot be read as a string. For example, a
	 * missing status yields the error "Error updating properties: /not set/".
	 */
	private String getStr(JsonObject json, String fieldName) {
		String s = "/not set/";
		try {
			s = json.get(fieldName).getAsString();
		} catch (Exception e) {
		}
		return s;
	}

	private void validateContent(JsonObject data) throws Exception {
		String status = getStr(data, "status");
		if (!"ok".equals(status)) {
			StringBuilder errMsg = new StringBuilder("Error updating properties: ");
			errMsg.append(status);
			if (data.has("error")) {
				errMsg.append(" ").append(getStr(data, "error"));
			}
			throw new Exception(errMsg.toString());
		}

		// The response must echo the requested name and key, so content for another property is
		// rejected.
		if (!propName.equals(getStr(data, "name"))) {
			throw new Exception("property name mismatch, expected " + propName + " got " + getStr(data, "name"));
		}

		if (!propKey.equals(getStr(data, "key"))) {
			throw new Exception("property key mismatch, expected " + propKey + " got " + getStr(data, "key"));
		}

		String dataHash = getStr(data, "dataHash");
		// The hash must have at least 16 characters, so a 15-character hash is rejected.
		if (StringUtils.isEmpty(dataHash) || dataHash.length() < 16) {
			throw new Exception("no valid data signature received: " + dataHash);
		}

		if (!data.has("data")) {
			throw new Exception("no data in property content");
		}
	}

	/**
	 * Adds the headers only once a content hash is known. Prop-If-Updated-Since is sent for any
	 * non-negative time, including 0.
	 */
	public void addScreenHeaders(HttpURLConnection connection) {
		if (isActive) {
			synchronized (updateInfo) {
				if (updateInfo.getUpdated().contentHash != null) {
					connection.addRequestProperty(REQUEST_HEADER_PROP_NAME, propName);
					connection.addRequestProperty(REQUEST_HEADER_PROP_KEY, propKey);

					String contentHash = updateInfo.getUpdated().contentHash;
					if (contentHash != null) {
						connection.addRequestProperty(REQUEST_HEADER_PROP_IF_NONE_MATCH, contentHash);
					}

					long updated = updateInfo.getUpdated().updated;
					if (updated >= 0L) {
						connection.addRequestProperty(REQUEST_HEADER_PROP_IF_UPDATED_SINCE, Long.toString(updated));
					}
				}
			}
		}
	}

	/**
	 * Without Prop-Error, the tracker is invalidated from Prop-Etag and Prop-Last-Updated even
	 * when they are null, and the source fields are passed only if Prop-Last-Updated is present.
	 * With Prop-Error, the server error is recorded instead.
	 */
	public void processScreenHeaders(HttpURLConnection connection) {
		if (isActive) {
			synchronized (updateInfo) {
				String error = connection.getHeaderField(HEADER_PROP_ERROR);
				if (error == null) {
					String updatedVal = connection.getHeaderField(HEADER_PROP_LAST_UPDATED);
					updateInfo.invalidate(connection.getHeaderField(HEADER_PROP_ETAG), updatedVal,
							updatedVal != null ? connection.getHeaderField(HEADER_PROP_LAST_UPDATED_SRC_TIME) : null,
							updatedVal != null ? connection.getHeaderField(HEADER_PROP_LAST_UPDATED_SRC) : null);
				} else {
					setErrorText("Error updating property " + propName + "[" + propKey + "]\n, server error: " + error);
				}
			}
		}
	}

	/**
	 * Returns the current error text and clears it; blank text is returned as null.
	 */
	public String resetError() {
		String err = getErrorText();
		super.setErrorText(null);
		if (StringUtils.isBlank(err)) {
			err = null;
		}
		return err;
	}

	@Override
	public void setErrorText(String errorText) {
		setError(errorText, null);
	}

	/**
	 * Sets error description and logs error, do not override error once set
	 * 
	 * @param errorText error text
	 * @param e exception, to be logged with message
	 */
	public void setError(String errorText, Exception e) {
		// A blank existing error counts as unset and is replaced. Every non-null text is logged,
		// with a new Exception supplied when none is given.
		if (getErrorText() == null || StringUtils.isBlank(getErrorText())) {
			super.setErrorText(errorText);
		}
		if (errorText != null) {
			logError(errorText, e == null ? new Exception() : e);
		}
	}

	public String getScreenKey() {
		return screenKey;
	}

	public String getPropName() {
		return propName;
	}

	public String getPropKey() {
		return propKey;
	}

	public boolean isActive() {
		return isActive;
	}
}
