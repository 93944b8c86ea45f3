package com.evbetia.player.app.conf;

import static org.junit.Assert.assertEquals;

import com.evbetia.player.app.store.IPropertyStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The server set chosen in the "serverConfiguration" preference selects the prefixed keys of
 * assets/conf/env.properties ("test.", "dev." for dev and custom, "eu."), and a custom set brings
 * its own content and report urls.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerConfigurationUrlsTest {

	IAppContext ctx;
	IPropertyStore prefs;

	@Before
	public void setUp() {
		ctx = AppContext.getInstance();
		prefs = AppContext.sharedStore().getEnvConf().getPreferences();
	}

	@After
	public void tearDown() {
		// the app context outlives this test in the sandbox: leave its preferences as found
		prefs.remove("serverConfiguration");
		prefs.remove("sslEnabled");
	}

	/** Asserts content, app (login), analytics, media report and static media urls. */
	void assertUrls(String server, String content, String app, String analytics, String report, String media) {
		prefs.putString("serverConfiguration", server);
		assertEquals(server, content, ctx.getServerUrl(null));
		assertEquals(server, app + "login", ctx.getAppServerUrl("login"));
		assertEquals(server, analytics, ctx.getAnalyticsServerUrl());
		assertEquals(server, report, ctx.getMediaReportUrl());
		assertEquals(server, media, ctx.staticMediaUrl());
	}

	@Test
	public void eachServerSetTakesItsPrefixedUrls() {
		prefs.putBoolean("sslEnabled", false);
		assertUrls("prod", "http://omniscreen.example/", "https://omniscreen.example/", "http://omniscreen.example",
				"http://collector.omniscreen.example", "http://static.omniscreen.example/");
		assertUrls("test", "http://test.omniscreen.example/", "https://test.omniscreen.example/",
				"http://test.omniscreen.example", "http://collector.test.omniscreen.example",
				"http://static.test.omniscreen.example/");
		assertUrls("dev", "http://127.0.0.1:18080/", "https://127.0.0.1:18443/", "http://127.0.0.1:18080",
				"http://127.0.0.1:18090", "http://127.0.0.1:18080/");
		// no eu. static media key: the plain one is used
		assertUrls("eu", "http://eu.omniscreen.example/", "https://eu.omniscreen.example/",
				"http://eu.omniscreen.example", "http://collector.eu.omniscreen.example",
				"http://static.omniscreen.example/");
		// custom: own content (slash added) and analytics urls, the rest from the dev. keys
		assertUrls("custom;http://cms.local.example/content;http://stats.local.example/a",
				"http://cms.local.example/content/", "https://127.0.0.1:18443/",
				"http://stats.local.example/a", "http://127.0.0.1:18090", "http://127.0.0.1:18080/");
		// an unknown name is production
		assertUrls("staging", "http://omniscreen.example/", "https://omniscreen.example/", "http://omniscreen.example",
				"http://collector.omniscreen.example", "http://static.omniscreen.example/");
	}

	@Test
	public void sslEnabledByDefaultForcesHttps() {
		prefs.remove("sslEnabled");
		assertUrls("test", "https://test.omniscreen.example/", "https://test.omniscreen.example/",
				"https://test.omniscreen.example", "https://collector.test.omniscreen.example",
				"https://static.test.omniscreen.example/");
		assertUrls("custom;http://cms.local.example/;http://stats.local.example/a",
				"https://cms.local.example/", "https://127.0.0.1:18443/",
				"https://stats.local.example/a", "https://127.0.0.1:18090", "http://127.0.0.1:18080/");
		// switching ssl off takes effect without a server change
		prefs.putBoolean("sslEnabled", false);
		assertEquals("http://cms.local.example/", ctx.getServerUrl(null));
	}
}
