/*
 * Plays screen feeds-errors with incomplete slides kept, and counts the text views that show each
 * widget's error, since the social widgets can't sign their requests here. The other tests give
 * hand-made JSON straight to the parsers of FacebookGraph, YammerApi and TwitterApi, checking
 * which entries they drop, how they order and cut them, which fields they map, and which message
 * an error answer raises. The helper ids turns a parsed list into a string such as "[p3, p2]", and
 * count tallies the shown text views that contain a part.
 */
package com.evbetia.player.model.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.evbetia.player.PlayerHost;
import com.evbetia.player.app.conf.TestAppContext;
import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.model.widget.facebook.FacebookGraph;
import com.evbetia.player.model.widget.twitter.TwitterApi;
import com.evbetia.player.model.widget.twitter.TwitterEntry;
import com.evbetia.player.model.widget.yammer.YammerApi;
import com.evbetia.player.model.widget.yammer.YammerMessage;
import com.evbetia.player.model.widget.yammer.YammerTokenData;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;
import java.io.StringReader;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Feeds that can't be had here (screen feeds-errors): the social widgets sign their requests with
 * key material that the project doesn't hold, so each shows the app's error for that, as the FTP
 * widget with a wrong password and the RSS widget with a feed that isn't XML show theirs. The
 * answers their parsers read are made here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class SocialFeedWidgetsTest {

    @Test
    public void feedsThatCantBeHadShowTheirErrors() throws Exception {
        PlayerHost host = new PlayerHost().showLog();
        host.useStandIns();
        // with incomplete slides skipped, a creative with a failed widget would not be shown at all
        FeedScreens.play("feeds-errors", host, false);
        // Waits for one text of each kind before counting, so the counts below are taken with the
        // slides already showing.
        FeedScreens.waitFor(host, 30000, "FTP login error: 530 Authentication failed.", "error parsing rss (Content is not allowed in prolog.)",
                "can't sign twitter request");
        // album and album group (fetch key), message scroll and group (fetch key), photos and photo group (OAuth data), posts and post group
        assertEquals(List.of(4, 2, 2), List.of(count(host, "Illegal base64 character"), count(host, "Index -1 out of bounds"),
                count(host, "can't sign twitter request")));
    }

    @Test
    public void albumPhotosAreFilteredSortedAndCut() {
        TestAppContext.get();
        // Photos of both albums are merged, p4 (1 November) is dropped as older than the given
        // time of 1 December, and the rest are sorted newest first and cut to 2: p3 (16 December)
        // and p2 (15 December), so p1 (14 December) falls off.
        List<ISocialData> photos = FacebookGraph.parseAlbumPhotoMediaResults(new StringReader("{\"album-1\":{\"photos\":{\"data\":["
                + "{\"id\":\"p1\",\"source\":\"http://img.test/p1.jpg\",\"name\":\"Quay\",\"created_time\":\"2025-12-14T10:00:00+0000\",\"from\":{\"id\":\"u1\"}},"
                + "{\"id\":\"p2\",\"source\":\"http://img.test/p2.jpg\",\"created_time\":\"2025-12-15T10:00:00+0000\"}]}},"
                + "\"album-2\":{\"photos\":{\"data\":[{\"id\":\"p3\",\"source\":\"http://img.test/p3.jpg\",\"created_time\":\"2025-12-16T10:00:00+0000\"},"
                + "{\"id\":\"p4\",\"source\":\"http://img.test/p4.jpg\",\"created_time\":\"2025-11-01T10:00:00+0000\"}]}}}"),
                2, Instant.parse("2025-12-01T00:00:00Z").toEpochMilli());
        assertEquals("[p3, p2]", ids(photos));
        // The photo's date is the epoch milliseconds of its created_time; p2 has no name.
        assertEquals("http://img.test/p2.jpg " + Instant.parse("2025-12-15T10:00:00Z").toEpochMilli(), photos.get(1).getImageUrl() + " " + photos.get(1).getDate());
        // With a null time nothing is filtered by date; the text comes from name and the user id
        // from from.id.
        ISocialData quay = FacebookGraph.parseAlbumPhotoMediaResults(new StringReader("{\"a\":{\"photos\":{\"data\":["
                + "{\"id\":\"p1\",\"source\":\"http://img.test/p1.jpg\",\"name\":\"Quay\",\"created_time\":\"2025-12-14T10:00:00+0000\",\"from\":{\"id\":\"u1\"}}]}}}"), 5, null).get(0);
        assertEquals("Quay u1", quay.getText() + " " + quay.getUserId());
        try {
            // An answer holding nverror raises a RuntimeException whose message asks for a new
            // login instead of carrying the graph error text.
            FacebookGraph.parseAlbumPhotoMediaResults(new StringReader("{\"nverror\":\"graph error 400: session expired\"}"), 5, null);
            fail();
        } catch (RuntimeException expected) {
            assertEquals("invalid Facebook login, please login in Studio widget", expected.getMessage());
        }
    }

    @Test
    public void messagesGetTheirSendersTextsAndPictures() throws Exception {
        // The token data is read through Gson from the same JSON shape it would take elsewhere.
        YammerApi api = new YammerApi(TestAppContext.get(), "feeds-errors.cnt",
                new Gson().fromJson("{\"token\":\"t\",\"userId\":\"1001\"}", YammerTokenData.class));
        // Four messages with a limit of 3: m4, whose body is only spaces and which has neither
        // attachment nor poll, isn't in the result, and the other three come newest first.
        List<YammerMessage> messages = api.parseMessages(new StringReader("{\"messages\":["
                + "{\"id\":\"m1\",\"created_at\":\"2025/12/14 10:00:00 +0000\",\"sender_id\":\"u1\",\"body\":{\"plain\":\"Coffee in the lobby\"},"
                + "\"attachments\":[{\"type\":\"image\",\"download_url\":\"http://img.test/m1.jpg\"}]},"
                + "{\"id\":\"m2\",\"created_at\":\"2025/12/15 09:00:00 +0000\",\"sender_id\":\"u2\",\"body\":{\"plain\":\"\"},"
                + "\"attachments\":[{\"type\":\"praise\",\"description\":\"praised Ann\",\"comment\":\"Thanks!\"}]},"
                + "{\"id\":\"m3\",\"created_at\":\"2025/12/15 10:00:00 +0000\",\"sender_id\":\"u1\",\"poll_options\":[{\"answer\":\"Yes\"},{\"answer\":\"No\"}]},"
                + "{\"id\":\"m4\",\"created_at\":\"2025/12/15 11:00:00 +0000\",\"sender_id\":\"u1\",\"body\":{\"plain\":\"  \"}}],"
                + "\"references\":[{\"type\":\"user\",\"id\":\"u1\",\"full_name\":\"Ann Lee\",\"mugshot_url_template\":\"http://img.test/u1/{width}x{height}.png\"},"
                + "{\"type\":\"thread\",\"id\":\"t1\"}]}"), 3);
        assertEquals("[m3, m2, m1]", ids(messages));
        // A poll with no body gives an empty first line and then each answer on its own line after
        // " \n"; a praise attachment gives its description, " \n", then its comment.
        assertEquals(List.of(" \nYes \nNo", "praised Ann \nThanks!", "Coffee in the lobby"),
                List.of(messages.get(0).getText(), messages.get(1).getText(), messages.get(2).getText()));
        YammerMessage coffee = messages.get(2);
        // Name and picture come from the references entry of type user for the sender; the picture
        // template's {width} and {height} are filled with 256, and the image is the download_url
        // of the image attachment.
        assertEquals("Ann Lee http://img.test/u1/256x256.png http://img.test/m1.jpg", coffee.getUserName() + " " + coffee.getUserPicUrl() + " " + coffee.getImageUrl());
        // u2 has no user reference, so m2 gets no name.
        assertNull(messages.get(1).getUserName());
        try {
            // An answer holding an error key raises an IOException that carries its text.
            api.parseMessages(new StringReader("{\"error\":\"rate limited\"}"), 3);
            fail();
        } catch (IOException expected) {
            assertEquals("error fetching yammer data: rate limited", expected.getMessage());
        }
    }

    @Test
    public void postsGetTheirPhotosLinksAndUsers() throws Exception {
        TestAppContext.get();
        // In this post the video entry is passed over for the photo, the short link in the text is
        // replaced by its expanded_url, and _normal is taken out of the profile picture URL.
        String ferry = "{\"id\":\"t1\",\"full_text\":\"Ferry back on time https://t.test/x\",\"created_at\":\"Mon Dec 15 08:00:00 +0000 2025\","
                + "\"user\":{\"id\":\"u1\",\"screen_name\":\"harbourmaster\",\"profile_image_url\":\"http://img.test/hm_normal.png\"},"
                + "\"entities\":{\"media\":[{\"type\":\"video\",\"media_url\":\"http://img.test/v.mp4\"},{\"type\":\"photo\",\"media_url\":\"http://img.test/ferry.jpg\"}],"
                + "\"urls\":[{\"url\":\"https://t.test/x\",\"expanded_url\":\"http://news.test/ferry\"}]}}";
        String market = "{\"id\":\"t3\",\"full_text\":\"Market opens\",\"created_at\":\"Sun Dec 14 07:00:00 +0000 2025\","
                + "\"user\":{\"id\":\"u2\",\"screen_name\":\"market\",\"profile_image_url\":\"http://img.test/m.png\"}}";
        // The third argument names the key holding the array; t2 has no user and is dropped, and
        // the others keep their input order.
        List<TwitterEntry> found = TwitterApi.parseTweets(new StringReader("{\"statuses\":[" + ferry + ",{\"id\":\"t2\",\"full_text\":\"no user\"}," + market + "]}"), 5, "statuses");
        assertEquals("[t1, t3]", ids(found));
        TwitterEntry post = found.get(0);
        assertEquals(List.of("harbourmaster", "http://img.test/hm.png", "Ferry back on time http://news.test/ferry", "http://img.test/ferry.jpg", "[http://img.test/ferry.jpg]"),
                List.of(post.getUserName(), post.getUserPicUrl().toString(), post.getText(), post.getImageUrl().toString(), post.getImageSources().toString()));
        assertEquals(Instant.parse("2025-12-15T08:00:00Z").toEpochMilli(), post.getDate().longValue());
        // The two-argument form reads a top-level array; with the market post first and a limit of
        // 1 it returns t3 although the ferry post is newer, so posts aren't sorted by date.
        assertEquals("[t3]", ids(TwitterApi.parseTweets(new StringReader("[" + market + "," + ferry + "]"), 1)));
        try {
            // An nverror answer raises an IOException that carries its text.
            TwitterApi.parseTweets(new StringReader("{\"nverror\":\"not authorized\"}"), 5, "statuses");
            fail();
        } catch (IOException expected) {
            assertEquals("error fetching twitter data: not authorized", expected.getMessage());
        }
    }

    private static String ids(List<? extends ISocialData> items) {
        List<String> ids = new ArrayList<>();
        for (ISocialData item : items) {
            ids.add(item.getId());
        }
        return ids.toString();
    }

    /**
     * Counts the shown text views of the viewer whose text contains the part.
     */
    private static int count(PlayerHost host, String part) {
        int count = 0;
        for (String text : FeedScreens.texts(host)) {
            count += text.contains(part) ? 1 : 0;
        }
        return count;
    }
}
