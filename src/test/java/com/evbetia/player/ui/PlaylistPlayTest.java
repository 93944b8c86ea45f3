/*
 * Robolectric tests that play content-server screens at 1280x720 and check them through Playback's
 * lists. For each started item, those lists hold its label, the uptime at which its transition
 * begins (starting) and the uptime at which it ends (started). The first test slows creative
 * downloads to catch the loading screen, then checks the order of items and their timing. The
 * second test switches the video transition mode through the preferences and the app context, then
 * plays videos in each mode.
 */
package com.evbetia.player.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.platform.impl.ui.view.video.VideoPlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/**
 * A playlist of the content server plays item after item, each for its duration with a fade
 * between them; items that can't play show why and the playlist goes on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class PlaylistPlayTest {

    @Test
    public void photoVideoAndCreativePlayInTurnAndFaultyItemsShowTheirErrors() throws Exception {
        Playback play = new Playback();
        // Creative answers are held back by 3 s so the loading text is still on screen when the
        // screenshot is taken. The finally block sets the delay back to 0, so the waits that
        // follow are not slowed.
        play.standIns.getContentServer().setCreativeDelay(3000);
        try {
            play.start("play-rotation");
            assertTrue(play.runUntil(10000, () -> play.text("Loading 4 elements") != null && play.text("png (Photo)") != null));
            play.host.screenshot(new File("target/screens/rotation-loading.png"));
        } finally {
            play.standIns.getContentServer().setCreativeDelay(0);
        }
        assertTrue(play.runUntilStarted(20000, "Clip"));
        assertTrue(play.runUntil(2000, () -> play.views(VideoPlayerView.class).get(0).getCurrentPosition() > 0));
        assertTrue(play.runUntilStarted(5000, "Card"));
        assertNotNull(play.text("Card of the rotation"));
        assertNotNull(play.text("Unsupported widget '::HologramPlayerVO'"));
        play.host.screenshot(new File("target/screens/rotation-card.png"));
        // The fourth start is the unsupported swf item: it shows its error and is recorded with a
        // null label. The missing jpg never starts and appears only in a toast.
        assertTrue(play.runUntil(6000, () -> play.count() == 4));
        assertNotNull(play.text("unsupported item type 'swf' for key play-banner.swf"));
        assertTrue(ShadowToast.showedToast("Skipping incomplete item jpg (Missing photo) - item error error downloading content "
                + "'http://127.0.0.1:18080/PlayerBackend/creative/get/play-missing.jpg' and no cached data found (HTTP error: 404) /IOException/"));
        assertTrue(play.runUntilStarted(6000, "Photo"));

        assertEquals(Arrays.asList("Photo", "Clip", "Card", null, "Photo"), play.labels);
        // Gaps between successive transition begins, each allowed 300 ms either way. For example,
        // Photo begins its transition at t and Clip at t+4000. Each fade must take 1000 ms from
        // starting to started.
        long[] durations = {4000, 3000, 4000, 3000};
        for (int i = 0; i < durations.length; i++) {
            assertEquals("item " + i, durations[i], play.starting.get(i + 1) - play.starting.get(i), 300);
            assertEquals("fade " + i, 1000, play.started.get(i) - play.starting.get(i), 300);
        }
    }

    @Test
    public void videosFollowEachOtherInTheVideoTransitionModes() throws Exception {
        Playback play = new Playback().start("play-videos");
        // the viewer's default here is OFF (no GL); the others: a colour covers the change, the
        // player is built ahead
        for (String mode : new String[] {"BACKGROUND", "PERFORMANCE"}) {
            // as the settings screen sets it
            play.host.prefs().edit().putString("videoTransitionsMode", mode).commit();
            // Writing the preference alone does not switch modes; this call makes the app context
            // read it again.
            AndroidAppContext.getInstance().updateVideoTransitionMode();
            // Each mode waits for "Clip 1" to start again, so the whole sequence plays under the
            // newly set mode.
            assertTrue(mode, play.runUntilStarted(12000, "Clip 1"));
            assertTrue(mode, play.runUntilStarted(5000, "Clip 2"));
            assertTrue(mode, play.runUntil(2000, () -> play.views(VideoPlayerView.class).get(0).getCurrentPosition() > 0));
            assertTrue(mode, play.runUntilStarted(5000, "Photo"));
        }
    }
}
