package com.evbetia.player.model.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import com.evbetia.player.PlayerHost;
import com.evbetia.player.app.conf.TestAppContext;
import com.evbetia.player.model.widget.ftp.FtpBinaryUpdateHandler;
import com.evbetia.player.model.widget.ftp.FtpConnectionInfo;
import com.evbetia.player.model.widget.ftp.FtpEntry;
import com.evbetia.player.model.widget.ftp.FtpMedia;
import com.evbetia.player.model.widget.ftp.FtpService;
import com.evbetia.player.model.widget.ftp.FtpWidgetModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * FTP widget (screen feeds-ftp): a slideshow of the images and videos of a folder of the FTP
 * stand-in that match the widget's pattern.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class FtpWidgetTest {

    static final int HARBOUR = 0xff1f6f8b, MARKET = 0xffb5651d, STATION = 0xff4b7b3a;

    @Test
    public void slideshowPlaysTheMatchingFilesInNameOrder() throws Exception {
        PlayerHost host = new PlayerHost().showLog();
        host.useStandIns();
        FeedScreens.play("feeds-ftp", host, true);
        // 01-harbour.png, 02-market.png, 03-clip.mp4, 04-station.png; the other widget's pattern matches one file
        assertTrue(host.runUntil(30000, () -> pixel(host, 440, 60) == HARBOUR && pixel(host, 900, 150) == HARBOUR));
        assertTrue(host.runUntil(6000, () -> pixel(host, 440, 60) == MARKET));
        assertTrue(host.runUntil(12000, () -> pixel(host, 440, 60) == STATION));
        assertEquals(HARBOUR, pixel(host, 900, 150));
    }

    @Test
    public void listingAndDownloadsFollowTheFolder() throws Exception {
        new PlayerHost().useStandIns();
        FtpService ftp = new FtpService(TestAppContext.get());
        FtpConnectionInfo feeds = new FtpConnectionInfo("127.0.0.1", "feeds", "feeds-pass", "");
        List<FtpEntry> entries = ftp.fromJson(ftp.listAsJson(feeds));
        List<String> names = new ArrayList<>();
        for (FtpEntry entry : entries) {
            names.add(entry.name);
        }
        assertEquals(List.of("01-harbour.png", "02-market.png", "03-clip.mp4", "04-station.png", "notes \"draft\".txt"), names);

        // a file is downloaded once; while it is unchanged on the server, it stays loaded
        FtpMedia harbour = new FtpMedia.FtpImage("harbour", "ftp/rules/", feeds, entries.get(0), ftp);
        FtpBinaryUpdateHandler loader = new FtpBinaryUpdateHandler(harbour, harbour.getCacheName(), true);
        loader.load();
        assertEquals(6290, harbour.getMedia().length());
        loader.load();
        assertFalse(loader.hasError());
        assertFalse(loader.retryFailedDownloads());

        // no pattern: every file
        FtpWidgetModel widget = new FtpWidgetModel();
        assertTrue(widget.buildPattern().matcher("04-station.png").matches());
        widget.pattern = "*.png;*.mp4";
        assertFalse(widget.buildPattern().matcher("notes \"draft\".txt").matches());
        // a widget that has no media, as one without a host, is skipped as an empty list
        assertEquals("FTP matching list is empty", widget.getCreativeSkipReason());
    }

    private static int pixel(PlayerHost host, int x, int y) {
        try {
            return BitmapFactory.decodeFile(host.screenshot(new File("target/screens/feeds-ftp.png")).getPath()).getPixel(x, y);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
