package com.evbetia.player.platform.impl.ui.view.video;

/**
 * How a looping video starts again at its end. The name is stored in the "videoLoopMode"
 * preference.
 */
public enum VideoLoopMode {

    /**
     * The video plays once and is not looped.
     */
    OFF(false, false, false, false),

    /**
     * The media player loops by itself.
     */
    DEVICE(true, true, false, false),

    /**
     * The same player seeks back to the start.
     */
    REWIND(true, false, false, false),

    /**
     * The player is destroyed and a new one is built, with the cover frame shown over the gap.
     */
    RELOAD_COMPATIBLE(true, false, true, false),

    /**
     * A new player is built while the old one stays shown, paused, until the new one plays.
     */
    RELOAD_PERFORMANCE(true, false, true, true);

    private final boolean loopEnabled;
    private final boolean loopByDevice;
    private final boolean loopByReload;
    private final boolean loopByReloadCreateAhead;

    VideoLoopMode(boolean loopEnabled, boolean loopByDevice, boolean loopByReload, boolean loopByReloadCreateAhead) {
        this.loopEnabled = loopEnabled;
        this.loopByDevice = loopByDevice;
        this.loopByReload = loopByReload;
        this.loopByReloadCreateAhead = loopByReloadCreateAhead;
    }

    public boolean isLoopEnabled() {
        return loopEnabled;
    }

    public boolean isLoopByDevice() {
        return loopByDevice;
    }

    public boolean isLoopByReload() {
        return loopByReload;
    }

    /**
     * Only true for reload modes.
     */
    public boolean isLoopByReloadCreateAhead() {
        return loopByReloadCreateAhead;
    }
}
