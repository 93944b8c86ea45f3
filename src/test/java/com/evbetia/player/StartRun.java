package com.evbetia.player;

import com.evbetia.player.app.ViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: runs the app in its host as a user would, against the stand-in servers of stubs/. Not part of the test suite; README's start
 * command runs it: start.screen (the screen key to play), start.seconds (how long to run),
 * start.shots (seconds between screenshots, written to target/screens/).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class StartRun {

    @Test
    public void run() throws Exception {
        String screen = System.getProperty("start.screen", "demo");
        long seconds = Long.getLong("start.seconds", 60);
        long shots = Long.getLong("start.shots", 5);
        PlayerHost host = new PlayerHost().showLog();
        host.useStandIns();
        // the host has no OpenGL: tickers scroll with Android's animations instead
        host.prefs().edit().putBoolean("enableRollingTextAcceleration", false).commit();
        host.openEntry();
        host.type(R.id.etScreenKey, screen);
        host.click(R.id.btOk);
        File dir = new File("target/screens");
        long end = System.currentTimeMillis() + seconds * 1000;
        int n = 0;
        while (System.currentTimeMillis() < end) {
            host.runUntil(shots * 1000, () -> false);
            File f = host.screenshot(new File(dir, String.format("screen-%03d.png", n++)));
            System.out.println("[start] " + host.current.getClass().getSimpleName() + " screenshot " + f);
        }
    }
}
