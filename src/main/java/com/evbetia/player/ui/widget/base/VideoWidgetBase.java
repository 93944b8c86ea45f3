/*
 * Widget presenter that builds a platform video view for its model's media file once the model
 * reports load complete, adds it to the container view, and drives its playback through widget
 * start, stop and transitions. The inner listener receives the video view's callbacks. onPrepared
 * sets isVideoPrepared and forwards to presenterState, and playback begins either there or in
 * start(), whichever comes later. Transition prepare calls hand their listeners to presenterState,
 * which fires them once the view reports prepared or suspended. stop() discards the video view,
 * and only a later updateItemView with a loaded model builds a new one.
 */
package com.evbetia.player.ui.widget.base;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.IMediaFile;
import com.evbetia.player.model.base.IVideoFile;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IVideoPresenterView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.util.TimeCounter;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class VideoWidgetBase<Model extends WidgetModel<Model> & IVideoFile> extends WidgetBase<Model> implements IScalable, IWidgetChild, IClicksReporter {

	/**
	 * Prefix of the view error set when the model has no media file. createVideo clears an
	 * existing view error only if it starts with this prefix, so other errors remain.
	 */
	static final String ERROR_NO_MEDIA = "no media loaded";

	boolean isVideoPrepared;
	/**
	 * Taken from the transition config in prepareTransitionTo. When true, the transition does not
	 * wait for the video, and startVideo calls beforeTransitionTo itself.
	 */
	boolean isSkipVideoReady;
	/**
	 * Last positive root scale accepted by updateScale. It is reapplied to the video view on
	 * creation, on start and on video size changes.
	 */
	float rootScaleX = 1;
	float rootScaleY = 1;
	/**
	 * Stays false until the first accepted updateScale, so a first call of 1,1 is still applied
	 * even though it equals the defaults.
	 */
	boolean isScaleInitialized = false;
	/**
	 * Size last reported by onPlayStarting; it is 0 until playback starts.
	 */
	int videoWidth = 0;
	int videoHeight = 0;
	/**
	 * The logged message shows the count before the current click is added.
	 */
	protected AtomicInteger clickCount = new AtomicInteger(0);
	protected IWidgetContainer parent;
	protected OnWidgetPlayListener playerListener = new OnWidgetPlayListener();
	IVideoPresenterView videoPresenterView;
	boolean isVideoStarted;

	public VideoWidgetBase() {
	}

	@Override
	protected void updateItemView(ModelUpdateInfo<? extends Model> updateInfo) {
		super.updateItemView(updateInfo);
		// The video view is built only once the model is fully loaded and none exists yet; later
		// updates leave an existing view alone.
		if (videoPresenterView == null && ((WidgetModel<Model>) getModel()).isLoadComplete()) {
			createVideo();
		}
	}

	@Override
	public void updateScale(float rtScaleX, float rtScaleY) {
		// Repeated identical scales are skipped after the first. Non-positive values are ignored
		// and do not mark the scale initialized, e.g. updateScale(0, 1) leaves 1,1 and false.
		if (rtScaleX != rootScaleX || rtScaleY != rootScaleY || !isScaleInitialized) {
			if (rtScaleX > 0 && rtScaleY > 0) {
				rootScaleX = rtScaleX;
				rootScaleY = rtScaleY;
				Model model = getModel();
				// With no video view yet, the scale is only stored and is applied when createVideo
				// builds one.
				if (videoPresenterView != null && model != null)
					videoPresenterView.updateRootScale(model.width, model.height, rootScaleX, rootScaleY);
				isScaleInitialized = true;
			}
		}
	}

	private void createVideo() {
		// Any previous video view is stopped and dropped before a new one is made.
		destroyVideo();
		Model model = getModel();
		if (model != null) {
			if (getPresenterView() != null) {
				File media = ((IMediaFile) model).getMedia();

				if (media != null) {
					String error = getViewError();
					if (error != null) {
						if (error.startsWith(VideoWidgetBase.ERROR_NO_MEDIA))
							clearViewError();
					}
					// Per File.setReadable with ownerOnly false, the file becomes readable by all
					// users.
					media.setReadable(true, false);
					try {
						videoPresenterView = createVideoPresenter(media);
						// Start time, aspect, listener, scale and looping are all set before init;
						// volume is set only after init.
						videoPresenterView.setTargetStartTime(getStartTargetTime());
						videoPresenterView.setKeepAspectRatio(model.keepAspectRatio);
						videoPresenterView.setPlayListener(playerListener);
						videoPresenterView.setRootScale(model.width, model.height, rootScaleX, rootScaleY);
						videoPresenterView.setLooping(((IVideoFile) model).isLoopEnabled());
						videoPresenterView.init();
						videoPresenterView.setVolume(((IVideoFile) model).getSoundVolume());
						if (isLogTrace())
							logTrace("createVideoView: created  video view " + media.getAbsolutePath());
						getPresenterView().addView(videoPresenterView);
					} catch (Throwable ex) {
						videoPresenterView = null;
						logError("error creating video view");
						throw ex;
					}
				} else {
					if (isLogDebug())
						logTrace("createVideoView: mo media available " + ((IMediaFile) ((WidgetModel<Model>) getModel())).getMedia());
					// The error is the prefix plus the display name, e.g. "no media loaded Intro".
					// createVideo clears it once media appears.
					setViewError(ERROR_NO_MEDIA + " " + ((WidgetModel<Model>) getModel()).getDisplayName());
				}
			}
		}
	}

	@Override
	public void reportClick(IView.TouchEvent event) {
		// The message is built only when notifications or debug logging are on, but the count is
		// always incremented.
		if (isNotifyOn() || AppContext.logger().isDebug(this)) {
			File media = ((IMediaFile) ((WidgetModel<Model>) getModel())).getMedia();
			String message = "Registered click on video " + (media != null ? media.getName() : null) + ", widgetName = " + ((WidgetModel<Model>) getModel()).name + ", clickCount = " + clickCount;
			AppContext.logger().debug(this, message);
			showNotificationIfEnabled(message);
		}
		clickCount.incrementAndGet();
	}

	/**
	 * Overridable factory; by default the platform UI layer creates a video view inside this
	 * widget's view.
	 */
	protected IVideoPresenterView createVideoPresenter(File media) {
		return Platform.UI.createVideoView(getView(), media);
	}

	@Override
	public void beforeTransitionFrom(TransitionType type) {
		super.beforeTransitionFrom(type);
		if (videoPresenterView != null)
			videoPresenterView.beforeTransitionFrom(type);
	}

	@Override
	public void beforeTransitionTo(TransitionType type) {
		super.beforeTransitionTo(type);
		// When readiness is skipped, startVideo applies the start time and beforeTransitionTo
		// instead.
		if (videoPresenterView != null)
			if (!isSkipVideoReady) {
				videoPresenterView.setTargetStartTime(getStartTargetTime());
				videoPresenterView.beforeTransitionTo(type);
			}
	}

	private void destroyVideo() {
		if (videoPresenterView != null) {
			videoPresenterView.stop();
			videoPresenterView.setPlayListener(null);
			videoPresenterView = null;
		}
		isVideoStarted = false;
		isVideoPrepared = false;
	}

	protected void updateVideoLayout(int w, int h) {
		// Only a size change does work. With keepAspectRatio the root scale is reapplied for the
		// new video size.
		if (videoWidth != w || videoHeight != h) {
			videoWidth = w;
			videoHeight = h;
			Model model = getModel();
			if (videoPresenterView != null && model != null)
				if (model.keepAspectRatio)
					videoPresenterView.setRootScale(model.width, model.height, rootScaleX, rootScaleY);
		}
	}

	@Override
	public void prepareTransitionTo(ITransitionable.OnPrepareListener listener, TransitionType type, TransitionConf transition) {
		// Stored for startVideo and beforeTransitionTo; a null transition means the video
		// readiness is not skipped.
		isSkipVideoReady = transition != null && transition.isSkipVideoReady;
		// The listener waits for onPrepared through presenterState; without a view, or when
		// skipping, the base class handles readiness.
		if (videoPresenterView != null && !isSkipVideoReady)
			presenterState.setOnPreparedListener(listener);
		else
			super.prepareTransitionTo(listener, type, transition);
	}

	@Override
	public void prepareTransitionFrom(ITransitionable.OnSuspendListener listener, TransitionType type) {
		if (videoPresenterView != null) {
			// presenterState calls the listener when the view's onSuspended callback arrives.
			presenterState.setOnSuspendedListener(listener);
			videoPresenterView.suspend(!TransitionType.COVER.equals(type));// stop if not cover
		} else
			super.prepareTransitionFrom(listener, type);
	}

	@Override
	public boolean canTransitTo(TransitionType type) {
		// Without a video view the widget cannot transition either way.
		return videoPresenterView != null ? videoPresenterView.canTransitTo() : false;
	}

	@Override
	public boolean canTransitFrom(TransitionType type) {
		return videoPresenterView != null ? videoPresenterView.canTransitFrom(!TransitionType.COVER.equals(type)) : false;
	}

	void startVideo() {
		// Playback starts at most once per video view and only after onPrepared.
		if (videoPresenterView != null && !isVideoStarted && isVideoPrepared) {
			Model model = getModel();
			File media = ((IMediaFile) ((WidgetModel<Model>) getModel())).getMedia();
			if (isLogDebug())
				logDebug("startVideo " + media + " " + (media != null ? (media.length() + " bytes ") : ""));
			videoPresenterView.setTargetStartTime(getStartTargetTime());
			// This stands in for the beforeTransitionTo call that beforeTransitionTo skipped.
			if (isSkipVideoReady)
				videoPresenterView.beforeTransitionTo(TransitionConf.DEFAULT.defaultType);
			videoPresenterView.beforeStart();
			videoPresenterView.setRootScale(model.width, model.height, rootScaleX, rootScaleY);
			videoPresenterView.start();
			isVideoStarted = true;
		} else
			if (isVideoPrepared)
				logDebug("startVideo: already started");
			else
				logDebug("startVideo: not ready yet");
	}

	@Override
	public void start() {
		// A suspended presenter is not started. If the video is not yet prepared, onPrepared
		// starts it later.
		if (!isStarted() && !presenterState.isSuspended()) {
			super.start();
			startVideo();
		}
	}

	@Override
	public void stop() {
		if (isStarted()) {
		}
		// The video view is discarded even when the widget is not started.
		destroyVideo();
		if (isStarted()) {
			super.stop();
			if (((IMediaFile) ((WidgetModel<Model>) getModel())).getMedia() != null)
				logDebug("video stop " + ((IMediaFile) ((WidgetModel<Model>) getModel())).getMedia().getName());
		}
	}

	@Override
	public void destroy() {
		super.destroy();
		this.parent = null;
	}

	@Override
	public void setParent(IWidgetContainer parent) {
		this.parent = parent;
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	protected void setVideoWidth(int videoWidth) {
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	protected void setVideoHeight(int videoHeight) {
		this.videoHeight = videoHeight;
	}

	/**
	 * Called from onPlayEnd with the playback time counter.
	 */
	public void reportPlayEnd(TimeCounter playCounter) {
		// no-op by default; subclasses may report finished playback
	}

	protected class OnWidgetPlayListener implements IVideoPresenterView.IVideoPlayerListener {
		protected VideoWidgetBase<Model> thisWidget = VideoWidgetBase.this;

		public OnWidgetPlayListener() {
		}

		@Override
		public void onPlayStarting(int w, int h) {
			// A starting playback clears both the model and view errors and records the video
			// size.
			Model item = thisWidget.getModel();
			if (item != null)
				item.setErrorText(null);
			thisWidget.clearViewError();
			thisWidget.updateVideoLayout(w, h);
		}

		@Override
		public void onPlayError(String errorText, int what, int extra) {
			String errMsg = "Could not play video (" + errorText + ")";
			logError(errMsg);
			thisWidget.setViewError(errMsg);
		}

		@Override
		public void onPlayEnd(TimeCounter counter) {
			thisWidget.reportPlayEnd(counter);
		}

		@Override
		public void onPrepared() {
			if (isLogDebug())
				logDebug("prepare ready, calling state.onPrepared");
			// The flag is set before forwarding so that startVideo, called just below, finds the
			// video prepared.
			isVideoPrepared = true;
			thisWidget.presenterState.onPrepared();
			// If the widget was started before preparation finished, playback begins now.
			if (isStarted())
				startVideo();
		}

		@Override
		public void onSuspended() {
			thisWidget.presenterState.onSuspended();
		}

	}

}
