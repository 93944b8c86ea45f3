/*
 * Runs the management console service end to end under Robolectric. The player API service is
 * bound directly and the console is enabled on a free port through the settings screen. Real HTTP
 * requests with Basic credentials then check the JSON answers and the rejection of wrong or
 * missing credentials. The test also checks that the console stops answering once it is disabled
 * and destroyed, and that a boot broadcast starts it again when the stored flag is on. freePort
 * sets the port field once and get reads it, so every request goes to the port the settings were
 * given.
 */
package com.evbetia.player.app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.TwoStatePreference;

import com.evbetia.player.app.BootReceiver;
import com.evbetia.player.app.SettingsActivity;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.conf.TestAppContext;
import com.evbetia.player.app.status.PlayerStatus;
import com.evbetia.player.app.store.IPropertyStore;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Random;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ManageConsoleServiceTest {

	/**
	 * Console port for this test, chosen by freePort; get builds every URL from it, so it must be
	 * set before the first request.
	 */
	int port;

	@Test
	public void consoleAnswersPlayerApiWhileEnabled() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		IAndroidAppContext appContext = TestAppContext.get();
		IPropertyStore prefs = appContext.getSharedStore().getEnvConf().getPreferences();
		port = freePort();
		// the system binds the console's player API client to the main process service
		ShadowApplication shadowApp = shadowOf(app);
		// Makes bindService call onServiceConnected at once, so the console reaches the player API
		// without the looper having to run a binding.
		shadowApp.setBindServiceCallsOnServiceConnectedDirectly(true);
		// Any bind to PlayerApiService now receives the binder of a really created service
		// instance.
		shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, PlayerApiService.class),
				Robolectric.buildService(PlayerApiService.class).create().get().onBind(null));

		// enabled in the settings (shown in debug builds)
		TestAppContext.setDebug(true);
		// setup() takes the activity through create, start and resume, so its preferences exist
		// and can be found by key.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((EditTextPreference) settings.findPreference("manageConsoleUser")).setText("admin");
		((EditTextPreference) settings.findPreference("manageConsolePassword")).setText("secret");
		((EditTextPreference) settings.findPreference("manageConsolePort")).setText(String.valueOf(port));
		((TwoStatePreference) settings.findPreference("manageConsoleEnable")).setChecked(true);
		// Idles the main looper for a second so the preference change listeners run and queue the
		// console's start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Takes the console's queued start intent and runs the service with it.
		ServiceController<ManageConsoleService> console = startedService(app);

		// getTime answers epoch milliseconds; up to a minute of difference from the test clock is
		// allowed.
		JsonObject time = JsonParser.parseString(get("/service/?method=getTime", "admin:secret", 200)).getAsJsonObject();
		assertTrue(Math.abs(time.get("time").getAsLong() - System.currentTimeMillis()) < 60000);
		appContext.getPlayerStatus().setPlayState(PlayerStatus.PlayState.started);
		// Both /service/ and /service/x reach the command named by the method parameter.
		JsonObject info = JsonParser.parseString(get("/service/x?method=getPlayerInfo", "admin:secret", 200)).getAsJsonObject();
		assertEquals(appContext.getPlayerInfo().getPlayerId(), info.get("playerId").getAsString());
		assertEquals(appContext.getPlayerInfo().getPlayerName(), info.get("playerName").getAsString());
		// playerState holds the status as JSON text, so the play state is matched as a substring;
		// on failure the whole value is the assertion message.
		assertTrue(info.get("playerState").getAsString(), info.get("playerState").getAsString().contains("\"playState\":\"started\""));
		// An unknown command still gets HTTP 200, and the failure is reported in the body through
		// status and detail.
		JsonObject error = JsonParser.parseString(get("/service/?method=reboot", "admin:secret", 200)).getAsJsonObject();
		assertEquals("error", error.get("status").getAsString());
		assertEquals("command 'reboot'not found", error.get("detail").getAsString());
		// A wrong password and a missing Authorization header both get 401 and the body
		// "Unauthorized", which get reads from the error stream.
		assertEquals("Unauthorized", get("/service/?method=getTime", "admin:wrong", 401));
		assertEquals("Unauthorized", get("/service/?method=getTime", null, 401));

		// Drains the stops queued during setup, so the next stop read is the one caused by
		// unchecking the preference.
		while (shadowOf(app).getNextStoppedService() != null) {
			// stops of the console while it was being set up
		}
		((TwoStatePreference) settings.findPreference("manageConsoleEnable")).setChecked(false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(ManageConsoleService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// After destroy the test expects a refused connection, seen as ConnectException, rather
		// than any HTTP answer.
		console.destroy();
		try {
			get("/service/?method=getTime", "admin:secret", 200);
			fail("console still answers");
		} catch (ConnectException expected) {
		}

		// at boot it starts again when enabled
		prefs.putBoolean("manageConsoleEnable", true);
		// The boot receiver reads the stored flag and queues the console's start, which
		// startedService then picks up.
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		console = startedService(app);
		get("/service/?method=getTime", "admin:secret", 200);
		console.destroy();
	}

	/**
	 * A free port among those the settings take (1024..49151).
	 */
	static int freePort() throws IOException {
		// Starts at a random port in 20000..39999 and counts upward; a port is taken as free when
		// a ServerSocket binds it.
		for (int port = 20000 + new Random().nextInt(20000); ; port++) {
			// try-with-resources closes the probe socket before the port is returned, so the
			// console can bind it; an IOException moves the loop to the next port.
			try (ServerSocket socket = new ServerSocket(port)) {
				return port;
			} catch (IOException inUse) {
			}
		}
	}

	/**
	 * Skips intents of other started services until it finds one for ManageConsoleService. If the
	 * queue runs dry, getNextStartedService gives null and the component lookup throws
	 * NullPointerException. The service is then built with that intent and given onStartCommand
	 * with flags 0 and start id 1.
	 */
	ServiceController<ManageConsoleService> startedService(Application app) {
		Intent intent;
		do {
			intent = shadowOf(app).getNextStartedService();
		} while (!ManageConsoleService.class.getName().equals(intent.getComponent().getClassName()));
		return Robolectric.buildService(ManageConsoleService.class, intent).create().startCommand(0, 1);
	}

	String get(String path, String credentials, int expectedStatus) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		if (credentials != null) {
			connection.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		assertEquals(expectedStatus, connection.getResponseCode());
		return IOUtils.toString(expectedStatus == 200 ? connection.getInputStream() : connection.getErrorStream(), StandardCharsets.UTF_8);
	}
}
