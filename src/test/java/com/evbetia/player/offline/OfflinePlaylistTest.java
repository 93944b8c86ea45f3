/*
 * Robolectric tests of the offline folder mode on a 640x360 landscape screen, where mdpi makes one
 * dp one pixel. OfflineFolder writes the test files into a folder, and its start() gives a
 * PlayerHost that plays them. OfflineFolder.Started then records the label of each item as it
 * starts. The second test skips the viewer: it calls OfflineScreenModelGenerator directly and
 * reads back, with Gson, the screen JSON it stored in the cache.
 */
package com.evbetia.player.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.evbetia.player.PlayerHost;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.conf.TestAppContext;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Embed mode with work-offline: the player builds its screen from a local folder and plays it with
 * no server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class OfflinePlaylistTest {

    @Test
    public void playsImagesVideoAndCreativeOfTheFolderInNaturalOrder() throws Exception {
        OfflineFolder folder = new OfflineFolder();
        folder.image("10 green.png", Color.GREEN);
        folder.image("1 red.jpg", Color.RED);
        File clip = folder.file("2 clip.mp4", "\0\0\0\30ftypmp42");
        // The shadow retriever answers by data source, so the duration of 3500 ms is registered
        // for the same file Uri the player will read.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(clip)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "3500");
        folder.creative("3 welcome.nvc", "welcome.cnt", "Welcome", 0x0000ff, OfflineFolder.text(20, "Welcome offline"));
        folder.file("notes.txt", "not played");

        PlayerHost host = folder.start();
        OfflineFolder.Started started = new OfflineFolder.Started();
        assertTrue(host.runUntil(30000, () -> started.listen(host) && started.labels.size() >= 5));
        // Names sort by their leading numbers as values, so "10 green.png" comes after the
        // creative "3 welcome.nvc". That creative is listed by its label "Welcome", the first name
        // comes back as playback wraps around, and notes.txt never appears.
        assertEquals(List.of("1 red.jpg", "2 clip.mp4", "Welcome", "10 green.png", "1 red.jpg"), started.labels.subList(0, 5));

        assertTrue(host.runUntil(20000, () -> "Welcome".equals(started.last())));
        host.idle(1500);
        File shot = host.screenshot(new File("target/screens/offline-creative.png"));
        try (InputStream in = new FileInputStream(shot)) {
            // Point 320,300 lies inside the 640x360 screenshot, and it is expected to carry the
            // blue given to the creative.
            assertEquals(Color.BLUE, BitmapFactory.decodeStream(in).getPixel(320, 300));
        }
        assertTrue(OfflineFolder.shows(host, "Welcome offline"));
    }

    @Test
    public void faultyFilesLeaveTheRestOfTheFolderPlayable() throws Exception {
        OfflineFolder folder = new OfflineFolder();
        folder.file("clip.mp4", "no duration metadata");
        folder.file("archive.zip", "not fonts");
        folder.creative("undated.nvc", "undated.cnt", "Undated", "{}", "{\"objectType\":\"::CreativeRootPlayerVO\"}");
        IAndroidAppContext app = TestAppContext.get();

        // The key comes back fixed, whatever the folder path, and the playlist JSON is read from
        // the cache under "screen." plus that key.
        assertEquals("offline-player-key", OfflineScreenModelGenerator.getOfflinePlaylistKey(folder.dir.getPath(), app, app.getContext()));
        String json = app.getCacheManager().getCachedString("screen.offline-player-key");
        List<String> items = new ArrayList<>();
        for (PlaylistItemDTO item : new Gson().fromJson(json, PlaylistChannelVO.class).playlists.get(0).playlistItems) {
            items.add(item.getCreativeLabel() + " " + item.getDuration());
        }
        // The clip without duration metadata gets 10 and the creative with empty content gets 3.
        // archive.zip gives no item.
        assertEquals(List.of("clip.mp4 10", "Undated 3"), items);
        // with the folder gone, the stored playlist still plays
        assertEquals("offline-player-key", OfflineScreenModelGenerator.getOfflinePlaylistKey(folder.dir.getPath() + "-gone", app, app.getContext()));
    }

    @Test
    public void folderWithNothingPlayableLeavesTheMessage() throws Exception {
        OfflineFolder folder = new OfflineFolder();
        folder.file("notes.txt", "not played");

        PlayerHost host = folder.start();
        // notes.txt alone yields nothing playable, so the viewer keeps the offline message instead
        // of playing.
        assertTrue(host.runUntil(10000, () -> OfflineFolder.shows(host, "Offline mode is on, but no data downloaded to cache yet")));
        host.screenshot(new File("target/screens/offline-empty.png"));
    }
}
