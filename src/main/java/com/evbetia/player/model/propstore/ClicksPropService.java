/*
 * Exposes a click-count tree under the CLICKS key of the screen property map and keeps it filled
 * from the analytics server. Each name looked up in the tree is recorded. A name not seen before
 * rebuilds the aggregated-clicks request URL from all recorded names and replaces the HTTP update
 * handler, which polls at the shared total-clicks interval. Each response is parsed as a JSON
 * object and written into the tree under a write lock, then committed. A counter with no data yet
 * reads as a node with value 0.
 */
package com.evbetia.player.model.propstore;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.script.ValueNode;
import com.evbetia.player.model.script.ValueTree;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.HttpUpdateHandler;
import com.evbetia.player.model.update.UpdateException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ClicksPropService extends ModelElement<ClicksPropService> {
	private final static String AGGREGATED_CLICKS_PATH = "/api/aggregatedClicks";
	public static final String CLICKS_ROOT_NAME = "CLICKS";

	/**
	 * A TreeSet keeps the names unique and sorted, so the URL lists them in a stable order; names
	 * "b" then "a" produce aggregateNames=a before aggregateNames=b.
	 */
	private final Set<String> aggregateClicksNames = new TreeSet<String>();
	private final String screenKey;
	private final IAppContext appContext;

	/**
	 * Lookups through getChild or hasChild register the name, so the remote query grows with the
	 * names that callers ask for.
	 */
	private final ValueTree properties = new ValueTree() {

		@Override
		public ValueNode getChild(String name) {
			addAggregateClicksName(name);
			ValueNode result = super.getChild(name);
			// A missing child gets a zero node that is stored, so repeated lookups return the same
			// node until loaded data replaces it.
			if (result == null) {
				ValueNode zeroNode = new ValueNode();
				zeroNode.setValue(0);
				// Unknown click counters start at 0
				setChild(name, zeroNode);
				result = zeroNode;
			}
			return result;
		}

		@Override
		public boolean hasChild(String name) {
			// Every name is reported as present, so callers never see a missing counter.
			addAggregateClicksName(name);
			return true;
		}
	};

	public ClicksPropService(IAppContext appContext, String screenKey,
			Map<String, ValueTree> screenProperties) {
		this.appContext = appContext;
		this.screenKey = screenKey;
		screenProperties.put(CLICKS_ROOT_NAME, properties);
	}

	/**
	 * A name already recorded returns at once. A new name rebuilds the URL from the whole set,
	 * stops and terminates the previous handler, and installs a new one. Its cache file name is
	 * derived from the URL, so each distinct set of names has its own cache entry.
	 */
	public void addAggregateClicksName(String aggregateClicksName) {
		if (!aggregateClicksNames.contains(aggregateClicksName)) {
			aggregateClicksNames.add(aggregateClicksName);

			String url = buildUrl();

			if (getUpdateHandler() != null) {
				// The old handler was built for the shorter name list, so it is stopped before
				// being replaced.
				getUpdateHandler().deactivateUpdate();
				getUpdateHandler().terminate();
			}
			setUpdateHandler(new ClicksUpdateHandler(this, url,
					"clicks." + HttpBinaryUpdateHandler.createCacheName(url)
							+ ".json"));
			setUpdateInterval(appContext.getSharedStore().getTotalClicksUpdateInterval());
			activateUpdate();
		}
	}

	/**
	 * Example: with screenKey "S" and the single name "a b", the result is the server URL plus
	 * "/api/aggregatedClicks?screenKey=S&aggregateNames=a+b". The names are URL-encoded, but the
	 * screen key is appended as given.
	 */
	private String buildUrl() {
		final StringBuilder url = new StringBuilder(appContext.getAnalyticsServerUrl())
				.append(AGGREGATED_CLICKS_PATH);

		url.append("?screenKey=").append(screenKey);
		for (String name : aggregateClicksNames) {
			try {
				url.append("&aggregateNames=").append(URLEncoder.encode(name, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
			}
		}

		return url.toString();
	}

	/**
	 * The whole JSON object becomes the tree content inside the write lock. commitChanges runs
	 * only after the lock is released.
	 */
	private void setData(JsonObject propertyData) throws Exception {
		properties.lockWrite();
		try {
			properties.setJson(propertyData);
		} finally {
			properties.unlockWrite();
		}
		properties.commitChanges();
	}

	private class ClicksUpdateHandler extends HttpUpdateHandler<ClicksPropService> {

		public ClicksUpdateHandler(ClicksPropService model, String url,
				String cacheName) {
			super(model, url, cacheName);
		}

		@Override
		protected void onLoadSuccess(String rawContent) throws UpdateException {
			try {
				properties.setSuppressErrors(false);
				JsonElement resultData = new JsonParser().parse(rawContent);
				ClicksPropService.this.setData(resultData.getAsJsonObject());
			} catch (Exception ex) {
				dispatchFailure("Click counts fetching has failed", ex);
				properties.setSuppressErrors(true);
			}
		}
	}
}
