/*
 * Holds the player's process-wide configuration: backend endpoint paths built on one shared
 * relative prefix, a fixed set of hosts exempt from SSL checks, and one registered IAppContext
 * implementation. Once setInstance registers an implementation, logger and sharedStore delegate to
 * it. Before then, logger falls back to a console logger and sharedStore throws.
 */
package com.evbetia.player.app.conf;

import com.evbetia.player.app.log.ConsoleLogger;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.store.SharedStore;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;

public class AppContext {

    /**
     * Filled once by the static block below. Lookups compare only the URL's host, so port, scheme
     * and path play no part in a match.
     */
    private static final Set<String> BYPASS_SSL_HOSTS = new HashSet<>();

    public static final String BACKEND_URL = "PlayerBackend/";
    public static final String PROPSTORE_URL = AppContext.BACKEND_URL + "services/propstore/get";
    public static final String PLAYERCONF_URL = AppContext.BACKEND_URL + "playerConf/get/";
    public static final String SCREEN_URL = AppContext.BACKEND_URL + "screen/screen/";
    public static final String SCREEN_PLAYLIST_URL = AppContext.BACKEND_URL + "screen/playlistItems/";
    public static final String CONTENT_URL = AppContext.BACKEND_URL + "creative/getcontent/";
    public static final String CREATIVE_URL = AppContext.BACKEND_URL + "creative/get/";
    public static final String PREVIEW_URL = AppContext.BACKEND_URL + "creative/getpreview/";

    public static boolean isBypassSSLHost(URL url) {
        return BYPASS_SSL_HOSTS.contains(url.getHost());
    }

    static {
        // hosts for which SSL checks are bypassed
        BYPASS_SSL_HOSTS.add("dev.player-backend.example");
        BYPASS_SSL_HOSTS.add("snap.player-backend.example");
        BYPASS_SSL_HOSTS.add("local.player-backend.example");
    }

    private static IAppContext instance;

    public static IAppContext getInstance() {
        return instance;
    }

    /**
     * Returns false and keeps the current instance when one is already set and reinit is false.
     * With reinit true, it replaces the instance. It is synchronized so two concurrent first
     * registrations cannot both succeed.
     */
    protected static synchronized boolean setInstance(IAppContext implInstance, boolean reinit) {
        if (instance != null && !reinit) {
            return false;
        }
        instance = implInstance;
        return true;
    }

    public static ILogger logger() {
        ILogger logger;
        // Each call before registration builds a fresh debug-enabled console logger, so nothing
        // set on it carries over to the next call.
        if (instance == null) {
            logger = new ConsoleLogger();
            logger.setDebug(true);
        } else {
            logger = instance.getLogger();
        }
        return logger;
    }

    public static SharedStore sharedStore() {
        // Fails fast instead of returning null, so a store access made before registration shows
        // up at once.
        if (instance == null) {
            throw new RuntimeException("AppContext instance is not initialized, review app lifecycle");
        }
        return instance.getSharedStore();
    }

    //Test only
    public static boolean TEST_FORCE_UPDATE_SCREEN = false;
    public static int TEST_FORCE_UPDATE_INTERVAL = 12000;
    public static boolean TEST_FORCE_RELOAD_SCREEN = false;
    public static boolean TEST_FORCE_CACHED_RELOAD = false;
    public static boolean TEST_FORCE_VIDEO_TRANSITION_RELOAD = true;
    public static boolean TEST_IS_FIRST_LOAD = true;
}
