package com.evbetia.player.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Items play only in their time, two playlists share the screen by their channel times, and items
 * that wait for an event play when it comes: a touch area's creative event, a key line of an RFID
 * reader.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class SchedulingTest {

    @Test
    public void itemsPlayInTheirTimeAndShareAndOnTheirEvents() throws Exception {
        Playback play = new Playback();
        play.host.prefs().edit().putBoolean("useRfIdReader", true).commit();
        play.start("play-schedule");
        assertTrue(play.runUntilStarted(20000, "Touch card"));
        play.tap(play.text("Show me"));
        assertTrue(play.runUntilStarted(3000, "Touched"));
        for (int key : new int[] {KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_ENTER}) {
            play.host.press(key, 0);
        }
        assertTrue(play.runUntilStarted(3000, "RFID card"));
        assertTrue(play.runUntil(25000, () -> play.count() >= 11));

        assertEquals(Set.of("Touch card", "Touched", "RFID card", "Photo", "Ad"), new HashSet<>(play.labels));
        // 60 s of channel time for the main playlist, 30 s for the ads: a third of the plays
        int ads = Collections.frequency(play.labels, "Ad");
        assertEquals((play.count() - 2) / 3.0, ads, 1);
    }
}
