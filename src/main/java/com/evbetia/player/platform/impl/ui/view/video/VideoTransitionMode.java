package com.evbetia.player.platform.impl.ui.view.video;

/**
 * How a video item is prepared and shown during a transition. The name is stored in the
 * "videoTransitionsMode" preference.
 */
public enum VideoTransitionMode {

    /**
     * No video transitions: the item reports ready at once, and the player is built when the item
     * starts.
     */
    OFF(true, false, false),

    /**
     * The player is built ahead, while the previous item still plays, and shows the cached cover
     * frame until its first frames render. The cover fades in.
     */
    PERFORMANCE(false, true, true),

    /**
     * Only one player at a time: the cover frame is shown as an image and fades in, and the player
     * is built when the item starts.
     */
    HIGH_COMPATIBILITY(true, true, false),

    /**
     * Like OFF, but the change is hidden behind the transition's background colour, which fades in
     * and out around it.
     */
    BACKGROUND(true, false, false);

    private final boolean compatibilityMode;
    private final boolean coverEnabled;
    private final boolean createAheadMode;

    VideoTransitionMode(boolean compatibilityMode, boolean coverEnabled, boolean createAheadMode) {
        this.compatibilityMode = compatibilityMode;
        this.coverEnabled = coverEnabled;
        this.createAheadMode = createAheadMode;
    }

    /**
     * Readiness does not wait for the player, and the player view reports when the cover can go.
     */
    public boolean isCompatibilityMode() {
        return compatibilityMode;
    }

    /**
     * A cached cover frame of the video is shown until the video plays.
     */
    public boolean isCoverEnabled() {
        return coverEnabled;
    }

    /**
     * The player is created and prepared before start.
     */
    public boolean isCreateAheadMode() {
        return createAheadMode;
    }
}
