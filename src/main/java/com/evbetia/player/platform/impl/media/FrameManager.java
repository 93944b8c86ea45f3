/*
 * Decides by file extension which media get a cover frame, creates FrameLoaders, and loads cached
 * covers off the UI thread. loadCachedFrame queues LoadCachedFrameTask on the thread manager; the
 * task loads the cover, releases the loader and hands the bitmap to PostFeedbackAction, which
 * delivers it to OnFrameReady on the UI thread. If the feedback view or the window's decor view
 * detaches before delivery, the action drops its bitmap and listener, so nothing is delivered.
 */
package com.evbetia.player.platform.impl.media;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.update.IThreadManager;
import com.evbetia.player.util.FileUtil;

import java.io.File;

public class FrameManager extends Loggable {

	/**
	 * Both isFrameSupported overloads match against this list, which holds only mp4.
	 */
	final static String[] SUPPORTED_EXTENSIONS = { "mp4" };

	public FrameManager() {

	}

	public boolean isFrameSupported(File media) {
		// supported if the file has one of the known extensions
		boolean supported = false;
		for (String ext : FrameManager.SUPPORTED_EXTENSIONS) {
			if (FileUtil.hasExtension(media, ext)) {
				supported = true;
				break;
			}
		}

		return supported;
	}

	public static boolean isFrameSupported(String media) {
		// supported if the name has one of the known extensions
		boolean supported = false;
		for (String ext : FrameManager.SUPPORTED_EXTENSIONS) {
			if (FileUtil.hasExtension(media, ext)) {
				supported = true;
				break;
			}
		}

		return supported;
	}

	public FrameLoader createFrameLoader(File media, long startFrameTime) {
		return new FrameLoader(media, startFrameTime);

	}

	/**
	 * Returns true only when a load is queued; if the cover file is missing or threadManager is
	 * null, the listener gets null synchronously on the calling thread and false is returned.
	 */
	public boolean loadCachedFrame(FrameLoader frameLoader, android.view.View feedbackView, IThreadManager threadManager,
			OnFrameReady readyListener) {
		boolean loading = false;

		if (frameLoader.getCacheImage().exists() && threadManager != null) {
			loading = true;
			threadManager.execute(-1, new LoadCachedFrameTask(frameLoader, feedbackView, readyListener));
		} else {
			readyListener.onFrameReady(null);
		}

		return loading;
	}

	public void extractFrames(FrameLoader frameLoader) throws Exception {
		frameLoader.extractFrames();
	}

	static class LoadCachedFrameTask implements Runnable {

		private FrameLoader loader;
		android.view.View view;
		OnFrameReady readyListener;

		LoadCachedFrameTask(FrameLoader load, android.view.View feedbackView, OnFrameReady readyListener) {
			this.loader = load;
			this.readyListener = readyListener;
			this.view = feedbackView;
		}

		@Override
		public void run() {
			// The loader is released on the worker thread before posting, so only the bitmap
			// crosses to the UI thread.
			loader.loadCachedCover();
			Bitmap cached = loader.getBitmap();
			loader.release();
			new PostFeedbackAction(cached, this.view, this.readyListener).execute();
		}
	}

	static class PostFeedbackAction implements Runnable, android.view.View.OnAttachStateChangeListener {

		OnFrameReady readyListener;
		Bitmap bitmap;
		android.view.View mainView;
		android.view.View feedbackView;

		public PostFeedbackAction(Bitmap bitmap, android.view.View feedbackView, OnFrameReady readyListener) {
			this.bitmap = bitmap;
			this.readyListener = readyListener;
			this.feedbackView = feedbackView;
		}

		public void execute() {
			// Listeners are registered before posting, so a detach between post and run cancels
			// delivery.
			this.feedbackView.addOnAttachStateChangeListener(this);
			Context context = this.feedbackView.getContext();
			if (context instanceof Activity) {
				Activity activity = (Activity) context;
				this.mainView = activity.getWindow().getDecorView();
				this.mainView.addOnAttachStateChangeListener(this);
				// runOnUiThread runs at once when already on the UI thread, otherwise posts.
				activity.runOnUiThread(this);
			} else {
				AndroidAppContext.getInstance().runOnUIThread(this);
			}
		}

		@Override
		public void run() {
			// Fields are copied first because release clears them and unregisters both attach
			// listeners.
			Bitmap cached = this.bitmap;
			OnFrameReady handler = this.readyListener;
			this.release();
			if (handler != null) {
				handler.onFrameReady(cached);
			} else if (cached != null) {
				cached.recycle();
			}
		}

		@Override
		public void onViewAttachedToWindow(android.view.View v) {
		}

		@Override
		public void onViewDetachedFromWindow(android.view.View v) {
			this.release();
		}

		/**
		 * Null checks let this run twice, once on detach and again from run.
		 */
		private void release() {
			this.bitmap = null;
			if (this.feedbackView != null) {
				this.feedbackView.removeOnAttachStateChangeListener(this);
				this.feedbackView = null;
			}
			if (this.mainView != null) {
				this.mainView.removeOnAttachStateChangeListener(this);
				this.mainView = null;
			}
			this.readyListener = null;
		}
	}

	public interface OnFrameReady {
		void onFrameReady(Bitmap frame);
	}
}
