/*
 * Robolectric tests of touch, key and rotation handling in the viewer at 1280x720, driven through
 * Playback and PlayerHost. Each gesture's meaning comes from preferences written just before it:
 * navigate, launch a URL or an app, or stop the viewer. Started activities are read from the
 * viewer's shadow. The first test keeps a reference to the viewer because the bug report activity
 * becomes current; it restores that viewer before the final tap. The second test rotates the
 * screen, returns to the entry screen with a long corner press, and reopens the viewer.
 */
package com.evbetia.player.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.evbetia.player.R;
import com.evbetia.player.app.BugReportActivity;
import com.evbetia.player.app.EntryActivity;
import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.model.ScreenModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * Touches, keys and turns of the screen while the viewer plays, with the settings that give them
 * their meaning.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class ViewerTouchTest {

    @Test
    public void touchesStepSlidesLaunchAndStopAndCtrlAltDReportsABug() throws Exception {
        Playback play = new Playback();
        play.host.prefs().edit().putBoolean("navigateOnTouch", true).commit();
        play.start("play-slides");
        assertTrue(play.runUntilStarted(20000, "Slide 1"));
        // With navigateOnTouch set, a tap on the right part of the 1280-wide screen steps forward
        // and one at x=100 steps back.
        play.host.tap(1100, 360);
        assertTrue(play.runUntilStarted(3000, "Slide 2"));
        play.host.tap(100, 360);
        assertTrue(play.runUntilStarted(3000, "Slide 1"));
        ViewerActivity viewer = play.viewer();

        // Navigation is turned off so this tap is not taken as a slide step; launchOnTouch with a
        // URL opens it as an ACTION_VIEW intent.
        play.host.prefs().edit().putBoolean("navigateOnTouch", false).putBoolean("launchOnTouch", true)
                .putString("launchOnTouchAppPackage", "http://127.0.0.1:18080/pages/hello/").commit();
        play.host.tap(640, 360);
        Intent page = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse("http://127.0.0.1:18080/pages/hello/"), page.getData());

        // an app of the device, started with the extras of the setting
        ComponentName menu = new ComponentName("com.example.menu", "com.example.menu.MenuActivity");
        // The package manager must know the activity and its launcher filter, or the package named
        // in the setting would not resolve to a component.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(menu);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(menu, launcher);
        // The extra string holds key=value pairs split by ";": "table" gives "5", and "vip", which
        // has no value, is read as boolean true.
        play.host.prefs().edit().putBoolean("launchOnSwipe", true).putString("launchOnSwipeAppPackage", "com.example.menu")
                .putString("launchOnSwipeAppExtra", "table=5;vip").commit();
        // A horizontal drag of 400 px from 300 to 700, made of two move events, is taken as a
        // swipe.
        play.host.touch(MotionEvent.ACTION_DOWN, 300, 360);
        play.host.touch(MotionEvent.ACTION_MOVE, 600, 360);
        play.host.touch(MotionEvent.ACTION_MOVE, 700, 360);
        play.host.touch(MotionEvent.ACTION_UP, 700, 360);
        Intent app = shadowOf(viewer).getNextStartedActivity();
        assertEquals(menu, app.getComponent());
        assertEquals("5", app.getStringExtra("table"));
        assertTrue(app.getBooleanExtra("vip", false));
        // A second next-started activity is null, so the swipe launched one activity only.
        assertNull("one launch a swipe", shadowOf(viewer).getNextStartedActivity());

        long pressed = System.currentTimeMillis();
        play.host.press(KeyEvent.KEYCODE_D, KeyEvent.META_CTRL_ON | KeyEvent.META_ALT_ON);
        assertTrue(play.runUntil(15000, () -> play.host.current instanceof BugReportActivity));
        File zip = (File) play.host.current.getIntent().getSerializableExtra("com.evbetia.player.ZIP");
        // pressed is rounded down to a whole second, e.g. 1234567 ms to 1234000, so a zip whose
        // modified time is kept in seconds still counts as made after the key press.
        assertTrue(zip.isFile() && zip.lastModified() >= pressed / 1000 * 1000);

        play.host.prefs().edit().putBoolean("launchOnTouch", false).putBoolean("launchOnSwipe", false).putBoolean("stopOnTouch", true).commit();
        // The bug report activity is current now, and setting the viewer back makes the tap reach
        // it.
        play.host.current = viewer;
        play.host.tap(640, 360);
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void turningRebuildsTheScreenAndALongPressInTheCornerReturnsToTheEntryScreen() throws Exception {
        Playback play = new Playback().start("play-slides");
        assertTrue(play.runUntilStarted(20000, "Slide 1"));
        ScreenPresenter before = play.viewer().getCurrentScreen();
        ScreenModel model = before.getModel();
        // Rotation builds a new screen presenter on the same model object, and it must start and
        // show the slide again.
        play.host.rotate("w720dp-h1280dp-port");
        ScreenPresenter after = play.viewer().getCurrentScreen();
        assertNotSame(before, after);
        assertSame(model, after.getModel());
        assertTrue(play.runUntil(5000, () -> after.isStarted() && play.text("Slide 1") != null));
        play.host.screenshot(new File("target/screens/slides-portrait.png"));

        play.host.touch(MotionEvent.ACTION_DOWN, 20, 20);
        // The 3300 ms hold at the corner point 20,20 makes this a long press.
        play.host.idle(3300);
        play.host.touch(MotionEvent.ACTION_UP, 20, 20);
        assertTrue(play.host.followStartedActivity());
        assertTrue(play.host.current instanceof EntryActivity);
        // The entry screen comes back with "view.noautostart", so it does not start the screen by
        // itself.
        assertEquals("view.noautostart", play.host.current.getIntent().getAction());

        // the orientation setting holds the viewer in its orientation
        play.host.prefs().edit().putString("requestOrientation", "Landscape").commit();
        play.host.click(R.id.btOk);
        assertTrue(play.runUntil(5000, () -> play.viewer() != null));
        // The shadow's requested orientation is read by reflection and shows the Landscape setting
        // applied to the new viewer.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                (int) ReflectionHelpers.callInstanceMethod(shadowOf(play.viewer()), "getRequestedOrientation"));
    }
}
