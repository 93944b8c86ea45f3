/*
 * Builds the Android player's environment configuration at startup. It reads the brand and debug
 * flags and typed defaults from app resources, and each default falls back to a hard-coded value
 * when its resource is absent or unparsable. It then reads properties files bundled in the assets.
 * The static getDefault helpers do the resource lookups, and loadFromAsset streams each file into
 * the inherited loadConfiguration. isBrandless and isDebug report false until loadDefault has run,
 * and the app.debug.force setting can raise the debug flag afterwards.
 */
package com.evbetia.player.app.conf;

import android.content.Context;
import android.content.res.Resources;

import com.evbetia.player.R;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.store.IPropertyStore;

import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;

public class AndroidEnvConf extends AppEnvConf {
    /**
     * Set from the brandless boolean resource in loadDefault and returned by isBrandless.
     */
    boolean isBrandless = false;
    /**
     * debug mode
     */
    boolean isDebug = false;

    public AndroidEnvConf(IAppContext appContext, IPropertyStore appProperties) {
        super(appContext, appProperties);
    }

    /**
     * load defaults
     */
    protected void loadDefault(Context context) {
        // Shorthand that also reads the optional local properties asset.
        loadDefault(context, true);
    }

    /**
     * Order matters: resource defaults are stored first, then the required env.properties is read,
     * then local.env.properties when loadLocalConf is true, and only then is the force-debug
     * switch checked. The brandless and debug booleans are read with getBoolean directly, with no
     * fallback, so a missing resource throws out of this method.
     */
    protected void loadDefault(Context context, boolean loadLocalConf) {
        //brand or brandless version
        isBrandless = context.getResources().getBoolean(R.bool.brandless);
        isDebug = context.getResources().getBoolean(R.bool.debug);

        // Only this key and FKEY go into confProperties, and the rest go into defaultProperties;
        // logProperties at the end prints confProperties only.
        confProperties.put("defaultScreeenKey", getDefaultString(context, R.string.defaultKey, null));
        // Float parsed from a string resource: for example "0.5" gives 0.5f, while an empty or
        // unparsable value keeps 2f.
        defaultProperties.put("syncFrequency", getDefaultFloatFromString(context, R.string.syncFrequencyDefault, 2f));
        //dev option for sync frequency
        defaultProperties.put("dev.syncFrequency", 1f);
        defaultProperties.put("syncRandomStart", getDefaultBoolean(context, R.bool.syncRandomStartDefault, true));
        defaultProperties.put("startAtBoot", getDefaultBooleanFromString(context, R.string.autoStartDefault, true));
        defaultProperties.put("startOnInactivity", getDefaultBooleanFromString(context, R.string.startOnInactivityDefault, false));
        defaultProperties.put("dismissStartScreen", getDefaultBooleanFromString(context, R.string.dismissStartScreenDefault, false));

        defaultProperties.put("autoCleanCache", getDefaultBooleanFromString(context, R.string.autoCleanCacheDefault, false));

        // Cache limits and file age are Longs parsed from strings: "250" yields 250L, while "abc"
        // logs a warning and keeps the default, 100L here.
        defaultProperties.put("minFreeCache", getDefaultLongFromString(context, R.string.minFreeCacheDefault, 100L));
        defaultProperties.put("maxFreeCache", getDefaultLongFromString(context, R.string.maxFreeCacheDefault, 500L));
        defaultProperties.put("maxFileAge", getDefaultLongFromString(context, R.string.maxFileAgeDefault, 60L));

        defaultProperties.put("stopOnTouch", getDefaultBooleanFromString(context, R.string.stopOnTouchDefault, false));
        defaultProperties.put("keepScreenOn", getDefaultBoolean(context, R.bool.keepScreenOnDefault, false));
        // Colour preference is stored as a Long parsed from a string resource, 0L when missing.
        defaultProperties.put("screenColorPref", getDefaultLongFromString(context, R.string.defaultScreenColor, 0L));

        defaultProperties.put("resumePlaylist", getDefaultBoolean(context, R.bool.resumePlaylistDefault, false));
        defaultProperties.put("resumeSlideshow", getDefaultBoolean(context, R.bool.resumeSlideshowDefault, false));

        defaultProperties.put("externalCameraIP", getDefaultString(context, R.string.defaultExternalCameraIP, "192.168.2.210"));
        defaultProperties.put("useExternalCamera", getDefaultBoolean(context, R.bool.useExternalCameraDefault, false));

        defaultProperties.put("workOffline", getDefaultBoolean(context, R.bool.workOfflineDefault, false));
        defaultProperties.put("offlinePlaylistDir", getDefaultString(context, R.string.offlinePlaylistDirDefault, "/udisk/offline"));
        
        defaultProperties.put("embedModeEnabled", getDefaultBoolean(context, R.bool.embedModeEnabled, false));
        
        // Both copy isDebug as read from the resource; a later app.debug.force does not update
        // these two entries.
        defaultProperties.put("logDebug", isDebug);
        defaultProperties.put("forceNotifications", isDebug);

        //encryption key, replace with your own
        confProperties.put("FKEY", "YOUR_FKEY_PLACEHOLDER");

        // Required: a missing or unreadable env.properties aborts with a RuntimeException naming
        // the path.
        loadFromAsset(context, "conf/env.properties", true);
        if (loadLocalConf) {
            // Optional: when absent it is only logged at debug level.
            loadFromAsset(context, "conf/local.env.properties", false);
        }

        //force debug mode from configuration
        if (getBool("app.debug.force", false)) {
            isDebug = true;
        }

        logProperties(confProperties);
    }

