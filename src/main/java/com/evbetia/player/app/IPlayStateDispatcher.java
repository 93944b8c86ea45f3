package com.evbetia.player.app;

/**
 * Source of the player's pause and resume events.
 */
public interface IPlayStateDispatcher {
    void addPauseResumeListener(IPauseResumeListener listener);

    void removePauseResumeListener(IPauseResumeListener listener);

    /**
     * @return true between a pause and the next resume
     */
    boolean isPaused();
}
