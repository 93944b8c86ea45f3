package com.evbetia.player.app;

/**
 * Told when the player screen is paused and resumed.
 */
public interface IPauseResumeListener {
    void onPause();

    void onResume();
}
