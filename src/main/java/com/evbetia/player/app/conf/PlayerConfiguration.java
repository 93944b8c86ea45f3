/*
 * Turns a player configuration sent by the server into stored preferences. parseResponse checks
 * the response envelope and returns a PlayerConfVO, and apply(PlayerConfVO) decides from its id
 * and modification time whether it differs from the one last applied. If it does,
 * apply(PlayerSettingsVO) writes only the settings whose string form changed, and setCurConfInfo
 * records the applied info and a readable label under PREF_CONF_INFO and PREF_CONF_LABEL. curInfo
 * caches the parsed form of the stored info string.
 */
package com.evbetia.player.app.conf;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.PropertyStoreHelper;
import com.evbetia.player.model.conf.PlayerConfInfo;
import com.evbetia.player.model.conf.PlayerConfVO;
import com.evbetia.player.model.conf.PlayerSettingsVO;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * class with player configuration logic
 * 
 */
public class PlayerConfiguration {

	public static final String PREF_CONF_LABEL = "conf.label";

	public static final String PREF_CONF_INFO = "conf.info";

	/**
	 * Cached parse of the PREF_CONF_INFO preference; getCurConfInfo rebuilds it when the stored
	 * string no longer matches.
	 */
	PlayerConfInfo curInfo;

	final IAppContext appContext;

	public PlayerConfiguration(IAppContext appContext) {
		this.appContext = appContext;
	}

	/**
	 * Unlike parseResponse, this wraps the object directly, with no check of a "result" field.
	 */
	public boolean apply(JsonObject conf) throws ParseException {
		PlayerConfVO confVo = new PlayerConfVO(conf);
		return apply(confVo);
	}

	public PlayerConfVO parseResponse(String result) throws ParseException {
		if (StringUtils.isBlank(result)) {
			throw new ParseException("unexpected empty response", -1);
		}
		JsonObject confResult;
		try {
			JsonParser parser = new com.google.gson.JsonParser();
			confResult = parser.parse(result).getAsJsonObject();
		}
		catch (JsonSyntaxException ex) {
			throw new ParseException(ex.getMessage() + ", unparseable result '" + result + "'", 0);
		}
		catch (Exception ex) {
			throw new ParseException(ex.getMessage() + ", unparseable result '" + result + "'", -1);
		}
		// The envelope must hold "result" equal to "OK" and a "playerConf" object; any other shape
		// becomes a ParseException, with the server's "message" added when present.
		if (confResult == null || confResult.has("result") == false) {
			throw new ParseException("unexpected response " + result, 0);
		}
		if (!"OK".equals(confResult.get("result").getAsString())) {
			throw new ParseException("server error" + (confResult.has("message") ? ": " + confResult.get("message").getAsString() : ""), -1);
		}
		if (!confResult.has("playerConf")) {
			throw new ParseException("unexpected content, playerConf is missing in '" + result + "'", -1);
		}
		PlayerConfVO confEntry = new PlayerConfVO(confResult.get("playerConf").getAsJsonObject());
		return confEntry;
	}

	public boolean isChanged(PlayerConfInfo info) {
		PlayerConfInfo cur = getCurConfInfo();
		return (!info.isSameId(cur) || info.isNewerThan(cur));
	}

	public boolean apply(PlayerConfVO conf) {
		boolean isChanged = false;
		if (conf.isEnabled()) {
			PlayerConfInfo confInfo = conf.getConfInfo();
			PlayerConfInfo cur = getCurConfInfo();
			// Same test as isChanged: a different id or a newer modification time. The info is
			// stored even when no setting actually differs, so the return value only reports
			// preference changes.
			if (!confInfo.isSameId(cur) || confInfo.isNewerThan(cur)) {
				isChanged = apply(conf.getConfiguration());
				setCurConfInfo(confInfo);
			}
		}
		return isChanged;
	}

	protected boolean apply(PlayerSettingsVO conf) {
		boolean isChanged = false;
		Map<String, Object> settings = conf.getSettings();
		// Values are compared by string form, so a stored number and a new value with the same
		// text count as equal. ObjectUtils.toString gives "" for null, so an absent key and an
		// empty string also match. Example: old "x", new null compares "" with "x", so the key is
		// removed.
		if (!settings.isEmpty()) {
			IPropertyStore preferences = appContext.getEnvConf().getPreferences();
			for (Map.Entry<String, Object> newPrefEntry : settings.entrySet()) {
				String key = newPrefEntry.getKey();
				Object oldValue = preferences.get(key);
				Object newValue = newPrefEntry.getValue();
				String newString = ObjectUtils.toString(newValue);
				String oldString = ObjectUtils.toString(oldValue);
				if (!StringUtils.equals(newString, oldString)) {
					isChanged = true;
					if (newValue != null) {
						PropertyStoreHelper.setValue(preferences, key, newValue, oldValue);
					}
					else {
						preferences.remove(key);
					}
				}
			}
		}
		return isChanged;
	}

	public PlayerConfInfo getCurConfInfo() {
		String str = appContext.getEnvConf().getPreferences().getString(PREF_CONF_INFO);
		// Re-parses only when the preference text changed, for example after setCurConfInfo or
		// another writer updated it.
		if (curInfo == null || !StringUtils.equals(str, curInfo.getInfoData())) {
			curInfo = new PlayerConfInfo(str);
		}
		return curInfo;
	}

	public void setCurConfInfo(PlayerConfInfo info) {
		appContext.getEnvConf().getPreferences().putString(PREF_CONF_INFO, info.getInfoData());
		long tmpModified;
		if (info.getModified() != null) {
			tmpModified = info.getModified();
		}
		else {
			tmpModified = 0;
		}
		// Example: label "Main" with modified null or 0 gives "'Main' "; otherwise the Date text
		// follows the quoted label.
		String label = "'" + info.getLabel() + "' "
			+ (tmpModified != 0 ? new Date(info.getModified()) : "");
		appContext.getEnvConf().getPreferences().putString(PREF_CONF_LABEL, label);
	}

}
