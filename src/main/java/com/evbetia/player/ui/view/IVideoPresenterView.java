/*
 * Video playback view that reports its playback lifecycle (prepared, play starting, error, end,
 * suspended) to the listener given to setPlayListener. It also exposes controls for media,
 * scaling, looping, volume, start time, transitions and root scaling.
 */
package com.evbetia.player.ui.view;

import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.util.TimeCounter;

import java.io.File;

public interface IVideoPresenterView extends IView {

	public interface IVideoPlayerListener {

		void onSuspended();

		/**
		 * The parameter order is height first, then width.
		 */
		void onPlayStarting(int height, int width);

		/**
		 * what and extra are the player's error codes, passed through uninterpreted with the
		 * error text.
		 */
		void onPlayError(String errorText, int what, int extra);

		void onPlayEnd(TimeCounter timeCounter);
		
		void onPrepared();

	}

	boolean isCreateAheadMode();

	void stop();

	void init();

	void setPlayListener(IVideoPlayerListener listener);

	File getMedia();

	void setScaleType(ScaleAlignment scaleAlignHor, ScaleAlignment scaleAlignVer);

	void setKeepAspectRatio(boolean aspectRatioEnabled);

	void setLooping(boolean isLoop);

	void beforeStart();

	void setTargetStartTime(long startTime);

	boolean canTransitFrom(boolean renderCover);

	boolean canTransitTo();
	
	void setVolume(float volume);

	void start();

	void suspend(boolean renderCover);

	void beforeTransitionFrom(TransitionType type);

	void beforeTransitionTo(TransitionType type);

	/**
	 * setRootScale and updateRootScale take the same unscaled size and root scale factors.
	 */
	void setRootScale(float unscaledWidth, float unscaledHeight, float rootScaleX, float rootScaleY);

	void updateRootScale(float unscaledWidth, float unscaledHeight, float rootScaleX, float rootScaleY);
	
}
