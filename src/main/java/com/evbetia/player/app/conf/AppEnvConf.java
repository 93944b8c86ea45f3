/*
 * Resolves typed settings by layering three stores: a loaded configuration store, a persisted
 * preference store and a loaded defaults store, with each lookup first trying an
 * environment-prefixed key. loadFromStream parses streams in java.util.Properties format into
 * either the configuration or the defaults store, so loadConfiguration and loadDefaults must run
 * before lookups can find those entries. The environment prefix comes from the serverConfiguration
 * preference, which is read afresh on every lookup, so setServerConfig changes which keys later
 * calls try. The typed getters differ only in the getter they pass to the shared resolution
 * methods.
 */
package com.evbetia.player.app.conf;

import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.PropertyStore;
import com.evbetia.player.app.store.PropertyStoreHelper;
import com.evbetia.player.app.store.PropertyStoreHelper.IPropertyGetter;
import com.evbetia.player.app.store.models.ServerSettingModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public abstract class AppEnvConf implements IEnvConf {

	/**
	 * Marks a value to be split on commas into a String array, for example "_Array(String):a,b"
	 * becomes {"a","b"}.
	 */
	final String STRING_ARRAY_PREFIX = "_Array(String):";
	
	protected IAppContext appContext;
	
	protected IPropertyStore appProperties;
	
	protected PropertyStore confProperties = new PropertyStore(new LinkedHashMap<String, Object>());
	
	protected PropertyStore defaultProperties = new PropertyStore(new HashMap<String, Object>());
	
	public AppEnvConf(IAppContext appContext, IPropertyStore appProperties) {
		this.appContext = appContext;
		this.appProperties = appProperties;
	}

	
	@Override
	public String getString(String key, String defaultValue) {
		return getValue(PropertyStoreHelper.STRING_GETTER, key, defaultValue);
	}
	
	@Override
	public Boolean getBool(String key, Boolean defaultValue) {
		return getValue(PropertyStoreHelper.BOOL_GETTER, key, defaultValue);
	}
	
	@Override
	public Long getLong(String key, Long defaultValue) {
		return getValue(PropertyStoreHelper.LONG_GETTER, key, defaultValue);
	}
	
	@Override
	public Float getFloat(String key, Float defaultValue) {
		return getValue(PropertyStoreHelper.FLOAT_GETTER, key, defaultValue);
	}

	@Override
	public String getConfString(String key, String defaultValue) {
		return getConfValue(PropertyStoreHelper.STRING_GETTER, key, defaultValue);
	}

	@Override
	public Boolean getConfBool(String key, Boolean defaultValue) {
		return getConfValue(PropertyStoreHelper.BOOL_GETTER, key, defaultValue);
	}

	@Override
	public Long getConfLong(String key, Long defaultValue) {
		return getConfValue(PropertyStoreHelper.LONG_GETTER, key, defaultValue);
	}

	@Override
	public Float getConfFloat(String key, Float defaultValue) {
		return getConfValue(PropertyStoreHelper.FLOAT_GETTER, key, defaultValue);
	}

	@Override
	public Object getConfObject(String key, Object defaultValue) {
		return getConfValue(PropertyStoreHelper.OBJECT_GETTER, key, defaultValue);
	}


	
	/**
	 * Tries the environment-prefixed key, then the bare key, both only in the configuration store;
	 * with prefix "dev." the key "url" checks "dev.url", then "url". A null from the getter counts
	 * as missing.
	 */
	protected <T> T getConfValue(IPropertyGetter<T> getter, String key, T defaultValue) {
		T result = getter.get(confProperties, getEnvKey(key));
		if (result==null) {
			result = getter.get(confProperties, key);
		}
		if (result==null) {
			result = defaultValue;
		}
		return result;
	}
	
	/**
	 * Preferences are looked up by the bare key only, while defaults are looked up by the prefixed
	 * key only; the result is null when neither store has it.
	 */
	protected <T> T getPreferenceValue(IPropertyGetter<T> getter, String key) {
		T result = getter.get(appProperties, key);
		if (result==null) {
			result = getter.get(defaultProperties, getEnvKey(key));
		}
		return result;
	}

	/**
	 * Precedence is configuration (prefixed, then bare), then preferences, then defaults, and
	 * finally defaultValue; a null at any layer falls through to the next.
	 */
	protected <T> T getValue(IPropertyGetter<T> getter, String key, T defaultValue) {
		T result = getConfValue(getter, key, null);
		if (result==null) {
			result = getPreferenceValue(getter, key);
		}
		if (result==null) {
			result = defaultValue;
		}
		return result;
	}

	/**
	 * Type values 2 and 3 share the "dev." prefix, and any unlisted type leaves the key unchanged.
	 * Each call builds a new ServerSettingModel from the preferences.
	 */
	private String getEnvKey(String key) {
		switch (getServerConfiguration().getType()) {
		case 1:
			key = "test." + key;
			break;
		case 2:
			key = "dev." + key;
			break;
		case 4:
			key = "eu." + key;
			break;
		case 3:
			key = "dev." + key;
			break;
		default:
			break;
		}
		return key;
	}

	protected void loadFromStream(InputStream in, PropertyStore confProperties) throws IOException {
		ILogger logger = AppContext.logger();
		logger.info(this, "loading properties for [" + appContext.getProcessLabel() + "] ");
		Properties properties = new Properties();
		properties.load(in);
		
		for(String name: properties.stringPropertyNames()) {
			String propValueStr = properties.getProperty(name);
			Object propValue = null;
			// Empty or absent text is stored as null rather than as an empty string.
			if (!StringUtils.isEmpty(propValueStr)) {
				// Only values starting with the array marker become arrays; other values beginning
				// with an underscore stay plain strings.
				if (propValueStr.charAt(0) == '_') {
					if (propValueStr.startsWith(STRING_ARRAY_PREFIX)) {
						propValue = propValueStr.substring(STRING_ARRAY_PREFIX.length()).split(",");
					} else {
						propValue = propValueStr;
					}
					
				} else {
					propValue = propValueStr;
				}
			}
			// Without trace logging the value is just stored. With it, the previous value is read
			// first, so a key already present from an earlier load is logged as an OVERRIDE, and
			// names containing KEY or password have their values masked.
			if (!logger.isTrace(this)) {
				confProperties.put(name, propValue);
			} else {
				String prev = confProperties.getString(name);
				confProperties.put(name, propValue);
				String msg = name +"="+((name.contains("KEY") || name.contains("password")) ? "***" : propValue);
				if (prev == null) {
					logger.trace(this, msg);
				}  else {
					logger.trace(this, msg +" (OVERRIDE)" );
				}
			}

		}
	} 
		
	/**
	 * Each call merges into the existing store, so a later stream replaces the values of any keys
	 * it repeats.
	 */
	public void loadConfiguration(InputStream is) throws IOException {
		loadFromStream(is, this.confProperties);
	}
	
	public void loadDefaults(InputStream is) throws IOException {
		loadFromStream(is, this.defaultProperties);
	}
	
	@Override
	public ServerSettingModel getServerConfiguration() {
		// Falls back to "prod" when no preference is stored.
		String serverConfig = appProperties.getString("serverConfiguration", "prod");
		return new ServerSettingModel(serverConfig);
	}
	
	@Override
	public void setServerConfig(ServerSettingModel config) {
		appProperties.putString("serverConfiguration", config.getValue());
	}
	
	@Override
	public IPropertyStore getDefaults() {
		return this.defaultProperties;
	}
	
	@Override
	public IPropertyStore getConfiguration() {
		return this.confProperties;
	}

	@Override
	public IPropertyStore getPreferences() {
		return this.appProperties;
	}


	/**
	 * Runs only when debug logging is enabled, yet writes its entries at info level, masking
	 * values whose keys contain KEY or password.
	 */
	protected void logProperties(IPropertyStore confProperties) {
		if (appContext.getLogger().isDebug(this)) {
			ILogger logger = appContext.getLogger();
			logger.info(this, "================= [" + appContext.getProcessLabel() + "] loaded default configuration ==============");
			
			for(Map.Entry<String, ?> confEntry: confProperties.getAll().entrySet()) {
				String key = confEntry.getKey(); 
				String value;
				if (confEntry.getValue()!=null) {
					value = confEntry.getValue().toString();
				} else {
					value = "null";
				}
				StringBuilder logEntry = new StringBuilder(key);
				logEntry.append("=");
				if (key.contains("KEY") || key.contains("password")) {
					logEntry.append("***");
				} else {
					logEntry.append(value);
				}
				logger.info(this, logEntry.toString());
			}
		}
	}
}
