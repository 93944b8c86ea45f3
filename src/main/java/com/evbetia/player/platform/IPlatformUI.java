/*
 * Declares the factory for the views the player puts on screen, from boxes, containers and loading
 * views to text, web, video, image, YouTube and input-capture views, along with transitions,
 * slideshow backgrounds and notifications. Most methods take the parent or back view as their
 * first argument. The Android implementation, PlatformUIImpl, is shared through PlatformImpl.UI
 * and returned by IPlatform.getUI.
 */
package com.evbetia.player.platform;

import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.widget.base.rollingtext.RollingTextWidgetModel;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.ui.transition.IPresenterTransition;
import com.evbetia.player.ui.view.IBoxView;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IFileImageView;
import com.evbetia.player.ui.view.ILoadingView;
import com.evbetia.player.ui.view.IModelLoadingView;
import com.evbetia.player.ui.view.IRollingTextPresenter;
import com.evbetia.player.ui.view.ISizeable;
import com.evbetia.player.ui.view.ITextView;
import com.evbetia.player.ui.view.IVideoPresenterView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.view.IWebPageView;
import com.evbetia.player.ui.view.IWebVideoPageView;
import com.evbetia.player.ui.view.IYoutubeView;
import com.evbetia.player.ui.view.InputCapture;
import com.evbetia.player.ui.view.InputCaptureView;

import java.io.File;

public interface IPlatformUI {

	IBoxView createHBox(IView backView);

	IBoxView createVBox(IView backView);

	/**
	 * Overload taking explicit parent dimensions through ISizeable; the one below takes only the
	 * parent view.
	 */
	IContainerView createContainerView(IView parent, ISizeable parentDim);
	
	IContainerView createContainerView(IView parent);

	ILoadingView createLoadingView(IView parent);
	
	IModelLoadingView createModelLoadingView(IView parent);

	IPresenterTransition createPresenterTransition();

	/**
	 * Same as the no-argument form but with a background color for the transition.
	 */
	IPresenterTransition createPresenterTransition(int backgroundColor);

	ITextView createUITextView(IView backView);

	IRollingTextPresenter createRollingTextPresenter(IView backView, RollingTextWidgetModel<?> model, PointF scale, boolean isAccelerated);

	IWebPageView createWebPageView(IView backView);

	IWebVideoPageView createWebVideoPageView(IView backView, boolean showDebugBox);

	IFileImageView createFileImageView(IView backView);

	IVideoPresenterView createVideoView(IView backView, File file);

	ITextView createTextDisplay(IView backView, boolean disablePadding);

	void setTransitionBackground(IView transitionView, int color);

	/**
	 * Returns an untyped Object rather than a view; destroyBackground is the method here that
	 * takes such an Object back.
	 */
	Object createSlideshowItemBackground(IView backView, float left, float top, float width,
										 float height, IFillData fill, IView rootView, float rootScaleX, float rootScaleY);

	/**
	 * Unlike the other factories, this one builds into an IContainerView, configured by
	 * InputCapture.CaptureViewParams.
	 */
	InputCaptureView createVideoCaptureView(IContainerView contentsView, InputCapture.CaptureViewParams params);

	void destroyBackground(Object backgroundView);
	
	Rect getFullScreenPixelRect(IView view);

	IYoutubeView createYoutubeView(IView backView, String videoId);

	void showScreenNotification(IView backView, String text);

}
