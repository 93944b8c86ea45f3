/*
 * Shows a YouTube video through the native player inside a full-size child YouTubePlayerView,
 * driven by start, stop and destroy calls that arrive through the bridge from
 * getYouTubeViewBridge. The player is obtained asynchronously, so the flags started, initializing
 * and destroyed are shared between those calls and the initialization callbacks. This way a start,
 * stop or destroy made before the player arrives is still honoured when it does. Initialization
 * and playback errors go through showError, which logs them and forwards them to the listener set
 * on the bridge.
 */
package com.evbetia.player.platform.impl.ui.view;

import android.content.Context;
import android.widget.FrameLayout;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.platform.impl.ui.bridge.RegionViewBridge;
import com.evbetia.player.ui.view.IYoutubeView;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

/**
 * Plays a YouTube video with the native YouTube player, which needs a YouTubeBaseActivity as
 * context. The player is initialized at the first start, shows no controls and loops the video.
 * The developer key comes from the env setting "youtubeDeveloperKey".
 */
public class YoutubeView extends FrameLayout implements YouTubePlayer.OnInitializedListener, YouTubePlayer.PlayerStateChangeListener {

    /**
     * Read in start; when the key is missing, an empty string is passed as the developer key.
     */
    static final String PREF_DEVELOPER_KEY = "youtubeDeveloperKey";

    final ObjectLogger log = new ObjectLogger(AppContext.logger(), this);
    final String videoId;
    final YouTubePlayerView playerView;
    final YoutubeViewBridge bridge;

    private YouTubePlayer player;
    private IYoutubeView.YoutubeErrorListener errorListener;
    private boolean started = false;
    private boolean initializing = false;
    private boolean destroyed = false;

    public YoutubeView(Context context, String videoId) {
        super(context);
        this.videoId = videoId;
        playerView = new YouTubePlayerView(context);
        addView(playerView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        bridge = new YoutubeViewBridge(this);
    }

    public IYoutubeView getYouTubeViewBridge() {
        return bridge;
    }

    public void start() {
        started = true;
        // With a player already present, loadVideo loads the video again, so a start after stop
        // begins from the start rather than resuming.
        if (player != null) {
            player.loadVideo(videoId);
        } else if (!initializing) {
            initializing = true;
            playerView.initialize(AppContext.getInstance().getEnvConf().getString(PREF_DEVELOPER_KEY, ""), this);
        }
    }

    public void stop() {
        // The player is only paused and kept, and started=false also keeps onVideoEnded from
        // looping.
        started = false;
        if (player != null) {
            player.pause();
        }
    }

    public void destroy() {
        started = false;
        destroyed = true;
        if (player != null) {
            // Nulled after release so that stop, start and onVideoEnded no longer touch the
            // released player.
            player.release();
            player = null;
        }
    }

    void showError(String message) {
        log.error(message);
        if (errorListener != null) {
            errorListener.onShowError(message);
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
        // Cleared on success and on failure, so after a failure the next start calls initialize
        // again.
        initializing = false;
        // A player that arrives after destroy is not used.
        if (destroyed) {
            youTubePlayer.release();
            return;
        }
        player = youTubePlayer;
        player.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
        player.setPlayerStateChangeListener(this);
        // If stop came before initialization finished, the player is kept but loads nothing until
        // the next start.
        if (started) {
            player.loadVideo(videoId);
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        initializing = false;
        showError("YouTube player can't be initialized: " + result);
    }

    @Override
    public void onLoading() {
        if (log.isLogTrace()) log.trace("loading video " + videoId);
    }

    @Override
    public void onLoaded(String loadedVideoId) {
        if (log.isLogTrace()) log.trace("loaded video " + loadedVideoId);
    }

    @Override
    public void onAdStarted() {
        if (log.isLogDebug()) log.debug("ad started before video " + videoId);
    }

    @Override
    public void onVideoStarted() {
        if (log.isLogDebug()) log.debug("video started " + videoId);
    }

    /**
     * Loops while started.
     */
    @Override
    public void onVideoEnded() {
        // The player check covers an end event that arrives after destroy has released the player.
        if (started && player != null) {
            player.loadVideo(videoId);
        }
    }

    @Override
    public void onError(YouTubePlayer.ErrorReason reason) {
        showError("YouTube video " + videoId + ": " + reason);
    }

    static class YoutubeViewBridge extends RegionViewBridge implements IYoutubeView {
        final YoutubeView youtubeView;

        YoutubeViewBridge(YoutubeView view) {
            super(view);
            this.youtubeView = view;
        }

        /**
         * The native player does not play scaled or covered, so it sits in the root overlay at
         * screen size.
         */
        @Override
        public boolean isOverlay() {
            return true;
        }

        @Override
        public void setErrorListener(YoutubeErrorListener listener) {
            // With no listener set, errors are only logged.
            youtubeView.errorListener = listener;
        }

        @Override
        public void start() {
            youtubeView.start();
        }

        @Override
        public void stop() {
            youtubeView.stop();
        }

        @Override
        public void destroy() {
            youtubeView.destroy();
        }
    }
}
