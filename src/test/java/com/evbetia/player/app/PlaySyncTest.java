package com.evbetia.player.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.evbetia.player.PlayerHost;
import com.evbetia.player.R;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.conf.TestAppContext;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.stubs.StandIns;
import com.evbetia.stubs.ntp.NtpServerStandIn;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Play sync: the player's clock follows the NTP server of the settings, slideshows pick their
 * slide by that clock, and the timing debug overlay of the viewer shows the sync and the picks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class PlaySyncTest {

	/** The NTP server's time is an hour and 2.5 s ahead of this machine's. */
	static final long OFFSET = 3_602_500;

	@AfterClass
	public static void stopStandIns() {
		StandIns.stop();
	}

	/**
	 * Screen "sync" of the stand-in servers: a slideshow of three 5 s slides, whose rounds start
	 * at every multiple of 15 s of the day (reference time 00:00).
	 */
	static void standIns(PlayerHost host) throws Exception {
		File data = new File("target/standin-ev9-sync");
		FileUtils.copyDirectory(new File("stubs/data"), data);
		StringBuilder slides = new StringBuilder();
		for (String slide : new String[] {"One", "Two", "Three"}) {
			slides.append(slides.length() > 0 ? "," : "").append("{\"objectType\":\"::TextPlayerVO\",\"name\":\"").append(slide)
					.append("\",\"left\":0,\"top\":0,\"width\":1920,\"height\":1080,\"timelineDuration\":5,\"text\":\"")
					.append(slide).append("\",\"textFormat\":{\"fontFamily\":\"Arial\",\"fontSize\":200,\"textColor\":16777215}}");
		}
		String content = "{\"objectType\":\"::CreativeRootPlayerVO\",\"left\":0,\"top\":0,\"width\":1920,\"height\":1080,"
				+ "\"contentVersion\":2,\"children\":[{\"objectType\":\"::SlideshowPlayerVO\",\"widgetId\":1,\"name\":\"Show\","
				+ "\"left\":0,\"top\":0,\"width\":1920,\"height\":1080,\"children\":[" + slides + "]}]}";
		FileUtils.writeStringToFile(new File(data, "contents/sync-show.cnt.json"), "{\"playerContent\":{\"key\":\"sync-show.cnt\","
				+ "\"duration\":60,\"modifiedDate\":1765843200000,\"mediaReferences\":[],\"content\":"
				+ new JsonPrimitive(content) + "}}", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(data, "screens/sync.json"), "{\"screenKey\":\"sync\",\"name\":\"Sync\",\"playlists\":"
				+ "[{\"playlistKey\":\"sync-main\",\"channelTime\":0,\"playlistItems\":[{\"creativeKey\":\"sync-show.cnt\","
				+ "\"orderKey\":\"1\",\"duration\":60,\"contentModified\":1765843200000,\"modified\":1765843200000,"
				+ "\"startDate\":\"0000-00-00 00:00:00\",\"expireDate\":\"9999-12-30 00:00:00\",\"eventTypesList\":[]}]}]}",
				StandardCharsets.UTF_8);
		StandIns.stop();
		StandIns.start(data, new File("target/standin-ev9-sync-work")).getTls().trustInJvm();
		host.prefs().edit().putString("serverConfiguration", "dev").putBoolean("sslEnabled", false).commit();
	}

	@Test
	public void clockFollowsTheNtpServerSlideshowsSeekByItAndTheOverlayShowsIt() throws Exception {
		IAndroidAppContext app = TestAppContext.get();
		IPropertyStore prefs = app.getSharedStore().getEnvConf().getPreferences();
		PlayerHost host = new PlayerHost();
		standIns(host);
		NtpServerStandIn ntp = new NtpServerStandIn(0, OFFSET);
		ntp.start();
		try {
			prefs.putBoolean("playSyncEnable", true);
			prefs.putString("playSyncNtpServer", "127.0.0.1:" + ntp.getPort());
			prefs.putString("playSyncRefTime", "00:00");
			prefs.putBoolean("showTimingDebug", true);
			host.openEntry();
			host.type(R.id.etScreenKey, "sync");
			host.click(R.id.btOk);
			assertTrue(host.runUntil(20000, () -> host.current instanceof ViewerActivity && app.isClockUpdated()));
			assertEquals(OFFSET, app.getClockTime() - System.currentTimeMillis(), 5000);

			// the overlay, as its surface draws it, shows the sync and the slideshow's picks
			RtDebugRenderer overlay = ((ViewerActivity) host.current).rtDebugRenderer;
			assertTrue(host.runUntil(20000, () -> slidePicks(overlay).size() >= 2));
			overlay.initialize(800, 720);
			overlay.setCanvas(new Canvas(Bitmap.createBitmap(800, 720, Bitmap.Config.ARGB_8888)));
			overlay.onDrawFrame(0);
			assertFalse(overlay.clockText, overlay.clockText.contains("NO SYNC"));
			assertTrue(overlay.clockText, near(LocalTime.parse(overlay.clockText), app.getClockTime()));
			// each slide is picked to end at the next 5 s step of the clock's time, at least 3 s on
			for (long[] pick : slidePicks(overlay)) {
				assertEquals(0, pick[1] % 5000);
				assertTrue(pick[1] - pick[0] >= 3000 - 1000 && pick[1] - pick[0] <= 8000 + 1000);
			}
		} finally {
			prefs.putBoolean("playSyncEnable", false);
			app.updatePreferences();
			ntp.stop();
		}
	}

	static final Pattern SLIDE_PICK = Pattern.compile("SlideshowWidget\\.assign next item .*syncFinishTime=.*\\(N(\\d\\d:\\d\\d:\\d\\d):(\\d\\d\\d)\\)");

	/** The slides picked as the overlay lists them: the clock time of the pick and the slide's end, of the day. */
	static List<long[]> slidePicks(RtDebugRenderer overlay) {
		List<long[]> picks = new ArrayList<>();
		synchronized (overlay.actions) {
			for (int i = 0; i < overlay.actions.size(); i++) {
				Matcher m = SLIDE_PICK.matcher(overlay.actions.get(i));
				if (m.find()) {
					long end = LocalTime.parse(m.group(1)).toSecondOfDay() * 1000L + Long.parseLong(m.group(2));
					long at = overlay.actionTimes.get(i) % 86_400_000L;
					picks.add(new long[] {at, end < at ? end + 86_400_000L : end});
				}
			}
		}
		return picks;
	}

	static boolean near(LocalTime shown, long time) {
		LocalTime expected = LocalTime.ofInstant(Instant.ofEpochMilli(time), ZoneId.systemDefault());
		return Math.abs(Duration.between(expected, shown).toMillis()) < 5000;
	}
}
