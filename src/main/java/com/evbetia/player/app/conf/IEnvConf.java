package com.evbetia.player.app.conf;

import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.models.ServerSettingModel;

/**
 * Three stores back the lookups. The get* methods read preferences before configuration, and the
 * getConf* methods read configuration before preferences. Both fall back to the caller's default.
 * Defaults are exposed separately and are not named in either lookup order.
 */
public interface IEnvConf {
	
	IPropertyStore getPreferences();

	IPropertyStore getDefaults();

	IPropertyStore getConfiguration();
	
	/**
	 * Returns from preferences, configuration or provided default value if not exists.
	 * 
	 * @param key
	 * @param defValue
	 */
	String getString(String key, String defValue);

	/**
	 * Returns from preferences, configuration or provided default value if not exists.
	 * 
	 * @param key
	 * @param defValue
	 */
	Long getLong(String key, Long defValue);

	/**
	 * Returns from preferences, configuration or provided default value if not exists.
	 * 
	 * @param key
	 * @param defValue
	 */
	Float getFloat(String key, Float defValue);

	/**
	 * Returns from preferences, configuration or provided default value if not exists.
	 * 
	 * @param key
	 * @param defValue
	 */
	Boolean getBool(String key, Boolean defValue);


	/**
	 * Gets configuration value or preference as backup. 
	 * 
	 * @param key
	 * @param defValue
	 */
	String getConfString(String key, String defValue);
	

	/**
	 * Gets configuration value or preference as backup. 
	 * 
	 * @param key
	 * @param defValue
	 */
	Boolean getConfBool(String key, Boolean defValue);
	
	
	/**
	 * Gets configuration value or preference as backup. 
	 * 
	 * @param key
	 * @param defValue
	 */
	Long getConfLong(String key, Long defValue);
	
	
	/**
	 * Gets configuration value or preference as backup. 
	 * 
	 * @param key
	 * @param defValue
	 */
	Float getConfFloat(String key, Float defValue);

	/**
	 * Gets configuration value as Object or preference as backup. 
	 * 
	 * @param key
	 * @param defValue
	 */
	Object getConfObject(String key, Object defValue);
	
	/**
	 * @return true - if this player is built with brandless setting
	 */
	boolean isBrandless();

	/**
	 * @return true if debug feature enabled
	 */
	boolean isDebug();

	/**
	 * setServerConfig is documented as not affecting the current session, so a value set there
	 * need not be what the running session uses.
	 */
	ServerSettingModel getServerConfiguration();

	/**
	 * affects configurable environment ( no effect for current session ) 
	 * 
	 * @param config
	 */
	void setServerConfig(ServerSettingModel config);

}
