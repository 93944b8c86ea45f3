package com.evbetia.player.platform.impl.ui.view.animation;

import android.view.animation.TranslateAnimation;
import android.view.animation.Transformation;

/**
 * Translate animation that can be paused and resumed. While paused, the start time moves along
 * with the clock, so the animation keeps the position it had when it was paused.
 */
public class TranslateAnimationPausable extends TranslateAnimation {

    private boolean paused = false;
    /**
     * Time from the start to the pause, or -1 until the first frame after the pause.
     */
    private long elapsedAtPause = -1;

    public TranslateAnimationPausable(int fromXType, float fromXValue, int toXType, float toXValue,
                                      int fromYType, float fromYValue, int toYType, float toYValue) {
        super(fromXType, fromXValue, toXType, toXValue, fromYType, fromYValue, toYType, toYValue);
    }

    @Override
    public boolean getTransformation(long currentTime, Transformation outTransformation) {
        // Until the first frame the start time is not set yet, and super sets it.
        if (paused && getStartTime() != START_ON_FIRST_FRAME) {
            if (elapsedAtPause < 0) {
                elapsedAtPause = currentTime - getStartTime();
            }
            setStartTime(currentTime - elapsedAtPause);
        }
        return super.getTransformation(currentTime, outTransformation);
    }

    public void pause() {
        if (!paused) {
            paused = true;
            elapsedAtPause = -1;
        }
    }

    public void resume() {
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }
}
