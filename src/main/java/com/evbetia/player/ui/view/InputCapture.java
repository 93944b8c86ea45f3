package com.evbetia.player.ui.view;

import com.evbetia.player.ui.graphics.PointF;

/**
 * Live video input (camera or video-in), shown in a view.
 */
public interface InputCapture {

	/**
	 * Capture settings of a widget.
	 */
	class CaptureViewParams {
		/**
		 * Input to capture; the first ';' separated field selects the device.
		 */
		public String source;
		public boolean keepAspectRatio;
		/**
		 * Capture resolution to use instead of the one the device offers; used only when both
		 * coordinates are positive.
		 */
		public PointF overrideResolution;
		public boolean showDebugInfo;
	}

	interface CaptureNotifyListener {
		void onError(String message, Throwable exception);

		void onWarning(String message, Throwable exception);

		/**
		 * A null message clears the status.
		 */
		void onStatusInfo(String message, int color);
	}

	void start();

	void stop();

	void destroy();

	/**
	 * Size of the view in model units and the scale from model units to pixels.
	 */
	void updateSize(float width, float height, float scaleX, float scaleY);

	void setNotifyListener(CaptureNotifyListener listener);

}
