/*
 * Tests for the outside event sources, each run through the player in Robolectric against local
 * servers started from StandIns. standIns builds screen "events" from the copied stub data,
 * restarts the servers on it and points the preferences at the dev server set; play then opens
 * that screen from the entry screen. Each test turns one source on through the preferences, feeds
 * it events and waits on log lines or recorded queries. The preferences, the EventsHandler
 * singleton and the Robolectric log are shared by all three tests, so each sets up the state it
 * relies on.
 */
package com.evbetia.player.app.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.evbetia.player.PlayerHost;
import com.evbetia.player.R;
import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.conf.TestAppContext;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.model.item.PhotoItem;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.model.script.TemplateEngine;
import com.evbetia.player.model.script.ValueTree;
import com.evbetia.player.ui.IPlaylistPresenter;
import com.evbetia.stubs.StandIns;
import com.evbetia.stubs.camera.SeemetrixCameraStandIn;
import com.evbetia.stubs.camera.TruMediaCameraStandIn;
import com.evbetia.stubs.events.EventTransmitterStandIn;
import com.evbetia.stubs.events.RemoteEventsApiStandIn;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * Event sources, each polled by the app's own screen services as the settings turn them on,
 * against a stand-in of the outside device or service; the items of the playing screen that wait
 * for the events they bring are played.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class ExternalEventsTest {

	/**
	 * Working copy of the stub data. It is rewritten by each standIns and propertySet call and
	 * read by the servers started on it.
	 */
	static final File STAND_IN_DATA = new File("target/standin-ev9");

	/**
	 * host.current is the activity now shown; play checks it for null to know whether the entry
	 * screen must still be opened.
	 */
	PlayerHost host = new PlayerHost();
	IAndroidAppContext app;
	IPropertyStore prefs;

	@Before
	public void setUp() {
		// TestAppContext.get runs App.onCreate again when Robolectric has made a new Application,
		// so app and prefs belong to this test's application.
		app = TestAppContext.get();
		prefs = app.getSharedStore().getEnvConf().getPreferences();
	}

	@After
	public void tearDown() {
		// Stops the screen services the test started, so the next test starts them from its own
		// preferences.
		app.destroyScreenServices();
	}

	@AfterClass
	public static void stopStandIns() {
		// The servers are restarted in each standIns call, so they are stopped only once, after
		// the last test.
		StandIns.stop();
	}

	/**
	 * Starts the stand-in servers with screen "events": the demo screen's photo, with its clip
	 * played only on EV:SALE or EV:COFFEE and its card only on EV:TEA; and property set shop/main.
	 */
	void standIns() throws Exception {
		// Copying over an existing copy replaces the files of an earlier test, so events.json and
		// the property set always start from the stub data.
		FileUtils.copyDirectory(new File("stubs/data"), STAND_IN_DATA);
		JsonObject screen = JsonParser.parseString(FileUtils.readFileToString(new File(STAND_IN_DATA, "screens/demo.json"),
				StandardCharsets.UTF_8)).getAsJsonObject();
		screen.addProperty("screenKey", "events");
		// Items 1 and 2 of the first playlist get event conditions; item 0, the photo, keeps
		// playing with none, and play waits for it.
		JsonArray items = screen.getAsJsonArray("playlists").get(0).getAsJsonObject().getAsJsonArray("playlistItems");
		playOnlyOn(items.get(1).getAsJsonObject(), "EV:SALE", "EV:COFFEE");
		playOnlyOn(items.get(2).getAsJsonObject(), "EV:TEA");
		FileUtils.writeStringToFile(new File(STAND_IN_DATA, "screens/events.json"), screen.toString(), StandardCharsets.UTF_8);
		// The first hash; a later propertySet call with another hash is what the app sees as
		// changed data.
		propertySet("5b1f0c2e9d7a4e31", "-");
		// Stopping first replaces any servers a previous test started on older data.
		StandIns.stop();
		// trustInJvm makes this JVM accept the servers' TLS certificate.
		StandIns.start(STAND_IN_DATA, new File("target/standin-ev9-work")).getTls().trustInJvm();
		prefs.putString("serverConfiguration", "dev");
		prefs.putBoolean("sslEnabled", false);
	}

	/** Writes the stand-in's property set shop/main with the given hash and product. */
	static void propertySet(String dataHash, String product) throws Exception {
		FileUtils.writeStringToFile(new File(STAND_IN_DATA, "propstore/shop/main.json"), "{\"status\":\"ok\",\"name\":\"shop\","
				+ "\"key\":\"main\",\"dataHash\":\"" + dataHash + "\",\"modified\":1765843200000,\"data\":{\"product\":\"" + product + "\"}}",
				StandardCharsets.UTF_8);
	}

	/** Plays screen "events", from the entry screen open or opened now. */
	void play() {
		// The entry screen may already be open, as after the login in the remote events test.
		if (host.current == null) {
			host.openEntry();
		}
		host.type(R.id.etScreenKey, "events");
		host.click(R.id.btOk);
		// The photo's start is the first sign that screen "events" has loaded and plays.
		assertTrue(host.runUntil(20000, () -> logged("playlist item start demo-photo.png")));
	}

	/**
	 * An item with playOnlyOnEvent set waits for one of the types in eventTypesList, e.g. EV:SALE
	 * or EV:COFFEE for the clip.
	 */
	static void playOnlyOn(JsonObject item, String... eventTypes) {
		JsonArray types = new JsonArray();
		Arrays.stream(eventTypes).forEach(types::add);
		item.add("eventTypesList", types);
		item.addProperty("playOnlyOnEvent", true);
	}

	/** A code read by the RFID reader, which types it like a keyboard, Shift and all, and ends it with Enter. */
	void scan(String code) {
		ViewerActivity viewer = (ViewerActivity) host.current;
		// getEvents yields a down and an up event per character, with Shift events around capitals
		// and ':'; only the up events are handed to onKeyUp.
		for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(code.toCharArray())) {
			if (key.getAction() == KeyEvent.ACTION_UP) {
				viewer.onKeyUp(key.getKeyCode(), key);
			}
		}
		// Enter ends the code, as the reader sends it.
		viewer.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	@Test
	public void transmitterEventsPlayTheirItemsAndBadRepliesAreSkipped() throws Exception {
		// Port 0 lets the server take a free port, which getPort gives back.
		EventTransmitterStandIn transmitter = new EventTransmitterStandIn(0);
		transmitter.start();
		try {
			prefs.putBoolean("useExternalEventTransmitter", true);
			prefs.putString("externalEventTransmitterIp", "127.0.0.1:" + transmitter.getPort());
			standIns();
			play();
			// A first reply that is not event data; the logged parse error shows it was skipped,
			// and the reply after it still plays the clip.
			transmitter.queueBody("<html>busy</html>");
			// EV:DOOR has no waiting item, while EV:SALE plays the clip.
			transmitter.queue("EV:DOOR", "EV:SALE");

			assertTrue(host.runUntil(10000, () -> logged("playlist item start demo-clip.mp4")));
			assertTrue(logged("Error while parsing custom events"));
		} finally {
			transmitter.stop();
		}
	}

	@Test
	public void scannedRemoteCodesPlayTheirItemsAndFillTheTemplates() throws Exception {
		RemoteEventsApiStandIn api = new RemoteEventsApiStandIn(0, "api-key-1");
		api.start();
		try {
			// Each scanned code maps to an event type and to the values it puts into the content
			// parameters.
			api.put("REMOTE:1001", "EV:COFFEE", Map.of("product", "Coffee"));
			api.put("REMOTE:1002", "EV:TEA", Map.of("product", "Tea"));
			prefs.putBoolean("useRfIdReader", true);
			prefs.putBoolean("useRemoteEventsIntegration", true);
			prefs.putString("remoteEventsApiUrl", "http://127.0.0.1:" + api.getPort() + "/iot/event");
			prefs.putString("remoteEventsApiKey", "api-key-1");
			// shop and main select property set shop/main, written by propertySet.
			prefs.putString("contentParamsName", "shop");
			prefs.putString("contentParamsKey", "main");
			// the screen is checked every 2 s instead of every few minutes
			AppContext.TEST_FORCE_UPDATE_SCREEN = true;
			// In milliseconds.
			AppContext.TEST_FORCE_UPDATE_INTERVAL = 2000;
			standIns();
			// The login needs the entry screen; play then finds it open and goes on from there.
			host.openEntry();
			host.type(R.id.loginNameInput, "demo");
			host.type(R.id.loginPasswordInput, "demo-pass");
			host.click(R.id.btLogin);
			assertTrue(host.runUntil(10000, () -> app.getUserService().isLoggedIn()));
			play();

			// two codes scanned one right after the other
			scan("REMOTE:1001");
			// Both codes give a query each, in scan order, as getQueries shows.
			scan("REMOTE:1002");

			assertTrue(host.runUntil(10000, () -> logged("playlist item start demo-card.cnt")));
			// The code is URL-encoded, ':' becoming %3A, and sent with the company key from the
			// login and the screen key.
			assertEquals(List.of("code=REMOTE%3A1001&company_key=demo-company&screen_key=events",
					"code=REMOTE%3A1002&company_key=demo-company&screen_key=events"), api.getQueries());
			assertTrue(logged("playlist item start demo-clip.mp4"));
			// params is the screen model's live map, so the evaluations below see what changes in
			// it later.
			Map<String, ValueTree> params = EventsHandler.getInstance().screenModelRef.get().getContentParameters();
			// Tea, from the last event, has replaced Coffee and the "-" of the loaded property
			// set.
			assertEquals("Today: Tea", TemplateEngine.instance().compile("Today: ${shop.product}", params).evaluate(params).output);

			// the property set changes on the server: the screen's next check reloads it, and the
			// last event's value is put back over it
			propertySet("5b1f0c2e9d7a4e32", "Milk");
			// The new hash makes a screen check, every 2 s here, log the change; up to 15 s are
			// allowed.
			assertTrue(host.runUntil(15000, () -> logged("property data has changed 5b1f0c2e9d7a4e32")));
			assertEquals("Today: Tea", TemplateEngine.instance().compile("Today: ${shop.product}", params).evaluate(params).output);
		} finally {
			// The flag is static, so it is reset for any test that follows.
			AppContext.TEST_FORCE_UPDATE_SCREEN = false;
			api.stop();
		}
	}

	@Test
	public void camerasSendTheAudienceOnceItChanges() throws Exception {
		BlockingQueue<PlaylistItem<?>> played = new LinkedBlockingQueue<>();
		// Records each triggered item instead of playing it, so the test can wait on the queue.
		IPlaylistPresenter presenter = new IPlaylistPresenter() {
			@Override
			public void onEvent(PlaylistItemTrigger trigger, boolean doNotReport) {
				played.add(trigger.getPlaylistItem());
			}

			@Override
			public void reportEvent(String eventType, long value) {
			}
		};
		// Clearing first leaves women and kids as the only registered items.
		EventsHandler.getInstance().clearRegisteredPlaylistItems();
		EventsHandler.getInstance().setPlaylistPresenter(presenter);
		PhotoItem women = item("women.jpg", "CAMERA:FEMALE");
		PhotoItem kids = item("kids.jpg", "CAMERA:CHILD");
		SeemetrixCameraStandIn seemetrix = new SeemetrixCameraStandIn(0);
		TruMediaCameraStandIn truMedia = new TruMediaCameraStandIn(0);
		seemetrix.start();
		truMedia.start();
		try {
			// The audience set here is what leads to women being played below.
			seemetrix.see(false, 34);
			prefs.putBoolean("useExternalCamera", true);
			prefs.putString("cameraVendor", "Seemetrix");
			prefs.putString("externalCameraIP", "127.0.0.1:" + seemetrix.getPort());
			// Starts polling with the camera settings just saved; it is called again below after
			// the vendor changes.
			app.initScreenServices();
			assertSame(women, played.poll(10, TimeUnit.SECONDS));
			// the same audience polled again triggers nothing
			assertNull(played.poll(1500, TimeUnit.MILLISECONDS));

			truMedia.see(true, 9);
			// TruMedia and its port replace the Seemetrix settings before the services are started
			// again.
			prefs.putString("cameraVendor", "TruMedia");
			prefs.putString("externalCameraIP", "127.0.0.1:" + truMedia.getPort());
			app.initScreenServices();
			assertSame(kids, played.poll(10, TimeUnit.SECONDS));
		} finally {
			EventsHandler.getInstance().setPlaylistPresenter(null);
			seemetrix.stop();
			truMedia.stop();
		}
	}

	/** An item of the playing screen that plays on the given events. */
	static PhotoItem item(String creativeKey, String... eventTypes) {
		PhotoItem item = new PhotoItem();
		item.creativeKey = creativeKey;
		item.eventTypesList = Arrays.asList(eventTypes);
		// Registering makes the item one that an event of its types can trigger.
		EventsHandler.getInstance().registerPlaylistItem(item);
		return item;
	}

	static boolean logged(String text) {
		// True when any logged message so far contains the text anywhere in it.
		return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains(text));
	}
}
