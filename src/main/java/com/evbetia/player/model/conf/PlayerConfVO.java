/*
 * Builds the full status of a configuration from a JSON object: its identity info, an enabled flag
 * and its settings. JSON that is null or lacks "key" yields a disabled value with an all-null info
 * and default settings. The getters therefore never return null.
 */
package com.evbetia.player.model.conf;

import com.google.common.base.Objects;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;

/**
 * VO of full status of configuration
 */
public class PlayerConfVO {
    public PlayerConfVO(JsonObject json) throws ParseException {
        PlayerConfInfo confInfo = null;
        PlayerSettingsVO configuration = null;

        if (json != null && json.has("key")) {
            final String key = json.get("key").getAsString();
            // Name is read whenever key is present, so such JSON must also carry a non-null name.
            final String name = json.get("name").getAsString();
            final JsonElement modifiedElem = json.get("modified");
            Long modified = null;

            // An absent or JSON-null modified field gives a null timestamp.
            if (modifiedElem != null && !modifiedElem.isJsonNull()) {
                modified = modifiedElem.getAsLong();
            }

            confInfo = new PlayerConfInfo(key, name, modified);

            // With a key present, a missing enabled flag means enabled.
            enabled = json.has("enabled") ?
                    json.get("enabled").getAsBoolean() : true;

            if (json.has("configuration")) {
                final JsonElement configJson = json.get("configuration");

                // A configuration that is not a JSON object is ignored, and default settings are
                // used instead.
                if (configJson.isJsonObject()) {
                    configuration = new PlayerSettingsVO(configJson.getAsJsonObject());
                }
            }

        } else {
            enabled = false;
        }

        // Blank input takes the parsing constructor's empty path, so key, name, modified and
        // infoData are all null.
        this.confInfo = confInfo == null ? new PlayerConfInfo(null) : confInfo;
        this.configuration =
                configuration == null ? new PlayerSettingsVO() : configuration;

    }

    final boolean enabled;
    final PlayerConfInfo confInfo;
    final PlayerSettingsVO configuration;

    public PlayerConfInfo getConfInfo() {
        return confInfo;
    }

    public PlayerSettingsVO getConfiguration() {
        return configuration;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (o instanceof PlayerConfVO) {
            final PlayerConfVO other = (PlayerConfVO) o;

            // Two values are equal when settings, info (key and timestamp only) and the enabled
            // flag all match.
            if (Objects.equal(configuration, other.configuration) &&
                    Objects.equal(confInfo, other.confInfo) &&
                    Objects.equal(enabled, other.enabled) &&
                    Objects.equal(getConfiguration(), other.getConfiguration())) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(enabled, confInfo, configuration);
    }
}