    /**
     * Opens the asset, hands the stream to loadConfiguration and closes it in finally even when
     * parsing throws. With isRequired false, a missing file is logged at debug level and an
     * exception from loadConfiguration is swallowed without logging. With isRequired true, any
     * failure ends as a RuntimeException.
     */
    protected void loadFromAsset(Context context, String path, boolean isRequired) {
        try {
            ILogger logger = appContext.getLogger();
            InputStream in = null;

            try {
                in = context.getAssets().open(path);
            } catch (Exception e) {
                // Thrown inside the outer try, so the outer catch below rethrows it wrapped with
                // the same message.
                if (isRequired) {
                    throw new RuntimeException("cant load required configuration from " + path);
                }
            }

            if (in != null) {
                logger.info(this, "[" + AppContext.getInstance().getProcessLabel() + "] loading properties from assets/" + path);
                try {
                    loadConfiguration(in);
                } finally {
                    in.close();
                }
            } else {
                logger.debug(this, "[" + AppContext.getInstance().getProcessLabel() + "] no custom properties in assets/" + path);
            }
        } catch (Exception ex) {
            if (isRequired) {
                throw new RuntimeException("cant load required configuration from " + path, ex);
            }
        }
    }

    /**
     * Returns defaultValue only when the id is unknown; an existing but empty string resource is
     * returned as is, whereas the FromString helpers treat empty as missing.
     */
    public static String getDefaultString(Context context, int resourceId, String defaultValue) {
        String result = defaultValue;
        try {
            String resValue = context.getResources().getString(resourceId);
            if (resValue != null) {
                result = resValue;
            }
        } catch (Resources.NotFoundException e) {
            AppContext.logger().debug(AndroidEnvConf.class, "no value for resource " + resourceId);
        }
        return result;
    }

    /**
     * Same lookup for integer resources; only a missing id yields defaultValue.
     */
    public static Integer getDefaultInt(Context context, int resourceId, Integer defaultValue) {
        Integer result = defaultValue;
        try {
            Integer resValue = context.getResources().getInteger(resourceId);
            if (resValue != null) {
                result = resValue;
            }
        } catch (Resources.NotFoundException e) {
            AppContext.logger().debug(AndroidEnvConf.class, "no value for resource " + resourceId);
        }
        return result;
    }
    
    public static Boolean getDefaultBoolean(Context context, int resourceId, Boolean defaultValue) {
        Boolean result = defaultValue;
        try {
            Boolean resValue = context.getResources().getBoolean(resourceId);
            if (resValue != null) {
                result = resValue;
            }
        } catch (Resources.NotFoundException e) {
            AppContext.logger().debug(AndroidEnvConf.class, "no value for resource " + resourceId);
        }
        return result;
    }

    /**
     * Boolean.parseBoolean does not throw: "TRUE" gives true, and any other non-empty text such as
     * "yes" gives false rather than defaultValue. Only an empty or missing resource keeps
     * defaultValue.
     */
    public static Boolean getDefaultBooleanFromString(Context context, int resourceId, Boolean defaultValue) {
        Boolean result = defaultValue;
        try {
            String resValue = context.getResources().getString(resourceId);
            if(!StringUtils.isEmpty(resValue)) {
                result = Boolean.parseBoolean(resValue);
            } 
        } catch (Resources.NotFoundException e) {
            AppContext.logger().debug(AndroidEnvConf.class, "no value for resource " + resourceId);
        } catch (Exception e){
            AppContext.logger().warn(AndroidEnvConf.class, "can't parse bool value from resource " + resourceId);
        }
        return result;
    }

    /**
     * A non-numeric or out-of-range string makes Long.parseLong throw NumberFormatException, which
     * the general catch logs as a warning before defaultValue is returned.
     */
    public static Long getDefaultLongFromString(Context context, int resourceId, Long defaultValue) {
        Long result = defaultValue;
        try {
            String res = context.getResources().getString(resourceId);
            if(!StringUtils.isEmpty(res)) {
                result = Long.parseLong(res);
            } 
        } catch (Resources.NotFoundException e) {
            AppContext.logger().debug(AndroidEnvConf.class, "no value for resource " + resourceId);
        } catch (Exception e){
            AppContext.logger().warn(AndroidEnvConf.class, "can't parse long value from resource " + resourceId);
        }
        return result;
    }

    public static Float getDefaultFloatFromString(Context context, int resourceId, Float defaultValue) {
        Float result = defaultValue;
        try {
            String resValue = context.getResources().getString(resourceId);
            if(!StringUtils.isEmpty(resValue)) {
                // Float.parseFloat accepts forms like "1e2" (100f); unparsable text falls to the
                // general catch and keeps defaultValue.
                result = Float.parseFloat(resValue);
            } 
        } catch (Resources.NotFoundException e) {
            AppContext.logger().debug(AndroidEnvConf.class, "no value for resource " + resourceId);
        } catch (Exception e){
            AppContext.logger().warn(AndroidEnvConf.class, "can't parse float value from resource " + resourceId);
        }
        return result;
    }
    
    @Override
    public boolean isBrandless() {
        return isBrandless;
    }

    /**
     * isDebug is true if either the debug resource or app.debug.force set it during loadDefault.
     */
    @Override
    public boolean isDebug() {
        return isDebug;
    }
}
