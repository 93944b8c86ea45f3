/*
 * Tap area on the root's overlay view that runs an action taken from its model. A full update
 * creates the overlay view once, hooks the click listener and sizes it by the root scale, while
 * updateScale repositions it through RootWidget.setOverlayLayout. A tap within a second of the
 * last accepted tap is dropped; an accepted tap reports a click and runs performAction, which
 * fires a creative event, steps or pauses a slideshow found among the root's children, or opens a
 * web popup. setParent must run before updates, start or taps, since each of these reaches the
 * root through parent.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.TouchWidgetModel;
import com.evbetia.player.model.widget.base.WebPopupProperties;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.ScreenPresenter;
import com.evbetia.player.ui.view.IRegionView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.widget.base.IScalable;
import com.evbetia.player.ui.widget.base.IWidgetChild;
import com.evbetia.player.ui.widget.base.IWidgetContainer;
import com.evbetia.player.ui.widget.base.WidgetBase;

import java.util.Collections;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class TouchWidget extends WidgetBase<TouchWidgetModel> implements IWidgetChild, IScalable {

	public static final String ACTION_CREATIVE = "creative";
	public static final String ACTION_SLIDESHOW_NEXT = "slideshowNext";
	public static final String ACTION_SLIDESHOW_PREVIOUS = "slideshowPrevious";
	public static final String ACTION_SLIDESHOW_PAUSE = "slideshowPause";
	public static final String ACTION_OPEN_WEB_PAGE = "openWebpage";

	public static final String ACTION_SLIDESHOW_PREFIX = "slideshow";

	/**
	 * Minimum gap in milliseconds between accepted taps.
	 */
	private static final long CLICKS_INTERVAL_THRESHOLD = 1000;

	private static final String TOUCH_EVENT = "MOUSE:TOUCH_WIDGET";

	private IWidgetContainer parent;
	private long lastClickTime = 0;
	IRegionView touchWidgetView;


	@Override
	protected void updateItemView(ModelUpdateInfo<? extends TouchWidgetModel> updateInfo) {

		if (updateInfo.hasUpdate()) {

			// UPDATE_CONTENT: content-only update
			if (updateInfo.getUpdateType() != ModelUpdateInfo.UPDATE_CONTENT) {

				super.updateItemView (updateInfo);

				TouchWidgetModel model = getModel();

				if (touchWidgetView == null) {

					touchWidgetView = Platform.UI.createContainerView(getPresenterView());
					touchWidgetView.addOnClickListener(onClickListener);

					// Attached to the root's overlay view rather than to this widget's own
					// container.
					parent.getRoot ().getOverlay ().addView (touchWidgetView);
				}

				// Only the size is set here; the position is set by updateScale through the root.
				touchWidgetView.setDimensions (model.width * parent.getRoot().getRootScaleX(), model.height * parent.getRoot().getRootScaleY());

			} else {

				logTrace("touch widget content update");
			}
		}
	}

	private final IView.OnClickListener onClickListener = new IView.OnClickListener() {
		
		@Override
		public boolean onClick(final IView.TouchEvent e) {

			final long currentTime = System.currentTimeMillis();

			// Example: taps at 0, 400 and 1100 ms accept 0 and 1100; the dropped tap at 400
			// doesn't move lastClickTime.
			if ((currentTime - lastClickTime) >= CLICKS_INTERVAL_THRESHOLD) {

				lastClickTime = currentTime;

				if (getModel().clicksReporter != null) {	// clicks reporter may be unset
					getModel().clicksReporter.reportClick(e);
				}

				performAction();
			}
			
			// Taps are consumed even when the debounce drops them.
			return true;
		}
	};

	private void performAction() {
		
		try {
			final String action = getModel().action;

			// a missing action is handled as a creative action
			if (action == null || action.equals(ACTION_CREATIVE)) {

				EventsHandler.getInstance ().onEvent (
                        Collections.singletonList(TOUCH_EVENT),
                        getModel().targetCreativeKey
                );

			} else if (action.equals(ACTION_SLIDESHOW_NEXT) || action.equals(ACTION_SLIDESHOW_PREVIOUS)) {

				// No target id or no matching slideshow means the tap does nothing.
				SlideshowWidget slideshowWidget = findSlideshow(getModel().targetSlideshowId);

                if (slideshowWidget != null) {
					final boolean isPrevious = action.equals(ACTION_SLIDESHOW_PREVIOUS);

					// Linked master/slave transitions are signalled before the slideshow itself
					// advances, with the same direction.
					slideshowWidget.fireMasterSync(isPrevious);
					slideshowWidget.playNextItem(isPrevious);
				}
			} else if (action.equals(ACTION_SLIDESHOW_PAUSE)) {

				SlideshowWidget slideshowWidget = findSlideshow(getModel().targetSlideshowId);

				if (
                        slideshowWidget != null &&
                        getModel().slideshowPauseDuration != null
                ) {

					slideshowWidget.pause(getModel().slideshowPauseDuration * 1000);
				}
			} else if (action.equals(ACTION_OPEN_WEB_PAGE)) {

				WebPopupProperties popup = getModel().getWebPopup();
				ScreenPresenter screen = parent.getRoot().getScreenPresenter();

				// Either a missing popup or a missing screen presenter makes the tap do nothing.
				if (popup != null && screen != null) {

                    screen.showWidgetWebpagePopup(popup);
                }
			}
		} catch (Exception e) {

            // Any failure in an action is logged. When notifications are on, the stack trace is
            // also shown on screen, anchored to this widget's view.
            AppContext.logger().error (this, "failed to perform touch action", e);

			if (AppContext.getInstance ().getSharedStore ().isNotifyOn()) {

				Platform.UI.showScreenNotification (touchWidgetView, "failed to perform touch action: " + ExceptionUtils.getStackTrace(e));
			}
		}
	}

	/**
	 * Scans only the root's direct children and returns the first slideshow whose model id
	 * matches.
	 */
	private SlideshowWidget findSlideshow(final String slideshowId) {
		
		if (slideshowId == null) {
			return null;
		}

		for (IWidget<?> widget : parent.getRoot().getChildren()) {
			
			if (widget instanceof SlideshowWidget) {
				SlideshowWidget current = (SlideshowWidget)widget;
				String modelId = current.getModelId();
				// A child slideshow with a null model id throws NullPointerException here, which
				// performAction catches and logs.
				if (modelId.equals(slideshowId)) {
					return current;
				}
			}
		}
		
		return null;
	}

	@Override
	public void setParent(final IWidgetContainer parent) {
		
		this.parent = parent;
	}

	@Override
	public void updateScale(float rootScaleX, float rootScaleY) {

		// The scale arguments are not used; setOverlayLayout reads the root's current layout
		// instead.
		if (parent != null && parent.getRoot () != null && touchWidgetView != null) {

            RootWidget root = parent.getRoot();

            root.setOverlayLayout (touchWidgetView, getModel ());
		}
	}

	@Override
	public void start() {

		super.start();

		// When the model has a web popup, the screen presenter is asked to prepare it at start,
		// ahead of any tap.
		if (getModel().getWebPopup() != null) {

			ScreenPresenter screenPresenter = parent.getRoot().getScreenPresenter();

			if (screenPresenter != null) {

				screenPresenter.prepareWidgetWebPagePopup();
			}
		}
	}

	@Override
	public void destroy() {

		if (touchWidgetView != null) {
			  
			// The view is detached from the overlay and unhooked before it is disposed, and only
			// then does the base teardown run.
			touchWidgetView.removeFromParent();
			touchWidgetView.removeOnClickListener(onClickListener);
			touchWidgetView.dispose();
			touchWidgetView = null;
		}
		
		super.destroy();
	}

}
