/*
 * Stand-in for com.google.android.youtube.player.YouTubePlayerView of the YouTube Android Player
 * API. It loads nothing from outside; in place of the picture it shows the id of the video that
 * plays. Initialize always succeeds, and the player it hands out reports loading, loaded and
 * started through the registered state listener, on the UI thread, as the real player does for a
 * video that starts playing.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    /** in place of the video picture: "YouTube <video id>" while a video plays */
    final TextView picture;

    public YouTubePlayerView(Context context) {
        super(context);
        picture = new TextView(context);
        picture.setBackgroundColor(Color.BLACK);
        picture.setTextColor(Color.WHITE);
        picture.setGravity(Gravity.CENTER);
        picture.setVisibility(View.INVISIBLE);
        addView(picture, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSuccess(YouTubePlayerView.this, new StandInPlayer(), false);
            }
        });
    }

    /**
     * Keeps only the state: the loaded video and whether it plays. Calls after release are
     * ignored.
     */
    class StandInPlayer implements YouTubePlayer {
        private PlayerStateChangeListener stateListener;
        private String videoId;
        private boolean playing;
        private boolean released;
        private PlayerStyle style = PlayerStyle.DEFAULT;

        @Override
        public void loadVideo(final String videoId) {
            if (released) {
                return;
            }
            this.videoId = videoId;
            playing = true;
            post(new Runnable() {
                @Override
                public void run() {
                    if (!released) {
                        picture.setText("YouTube " + videoId);
                        picture.setVisibility(View.VISIBLE);
                    }
                    if (stateListener != null && !released) {
                        stateListener.onLoading();
                        stateListener.onLoaded(videoId);
                        stateListener.onVideoStarted();
                    }
                }
            });
        }

        @Override
        public void play() {
            if (released || videoId == null || playing) {
                return;
            }
            playing = true;
            post(new Runnable() {
                @Override
                public void run() {
                    if (stateListener != null && !released) {
                        stateListener.onVideoStarted();
                    }
                }
            });
        }

        @Override
        public void pause() {
            playing = false;
        }

        @Override
        public void release() {
            released = true;
            playing = false;
            stateListener = null;
            picture.setVisibility(View.INVISIBLE);
        }

        @Override
        public void setPlayerStyle(PlayerStyle style) {
            // Kept only: the stand-in draws no controls.
            this.style = style;
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            stateListener = listener;
        }
    }
}
