/*
 * Keeps the last remote event's key/value map in the content cache under a single key and applies
 * it to registered screen property trees. A newly registered tree is immediately overridden with
 * the cached event. A newly received event is cached and then applied to every registered tree. An
 * override only replaces keys the tree reports as existing, and each change is committed
 * afterwards.
 */
package com.evbetia.player.model.propstore;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.model.script.ValueNode;
import com.evbetia.player.model.script.ValueTree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteEventPropertiesStore {
	private static final String REMOTE_EVENT_PROPERTIES_KEY = "REMOTE_EVENT_PROPERTIES_KEY";
	private Gson gson = new Gson();
	private ILogger logger;
	private IContentCacheManager cacheManager;
	/**
	 * Holds the trees registered through setScreenProperties. Both clearCache and
	 * clearScreenProperties empty it.
	 */
	private List<ValueTree> screenProperties = new ArrayList<ValueTree>();

	public RemoteEventPropertiesStore(IContentCacheManager cacheManager, ILogger logger) {
		this.cacheManager = cacheManager;
		this.logger = logger;

		// Starting with an empty cache means an event stored before construction is never applied.
		clearCache();
	}

	public void clearCache() {
		logger.info(this, "clearCache");
		screenProperties.clear();
		cacheManager.remove(REMOTE_EVENT_PROPERTIES_KEY);
	}

	public void clearScreenProperties() {
		screenProperties.clear();
	}

	public void onRemoteEventReceived(Map<String, String> eventData) {
		logger.info(this, "onRemoteEventReceived screenProperties.size() = " + screenProperties.size());
		// The event is cached before it is applied, so trees registered later still receive it.
		// Each event replaces the previous map as a whole rather than merging into it.
		cacheManager.store(REMOTE_EVENT_PROPERTIES_KEY, gson.toJson(eventData));

		if (screenProperties.size() > 0) {
			for (ValueTree props : screenProperties) {
				overrideProperties(props, eventData);
			}
		}
	}

	public void setScreenProperties(ValueTree properties) {
		logger.info(this, "setScreenProperties");
		screenProperties.add(properties);
		overrideProperties(properties, getEventProperties());
	}

	@SuppressWarnings("unchecked")
	private Map<String, String> getEventProperties() {
		Map<String, String> props = new HashMap<String, String>();
		String cachedProps = cacheManager.getCachedString(REMOTE_EVENT_PROPERTIES_KEY);
		if (!Strings.isNullOrEmpty(cachedProps)) {
			props = gson.fromJson(cachedProps, props.getClass());
		}
		return props;
	}

	/**
	 * Keys the tree does not report through hasChild are skipped, and matching keys get new
	 * string-valued nodes. The tree is marked dirty and committed even when no key matched.
	 */
	private void overrideProperties(ValueTree properties, Map<String, String> eventData) {
		properties.lockWrite();
		try {
			for (String propName : eventData.keySet()) {
				if(properties.hasChild(propName)) {
					String value = eventData.get(propName);
					properties.setChild(propName, new ValueNode(value));
					logger.info(this, "Overriding property: " + propName + " with value " + value);
				}				
			}
		} finally {
			properties.unlockWrite();
		}

		properties.setDirty(true);
		properties.commitChanges();
	}
}
