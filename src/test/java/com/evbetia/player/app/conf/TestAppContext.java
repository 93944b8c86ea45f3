package com.evbetia.player.app.conf;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

/**
 * The app context is a process-wide singleton that only the first App.onCreate sets up, while
 * Robolectric makes a new Application for every test: this sets it up again for the current one.
 */
public class TestAppContext {

	public static IAndroidAppContext get() {
		Application app = RuntimeEnvironment.getApplication();
		if (AndroidAppContext.instance == null || AndroidAppContext.instance.getContext() != app) {
			AppContext.setInstance(null, true);
			AndroidAppContext.instance = null;
			app.onCreate();
		}
		return AndroidAppContext.instance;
	}

	/**
	 * A value of the loaded configuration, which overrides the settings.
	 */
	public static void setConf(String key, Object value) {
		((AppEnvConf) get().getEnvConf()).confProperties.put(key, value);
	}

	/**
	 * As a debug build: settings show the developer entries.
	 */
	public static void setDebug(boolean debug) {
		((AndroidEnvConf) get().getEnvConf()).isDebug = debug;
	}
}
