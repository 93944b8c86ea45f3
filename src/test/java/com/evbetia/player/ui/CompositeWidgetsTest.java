/*
 * Robolectric tests that run a creative in the viewer at 1280x720 pixels and find its widgets
 * through Playback. Playback.text and Playback.views walk only the shown views of the current
 * window. Playback.tap touches the centre of a found view. In the first test, the steps from the
 * first tap to the close of the popup depend on order, because each one acts on the state the one
 * before it left. The second test only checks that two texts sharing one font each keep their own
 * style.
 */
package com.evbetia.player.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.TextView;

import com.evbetia.player.platform.impl.ui.view.FileImageView;
import com.evbetia.player.platform.impl.ui.view.video.VideoPlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

/**
 * A creative of every kind of widget: they show, and its touch areas step and pause the slideshow
 * and open a web page over the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class CompositeWidgetsTest {

    @Test
    public void widgetsShowAndTouchAreasStepPauseAndOpenAPage() throws Exception {
        Playback play = new Playback().start("play-widgets");
        // Every later wait goes through Playback.runUntil, which also attaches the listener to
        // whatever screen the viewer currently shows.
        assertTrue(play.runUntil(20000, () -> play.text("Slide A") != null));
        play.tap(play.text("Next slide"));
        // Requiring "Slide A" to be gone shows that the tap replaced the slide rather than adding
        // one.
        assertTrue(play.runUntil(2000, () -> play.text("Slide B") != null && play.text("Slide A") == null));
        play.tap(play.text("Pause slides"));
        assertTrue(play.runUntil(3000, () -> play.views(VideoPlayerView.class).get(0).getCurrentPosition() > 0
                && play.text("YouTube M7lc1UVf-VE") != null && play.text("Embedded creative") != null));
        play.host.screenshot(new File("target/screens/widgets.png"));

        assertNotNull(play.text("Plain text"));
        // the text flow's spans, each padded at its end by a space of size 1 ("Flow bol d text")
        TextView flow = play.text("Flow ");
        Spanned flowText = (Spanned) flow.getText();
        // getSpans returns the spans that overlap bold..bold+4, which takes in "bol" and the
        // padding space after it.
        int bold = flowText.toString().indexOf("bol");
        assertEquals(0xFFFFCC00, flowText.getSpans(bold, bold + 4, ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals(Typeface.BOLD, flowText.getSpans(bold, bold + 4, StyleSpan.class)[0].getStyle());
        // The mask drops the horizontal gravity bits, so only the vertical placement is compared.
        assertEquals(Gravity.CENTER_VERTICAL, flow.getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
        assertTrue(play.views(TextView.class).stream().anyMatch(text -> text.getText().toString().matches("\\d\\d:\\d\\d")));
        // Whole days from now to a fixed instant, at 86400000 ms per day; the integer division
        // drops the part day, so 1000.7 days gives "1000d ".
        long days = (4102444800000L - System.currentTimeMillis()) / 86400000L;
        assertNotNull(play.text(days + "d "));
        assertEquals(2, play.views(FileImageView.class).stream().filter(image -> image.getDrawable() != null).count());
        assertNotNull(play.text("In a group"));
        WebView page = play.views(WebView.class).get(0);
        assertEquals("http://127.0.0.1:18080/pages/hello/", shadowOf(page).getLastLoadedUrl());
        assertNotNull(play.text("can't open device: no input devices available"));

        // Clearing the shadow's last URL means a non-null URL afterwards can only come from a new
        // load.
        ReflectionHelpers.setField(shadowOf(page), "lastUrl", null);
        // The condition is never true, so the host runs the full 6 s, longer than one slide and
        // one 5 s reload.
        play.host.runUntil(6000, () -> false);
        assertNotNull("paused", play.text("Slide B"));
        assertEquals("reloaded every 5 s", "http://127.0.0.1:18080/pages/hello/", shadowOf(page).getLastLoadedUrl());

        play.tap(play.text("Open page"));
        assertTrue(play.runUntil(3000, () -> play.text("Hello page") != null));
        play.host.screenshot(new File("target/screens/widgets-popup.png"));
        List<WebView> pages = play.views(WebView.class);
        // While the popup is open, a single shown WebView remains, loaded with the page URL.
        assertEquals(1, pages.size());
        assertEquals("http://127.0.0.1:18080/pages/hello/", shadowOf(pages.get(0)).getLastLoadedUrl());
        TextView close = play.text("\u274C");
        int[] at = new int[2];
        close.getLocationOnScreen(at);
        // The close mark's right edge touches the screen's right edge at 1280 px.
        assertEquals(1280, at[0] + close.getWidth());
        play.tap(close);
        // Closing the popup brings the creative back, with exactly two item starts recorded in
        // all.
        assertTrue(play.runUntil(5000, () -> play.count() == 2 && play.text("Plain text") != null));
        assertNull(play.text("Hello page"));
    }

    @Test
    public void textsInOneFontKeepTheirOwnWeight() throws Exception {
        Playback play = new Playback().start("demo");
        assertTrue(play.runUntil(30000, () -> play.text("Welcome to the demo screen") != null));
        // In the demo screen the heading is drawn bold and the clock stays normal, although both
        // texts share one font.
        assertEquals(Typeface.BOLD, play.text("Welcome to the demo screen").getTypeface().getStyle());
        TextView clock = play.views(TextView.class).stream().filter(text -> text.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d")).findFirst().get();
        assertEquals(Typeface.NORMAL, clock.getTypeface().getStyle());
    }
}
