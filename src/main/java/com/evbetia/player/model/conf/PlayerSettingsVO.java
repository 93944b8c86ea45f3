/*
 * Holds a configuration's restart policy and a map of named primitive settings read from JSON
 * through GsonUtil helpers. The no-argument form gives the defaults: restart on, no schedule and
 * no settings. Equality and hashing cover all three fields.
 */
package com.evbetia.player.model.conf;

import com.google.common.base.Objects;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evbetia.player.util.GsonUtil;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

public class PlayerSettingsVO {

    /**
     * Values may be null, because every key in the JSON settings object is stored even when no
     * primitive was obtained.
     */
    final Map<String, Object> settings = new HashMap<String, Object>();
    final boolean performRestart;
    final String restartSchedule;

    public PlayerSettingsVO() {
        performRestart = true;
        restartSchedule = null;
    }

    public PlayerSettingsVO(JsonObject json) throws ParseException {
        // The third argument makes restart default to true when the field is missing.
        performRestart = GsonUtil.getBoolean(json, "performRestart", true);

        restartSchedule = GsonUtil.getString(json, "restartSchedule");

        final JsonObject settingsJson = GsonUtil.getJsonObject(json, "settings");

        // A missing settings object leaves the map empty.
        if (settingsJson != null) {
            for (Map.Entry<String, JsonElement> settingEntry : settingsJson.entrySet()) {
                final JsonElement settingJson = settingEntry.getValue();

                Object o = null;

                if (settingJson != null) {
                    // The value is looked up again by key through GsonUtil.getPrimitive with a
                    // null default, and the key is stored even when the result is null.
                    o = GsonUtil.getPrimitive(settingsJson, settingEntry.getKey(), null);
                }

                settings.put(settingEntry.getKey(), o);
            }
        }
    }

    /**
     * Returns the internal map itself, so changes made by callers alter this object and its
     * equality.
     */
    public Map<String, Object> getSettings() {
        return settings;
    }

    public boolean isPerformRestart() {
        return performRestart;
    }

    public String getRestartSchedule() {
        return restartSchedule;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (o instanceof PlayerSettingsVO) {
            final PlayerSettingsVO other = (PlayerSettingsVO) o;

            if (Objects.equal(performRestart, other.performRestart) &&
                    Objects.equal(restartSchedule, other.restartSchedule) &&
                    Objects.equal(settings, other.settings)) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(performRestart, restartSchedule, settings);
    }
}
