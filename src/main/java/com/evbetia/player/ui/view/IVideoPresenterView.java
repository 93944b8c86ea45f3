package com.evbetia.player.ui.view;

import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.util.TimeCounter;

import java.io.File;

public interface IVideoPresenterView extends IView {

	public interface IVideoPlayerListener {

		void onSuspended();

		/**
		 * The argument order is height first, then width.
		 */
		void onPlayStarting(int height, int width);

		/**
		 * extra1 and extra2 are passed through uninterpreted alongside the what description.
		 */
		void onPlayError(String what, int extra1, int extra2);

		void onPlayEnd(TimeCounter timeCounter);
		
		void onPrepared();

	}

	/**
	 * The direction is chosen by a boolean here, unlike the TransitionType arguments in
	 * ITransitionable.
	 */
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

	boolean canTransitFrom(boolean isReverse);

	boolean canTransitTo();
	
	/**
	 * Takes one value, named leftVolume.
	 */
	void setVolume(float leftVolume);

	void start();

	/**
	 * isDispose is a flag on the same call rather than a separate dispose step.
	 */
	void suspend(boolean isDispose);

	void beforeTransitionFrom(TransitionType type);

	void beforeTransitionTo(TransitionType type);

	void setRootScale(float scaleX, float scaleY, float x, float y);

	void updateRootScale(float scaleX, float scaleY, float x, float y);
	
}
