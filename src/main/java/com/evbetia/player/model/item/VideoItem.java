/*
 * Adds a cached sound volume to the media item behaviour, read from the soundVolume creative
 * property as a percentage.
 */
package com.evbetia.player.model.item;

/**
 * PlaylistItem that represents a simple video file
 */
public class VideoItem extends MediaItem<VideoItem> {

    /**
     * Float.MIN_VALUE marks the volume as not yet read; after the first call it holds the fraction
     * or -1.
     */
    float volume = Float.MIN_VALUE;

    @Override
    public Type getType() {
        return Type.MOVIE;
    }

    public float getSoundVolume() {
        if (volume == Float.MIN_VALUE) {
            String volumeValue = getCreativeProperty("soundVolume");
            if (volumeValue != null) {
                try {
                    // Converts percent to fraction, so "80" gives 0.8; a missing or unparsable
                    // value gives -1, which is cached too.
                    volume = Float.parseFloat(volumeValue) / 100;
                } catch (Exception e) {
                    logDebug("invalid video sound volume " + volumeValue);
                    volume = -1;
                }
            } else {
                volume = -1;
            }
        }
        return volume;
    }
}
