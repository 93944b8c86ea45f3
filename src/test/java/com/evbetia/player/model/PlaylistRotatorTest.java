/*
 * Plays the schedule and slide screens from stubs/data/screens through PlaylistRotator and records
 * the label of each creative played. screen parses a screen file with ScreenModel.SCREEN_GSON.
 * play advances the rotator, reads the current label, then charges 3000 ms to the rotator of that
 * item, and the playlists share plays by this channel time.
 */
package com.evbetia.player.model;

import static org.junit.Assert.assertEquals;

import com.evbetia.player.app.event.PlaylistItemTrigger;
import com.evbetia.player.model.item.PlaylistItem;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rotation rules of the schedule screen of the stand-in (stubs/data/screens/play-schedule.json):
 * items out of their dates, hours or weekdays and items that wait for events are passed over, two
 * playlists share the plays by channel time, a triggered item plays once, the previous slide.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRotatorTest {

    private static PlaylistModel screen(String key) throws Exception {
        return ScreenModel.SCREEN_GSON.fromJson(FileUtils.readFileToString(new File("stubs/data/screens/" + key + ".json"),
                StandardCharsets.UTF_8), PlaylistModel.class);
    }

    private static List<String> play(PlaylistRotator rotator, int count) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            rotator.nextItem();
            labels.add(rotator.getItem().getCreativeLabel());
            // Each play is charged 3000 ms; without it no channel time would build up for the
            // sharing to work from.
            rotator.addPlayTime(3000, rotator.getItemRotator());
        }
        return labels;
    }

    @Test
    public void playlistsShareByChannelTimeAndItemsOutOfTheirTimeOrWaitingForEventsArePassedOver() throws Exception {
        // Nine plays repeat one three-label cycle.
        assertEquals(Arrays.asList("Touch card", "Ad", "Photo", "Touch card", "Ad", "Photo", "Touch card", "Ad", "Photo"),
                play(new PlaylistRotator(screen("play-schedule")), 9));
    }

    @Test
    public void aTriggeredItemPlaysOnceEvenFirstAndThePreviousSlideIsTheOneBeforeOrTheLast() throws Exception {
        PlaylistModel schedule = screen("play-schedule");
        // The item at index 6 of the main playlist is triggered with the event MOUSE:TOUCH_WIDGET
        // and 0 as the last argument.
        PlaylistItem<?> touched = schedule.getMainPlaylistItems().get(6);
        PlaylistRotator rotator = new PlaylistRotator(schedule);
        rotator.setPlaylistItemTrigger(new PlaylistItemTrigger(touched, "MOUSE:TOUCH_WIDGET", 0));
        // The triggered item plays first and only once, then rotation goes on as usual.
        assertEquals(Arrays.asList("Touched", "Ad", "Touch card", "Photo"), play(rotator, 4));

        PlaylistRotator slides = new PlaylistRotator(screen("play-slides"));
        assertEquals(Arrays.asList("Slide 1", "Slide 2"), play(slides, 2));
        // After Slide 1 and Slide 2, skipping back makes the next play Slide 1.
        slides.skipBackward();
        assertEquals(Arrays.asList("Slide 1"), play(slides, 1));
        // Skipping back from Slide 1 wraps to the last slide, Slide 3, after which rotation goes
        // on to Slide 1.
        slides.skipBackward();
        assertEquals(Arrays.asList("Slide 3", "Slide 1"), play(slides, 2));
    }
}
