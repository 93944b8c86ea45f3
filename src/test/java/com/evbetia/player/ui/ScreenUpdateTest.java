package com.evbetia.player.ui;

import static org.junit.Assert.assertTrue;

import android.os.StrictMode;

import com.evbetia.player.app.conf.TestAppContext;
import com.evbetia.stubs.server.ContentServerStandIn;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * A screen changed on the server is played after the player's next sync.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class ScreenUpdateTest {

    @Test
    public void aChangedScreenPlaysAfterTheNextSync() throws Exception {
        // a debug build syncs as often as its settings say, here every 6 s
        TestAppContext.setDebug(true);
        Playback play = new Playback();
        play.host.prefs().edit().putString("syncFrequency", "0.1").putBoolean("syncRandomStart", false).commit();
        play.start("play-update");
        assertTrue(play.runUntil(20000, () -> play.text("News of version 1") != null));

        ContentServerStandIn server = play.standIns.getContentServer();
        try {
            // the creative was edited: its item gets new modified and contentModified times
            server.publish("screens/play-update.json", read("screens/play-update.json").replace("1765843200000", "1765929600000"));
            server.publish("contents/play-update.cnt.json", read("contents/play-update.cnt.json").replace("version 1", "version 2"));
            assertTrue(play.runUntil(20000, () -> play.text("News of version 2") != null));
        } finally {
            server.publish("screens/play-update.json", null);
            server.publish("contents/play-update.cnt.json", null);
            // the viewer of a debug build turned on strict mode for the whole process
            StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
            StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        }
    }

    private static String read(String path) throws Exception {
        return FileUtils.readFileToString(new File("stubs/data", path), StandardCharsets.UTF_8);
    }
}
