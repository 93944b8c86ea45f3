package com.evbetia.player.platform.impl.ui.view.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.log.ObjectLogger;

import java.io.IOException;

/**
 * Plays one video file with a MediaPlayer on its own surface. Until the first frames render, the
 * view shows a cover bitmap (or the transition drawable) in front of the surface. A position
 * monitor started with playback decides when the frames are there, then removes the cover and
 * reports it once through OnCoverRemoveListener.
 */
public class VideoPlayerView extends SurfaceView {

    public interface OnCoverRemoveListener {
        void onCoverRemove(VideoPlayerView view);
    }

    final ObjectLogger log = new ObjectLogger(AppContext.logger(), this);

    private String videoPath;
    private MediaPlayer mediaPlayer;
    private SurfaceHolder surfaceHolder;
    private boolean isPrepared = false;
    /**
     * Set by start and cleared by pause and stopPlayback. A player prepared later starts when set.
     */
    private boolean targetPlaying = false;
    private boolean isLooping = false;
    private float volume = -1;
    private int videoWidth = 0;
    private int videoHeight = 0;

    private boolean keepAspectRatio = true;
    private boolean forceMeasureByLayout = false;

    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnErrorListener onErrorListener;
    private OnCoverRemoveListener onCoverRemoveListener;

    private Drawable transitionDrawable;
    private Drawable coverDrawable;
    private boolean isCoverRemoved = false;

    /**
     * Auto mode waits for the play position to move, manual mode only counts monitor periods.
     */
    private boolean monitorAuto = true;
    private int monitorDelay = 30;
    private int monitorCount = 1;
    private int monitorHits;
    private int monitorStartPosition;
    private boolean isMonitoring = false;

    public VideoPlayerView(Context context) {
        super(context);
        getHolder().addCallback(surfaceCallback);
    }

    public void setVideoPath(String path) {
        videoPath = path;
        openVideo();
        requestLayout();
        invalidate();
    }

    public void setKeepAspectRatio(boolean keepAspectRatio) {
        this.keepAspectRatio = keepAspectRatio;
        requestLayout();
    }

    /**
     * With forced layout measuring the view takes exactly the size its layout params give, because
     * the owner has already fitted them to the video's aspect.
     */
    public void setForceMeasureByLayout(boolean force) {
        if (forceMeasureByLayout != force) {
            forceMeasureByLayout = force;
            requestLayout();
        }
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnCoverRemoveListener(OnCoverRemoveListener listener) {
        onCoverRemoveListener = listener;
    }

    /**
     * Shown in front of the surface until playback renders, when there is no cover.
     */
    public void setTransitionDrawable(Drawable drawable) {
        transitionDrawable = drawable;
        updateCoverBackground();
    }

    public void setCover(Bitmap cover) {
        coverDrawable = cover != null ? new BitmapDrawable(getResources(), cover) : null;
        updateCoverBackground();
    }

    /**
     * The monitor checks every delayMs. In auto mode it removes the cover after count checks that
     * saw the position move past the start position; in manual mode after count checks.
     */
    public void setMonitorParams(boolean auto, int delayMs, int count) {
        monitorAuto = auto;
        monitorDelay = Math.max(delayMs, 1);
        monitorCount = count;
    }

    public void setLooping(boolean looping) {
        isLooping = looping;
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(looping);
        }
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    public void start() {
        targetPlaying = true;
        if (isPrepared) {
            startPlayer();
        }
    }

    public void pause() {
        targetPlaying = false;
        stopMonitor();
        if (isPrepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /**
     * Plays again from the start with the same player.
     */
    public void rewind() {
        targetPlaying = true;
        if (isPrepared) {
            mediaPlayer.seekTo(0);
            startPlayer();
        }
    }

    public void stopPlayback() {
        targetPlaying = false;
        stopMonitor();
        releasePlayer();
    }

    public int getCurrentPosition() {
        return isPrepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    private void openVideo() {
        if (videoPath == null || surfaceHolder == null) {
            return;
        }
        releasePlayer();
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setOnPreparedListener(preparedListener);
        player.setOnVideoSizeChangedListener(sizeChangedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        try {
            player.setDataSource(videoPath);
            player.setDisplay(surfaceHolder);
            player.setScreenOnWhilePlaying(true);
            player.setLooping(isLooping);
            if (volume >= 0) {
                player.setVolume(volume, volume);
            }
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException ex) {
            log.error("can't open video " + videoPath, ex);
            errorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        isPrepared = false;
    }

    private void startPlayer() {
        mediaPlayer.start();
        startMonitor();
    }

    private void startMonitor() {
        removeCallbacks(positionMonitor);
        if (!isCoverRemoved) {
            isMonitoring = true;
            monitorHits = 0;
            monitorStartPosition = mediaPlayer.getCurrentPosition();
            postDelayed(positionMonitor, monitorDelay);
        }
    }

    private void stopMonitor() {
        isMonitoring = false;
        removeCallbacks(positionMonitor);
    }

    private void updateCoverBackground() {
        setBackground(isCoverRemoved ? null : (coverDrawable != null ? coverDrawable : transitionDrawable));
    }

    /**
     * Without a listener the view shows itself, since its owner may have hidden it until playback
     * renders.
     */
    private void removeCover() {
        isCoverRemoved = true;
        updateCoverBackground();
        if (onCoverRemoveListener != null) {
            onCoverRemoveListener.onCoverRemove(this);
        } else if (getAlpha() != 1) {
            setAlpha(1);
        }
    }

    private final Runnable positionMonitor = new Runnable() {
        @Override
        public void run() {
            if (!isMonitoring || !isPrepared) {
                return;
            }
            if (!monitorAuto || mediaPlayer.getCurrentPosition() > monitorStartPosition) {
                monitorHits++;
            }
            if (monitorHits >= monitorCount) {
                isMonitoring = false;
                if (log.isLogTrace()) log.trace("position monitor: playback renders at " + mediaPlayer.getCurrentPosition());
                removeCover();
            } else {
                postDelayed(this, monitorDelay);
            }
        }
    };

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceHolder = holder;
            openVideo();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (log.isLogTrace()) log.trace("surface changed " + width + "x" + height);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            surfaceHolder = null;
            stopMonitor();
            releasePlayer();
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            isPrepared = true;
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
            requestLayout();
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared(mp);
            }
            // The listener may have stopped playback.
            if (targetPlaying && mediaPlayer == mp) {
                startPlayer();
            }
        }
    };

    private final MediaPlayer.OnVideoSizeChangedListener sizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            videoWidth = width;
            videoHeight = height;
            requestLayout();
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(mp);
            }
        }
    };

    /**
     * An error the owner does not handle ends playback as a completion, as MediaPlayer itself
     * does.
     */
    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            stopMonitor();
            targetPlaying = false;
            boolean handled = onErrorListener != null && onErrorListener.onError(mp, what, extra);
            if (!handled && onCompletionListener != null) {
                onCompletionListener.onCompletion(mp);
            }
            return true;
        }
    };

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (keepAspectRatio && !forceMeasureByLayout && videoWidth > 0 && videoHeight > 0) {
            // Fits the video's aspect inside the given size, e.g. 1920x1080 in 1000x1000 gives
            // 1000x562.
            if (videoWidth * height > width * videoHeight) {
                height = width * videoHeight / videoWidth;
            } else if (videoWidth * height < width * videoHeight) {
                width = height * videoWidth / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }
}
