package com.evbetia.player.app.store.models;

import org.apache.commons.lang3.StringUtils;

/**
 * Server choice saved in the "serverConfiguration" preference. The value is the name of the server
 * set: "prod", "test", "dev", "eu", or for a custom server "custom;&lt;content url&gt;;&lt;reports
 * url&gt;". Unknown or empty values mean production.
 */
public class ServerSettingModel {

    public static final int TYPE_PROD = 0;
    public static final int TYPE_TEST = 1;
    public static final int TYPE_DEV = 2;
    public static final int TYPE_CUSTOM = 3;
    public static final int TYPE_EU = 4;

    static final String[] NAMES = {"prod", "test", "dev", "custom", "eu"};
    static final String SEPARATOR = ";";

    private final int type;
    private final String customContentUrl;
    private final String customReportsUrl;

    public ServerSettingModel(String value) {
        String[] parts = StringUtils.defaultString(value).split(SEPARATOR, -1);
        int found = TYPE_PROD;
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(parts[0].trim())) {
                found = i;
            }
        }
        type = found;
        customContentUrl = type == TYPE_CUSTOM ? (parts.length > 1 ? parts[1].trim() : "") : null;
        customReportsUrl = type == TYPE_CUSTOM ? (parts.length > 2 ? parts[2].trim() : "") : null;
    }

    /**
     * Builds the model of a server set; the urls are kept only for {@link #TYPE_CUSTOM}.
     */
    public ServerSettingModel(int type, String customContentUrl, String customReportsUrl) {
        this.type = type >= 0 && type < NAMES.length ? type : TYPE_PROD;
        this.customContentUrl = this.type == TYPE_CUSTOM ? StringUtils.trimToEmpty(customContentUrl) : null;
        this.customReportsUrl = this.type == TYPE_CUSTOM ? StringUtils.trimToEmpty(customReportsUrl) : null;
    }

    /**
     * @return 0 prod, 1 test, 2 dev, 3 custom, 4 eu
     */
    public int getType() {
        return type;
    }

    /**
     * @return the preference value, e.g. "test" or "custom;http://content/;http://reports/"
     */
    public String getValue() {
        if (type != TYPE_CUSTOM) {
            return NAMES[type];
        }
        return NAMES[type] + SEPARATOR + customContentUrl + SEPARATOR + customReportsUrl;
    }

    /**
     * @return the content server of a custom set ("" if not given), null for the other types
     */
    public String getCustomContentUrl() {
        return customContentUrl;
    }

    public String getCustomReportsUrl() {
        return customReportsUrl;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ServerSettingModel && getValue().equals(((ServerSettingModel) o).getValue());
    }

    @Override
    public int hashCode() {
        return getValue().hashCode();
    }
}
