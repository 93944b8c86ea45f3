/*
 * Checks the news widgets three ways: by playing screen feeds-news and waiting for the texts of
 * the group, ticker and scroll in the order they appear, then one pixel of a screenshot; by
 * turning rolling text acceleration on in a half-size window and driving the ticker's GL renderer
 * by hand to check the bitmap it draws; and by giving RSS and Atom XML straight to RssReader to
 * check the item limit, ids, content, image choice and dates. The helpers walk the view tree for
 * GLSurfaceViews, scan a bitmap for any non-transparent pixel, and compare an item field by field.
 */
package com.evbetia.player.model.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.evbetia.player.PlayerHost;
import com.evbetia.player.app.conf.TestAppContext;
import com.evbetia.player.model.widget.rss.RssDateParser;
import com.evbetia.player.model.widget.rss.RssFeed;
import com.evbetia.player.model.widget.rss.RssItem;
import com.evbetia.player.model.widget.rss.RssReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Ticker, RSS scroll and RSS group widgets (screen feeds-news): the feeds come from the content
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class NewsFeedWidgetsTest {

    @Test
    public void tickerScrollAndGroupShowTheirFeeds() throws Exception {
        PlayerHost host = new PlayerHost().showLog();
        host.useStandIns();
        FeedScreens.play("feeds-news", host, true);
        // the group's first item of the RSS feed: title, date and text
        FeedScreens.waitFor(host, 30000, "Harbour reopens", "2025-12-15", "The harbour is open again after the spring works.");
        // This wait is shorter because the screen is already up after the first one.
        FeedScreens.waitFor(host, 5000,
                // the ticker's entries, their templates filled in
                "Screen feeds-news: town news and photos", "Creative feeds-news.cnt on feeds-news",
                // the scroll of the Atom feed, its html dropped
                "Harbour at dawn", "Boats leaving at first light.", "New station hall");
        // the group goes on to its last item (one without guid), photo included
        FeedScreens.waitFor(host, 20000, "2025-12-13", "Trains stop at the new hall from Monday.");
        // The extra second lets drawing settle after the texts appear, before the pixel at (700,
        // 60) is compared with a fixed color.
        host.idle(1000);
        File shot = host.screenshot(new File("target/screens/feeds-news.png"));
        assertEquals(0xff4b7b3a, BitmapFactory.decodeFile(shot.getPath()).getPixel(700, 60));
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-mdpi")
    public void acceleratedTickerRollsOnAnOpenGlSurface() throws Exception {
        PlayerHost host = new PlayerHost().showLog();
        host.useStandIns();
        // Set before play: FeedScreens.play writes false only when the key is absent, so this true
        // is kept.
        host.prefs().edit().putBoolean("enableRollingTextAcceleration", true).commit();
        FeedScreens.play("feeds-news", host, true);
        // the scroll and the ticker; the ticker's box (1280x70 at half scale) is laid out in screen pixels
        List<GLSurfaceView> surfaces = new ArrayList<>();
        // The list is cleared on each poll because surfaces appends; the wait ends once the tree
        // holds exactly two GL surfaces.
        assertTrue(host.runUntil(30000, () -> {
            surfaces.clear();
            return surfaces(host.current.getWindow().getDecorView(), surfaces).size() == 2;
        }));
        // The two surfaces come in view tree order, so the ticker is found by its height: a
        // 70-pixel box at half scale, because this window is 640 wide against the creative's 1280,
        // gives 35.
        GLSurfaceView ticker = surfaces.get(0).getLayoutParams().height == 35 ? surfaces.get(0) : surfaces.get(1);
        assertEquals(List.of(640, 35, 2f), List.of(ticker.getLayoutParams().width, ticker.getLayoutParams().height, ticker.getScaleX()));
        // this host has no OpenGL: a frame is drawn here as far as the GL calls, which do nothing
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(ticker, "mRenderer");
        // Called in the order a GL thread would use: created, changed to the 640x35 size, then one
        // frame; the null GL arguments work here only because the GL calls do nothing on this
        // host.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 640, 35);
        renderer.onDrawFrame(null);
        // The frame leaves its text in the renderer's private tiles; the first tile's bitmap is
        // read to check it.
        List<?> tiles = ReflectionHelpers.getField(renderer, "tiles");
        Bitmap tile = ReflectionHelpers.getField(tiles.get(0), "bitmap");
        assertEquals(35, tile.getHeight());
        // Wider than 300 pixels and with at least one pixel that isn't fully transparent, so text
        // was really drawn into the tile.
        assertTrue(tile.getWidth() > 300 && hasInk(tile));
    }

    @Test
    public void feedsAreReadUpToTheLimitWithTheirDatesAndImages() throws Exception {
        TestAppContext.get();
        // maxItems 2 drops item C. In item A the video entry is passed over even though its type
        // says image, and a.jpg is taken before a2.jpg; item B has no guid, so its id is null, its
        // escaped description comes back as <p>text</p>, and a media URL with neither type nor
        // medium is still taken.
        RssFeed rss = read("<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>News</title>"
                + "<image><url>http://feed.test/logo.png</url></image>"
                + "<item><title>A</title><guid>a</guid><pubDate>Sun, 14 Dec 2025 17:05:00 +0100</pubDate>"
                + "<media:content url=\"http://feed.test/a.mp4\" medium=\"video\" type=\"image/jpeg\"/>"
                + "<media:content url=\"http://feed.test/a.jpg\" type=\"image/jpeg\"/><media:content url=\"http://feed.test/a2.jpg\" medium=\"image\"/></item>"
                + "<item><title>B</title><description>&lt;p&gt;text&lt;/p&gt;</description><pubDate>Sat, 13 Dec 2025 12:00:00 GMT</pubDate>"
                + "<media:content url=\"http://feed.test/b.PNG?size=2\"/></item>"
                + "<item><title>C</title></item></channel></rss>", 2);
        assertEquals("http://feed.test/logo.png", rss.getImageUrl());
        List<RssItem> items = rss.getRssItems();
        assertEquals(2, items.size());
        // 17:05 at +0100 is 16:05 UTC.
        assertItem(items.get(0), "a", "A", null, "http://feed.test/a.jpg", "2025-12-14T16:05:00Z");
        assertItem(items.get(1), null, "B", "<p>text</p>", "http://feed.test/b.PNG?size=2", "2025-12-13T12:00:00Z");

        // In the Atom feed, id comes from <id>, content from <content> and the date from
        // <updated>: 10:20 at +01:00 is 09:20 UTC. The second entry's media URL has no file
        // extension, and its image is expected to be null.
        RssFeed atom = read("<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:media=\"http://search.yahoo.com/mrss/\"><title>Photos</title>"
                + "<entry><id>e1</id><title>E</title><updated>2025-12-14T10:20:00+01:00</updated><content type=\"html\">x</content>"
                + "<media:content url=\"http://feed.test/e.gif\"/></entry>"
                + "<entry><id>e2</id><title>F</title><updated>2025-12-15T07:45:00Z</updated><media:content url=\"http://feed.test/f\"/></entry></feed>", 10);
        assertItem(atom.getRssItems().get(0), "e1", "E", "x", "http://feed.test/e.gif", "2025-12-14T09:20:00Z");
        assertItem(atom.getRssItems().get(1), "e2", "F", null, null, "2025-12-15T07:45:00Z");
        // a date on the 12-hour clock: PM is afternoon
        assertEquals(new GregorianCalendar(2025, Calendar.DECEMBER, 14, 17, 5).getTime(), read("<rss version=\"2.0\"><channel>"
                + "<item><title>G</title><pubDate>12/14/2025 05:05:00 PM</pubDate></item></channel></rss>", 1).getRssItems().get(0).getPubDate());
    }

    /**
     * Scans column by column and stops at the first pixel whose alpha isn't zero; a fully
     * transparent bitmap gives false.
     */
    private static boolean hasInk(Bitmap bitmap) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (Color.alpha(bitmap.getPixel(x, y)) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Depth-first walk that appends every GLSurfaceView found to the given list and returns that
     * list, so the caller can take its size directly.
     */
    private static List<GLSurfaceView> surfaces(View view, List<GLSurfaceView> found) {
        if (view instanceof GLSurfaceView) {
            found.add((GLSurfaceView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                surfaces(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /**
     * Each read encodes the XML as UTF-8 and uses a new RssDateParser, so no parser state carries
     * from one feed to the next.
     */
    private static RssFeed read(String xml, int maxItems) throws Exception {
        return RssReader.read(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), maxItems, new RssDateParser());
    }

    /**
     * The date is compared as epoch milliseconds of the ISO instant, so the expected time doesn't
     * depend on the default time zone.
     */
    private static void assertItem(RssItem item, String id, String title, String content, String image, String date) {
        assertEquals(id, item.getId());
        assertEquals(title, item.getTitle());
        assertEquals(content, item.getContent());
        assertEquals(image, item.getImageUrl());
        assertEquals(Instant.parse(date).toEpochMilli(), item.getPubDate().getTime());
    }
}
