/*
 * Shows a web page in a widget, either as an ordinary child view sized to the model or as an
 * overlay view added to the root's overlay layer and scaled by the root scale. On a content
 * update, updateItemView reloads the existing view; on any other update it replaces the view with
 * a new one, and loads it only if the widget is already started. start loads the URL and, when the
 * reload interval is positive, keeps an invoker that reloads repeatedly; stop cancels that invoker
 * and stops the view. Scale updates have the root re-place an overlay view before the view applies
 * the scale. The parent must be set before updateItemView runs, because overlay views are sized
 * and attached through the parent's root.
 */
package com.evbetia.player.ui.widget.base;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.update.IUpdateInvoker;
import com.evbetia.player.model.widget.base.BrowserWidgetModel;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.view.IWebPageView;
import com.evbetia.player.ui.widget.RootWidget;

public class BrowserWidget<Model extends BrowserWidgetModel<Model>> extends WidgetBase<Model> implements IScalable, IWidgetChild {
	IUpdateInvoker pageLoader;
	IWebPageView webPageView;
	private boolean isOverlay;
	IWidgetContainer parent;
	
	private Runnable updateLayoutRunner = new Runnable() {
		
		@Override
		public void run() {
			updateOverlayLayout();
		}
	};;
	float rootScaleX = 1.0F;
	float rootScaleY = 1.0F;
	
	@Override
	protected void updateItemView(ModelUpdateInfo<? extends Model> updateInfo) {
		super.updateItemView(updateInfo);
		BrowserWidgetModel<?> model = getModel();
		if (model != null) {
			// only the url changed: reload the existing page view
			if (webPageView != null && updateInfo.hasUpdateType(ModelUpdateInfo.UPDATE_CONTENT)) {
				load();
			} else {
				// This branch covers every other update, including the first one, when no view
				// exists yet. Pending overlay layout callbacks are removed, then the old view is
				// stopped, destroyed and detached before the new one is built.
				if (webPageView != null) {
					webPageView.removeCallbacks(updateLayoutRunner);
					webPageView.stop();
					webPageView.destroy();
					webPageView.removeFromParent();
				}
				webPageView = createWebpageView();
				// The overlay flag comes from the new view, not the model, so later scale updates
				// follow the mode the view actually took.
				isOverlay = webPageView.isOverlay(); 
				if (isOverlay) {
					if (getModel().frameStroke != null) {
						webPageView.setBackground(backgroundFill, frameStroke);
					}
					// An overlay view sits outside the scaled widget tree, so its size is
					// multiplied by the root scale. For example, a 400x300 model at root scale
					// 1.5x2.0 gets 600x600.
					webPageView.setDimensions(model.width * parent.getRoot().getRootScaleX(), model.height * parent.getRoot().getRootScaleY());
					parent.getRoot().getOverlay().addView(webPageView);
				} else {
					// An in-tree view uses the unscaled model size and is placed with the widget's
					// margins.
					webPageView.setDimensions(getModel().width, getModel().height);
					addViewWithMargins(webPageView);
				}
				// Before start(), the load is left to start() itself.
				if (isStarted())
					load();
			}
		}
	}
	
	/**
	 * Builds either a plain web page view, configured from the shared store (events, overlay,
	 * optional basic auth), or a video page view. It also writes the field directly, so the field
	 * holds the new view even before the caller assigns the result.
	 */
	protected IWebPageView createWebpageView() {
		Model model = getModel();
		if (!model.isVideoPage()) {
			SharedStore sharedStore = AppContext.getInstance().getSharedStore();
			webPageView = Platform.UI.createWebPageView(getPresenterView());
			webPageView.setDisableEvents(sharedStore.isDisableWebPageEvents());
			webPageView.setOverlay(!sharedStore.isDisableWebViewOverlay());
			if (sharedStore.isUseBasicAuth()) {
				webPageView.setHttpBasicAuth(sharedStore.getBasicAuthLogin(), sharedStore.getBasicAuthPassword());
			}
		} else {
			webPageView = Platform.UI.createWebVideoPageView(getPresenterView(), model.isShowDebugInfo());
		}
		return webPageView;
	}

	protected void load() {
		// getUrl turns a missing model or URL into an empty string, so loadUrl never gets null
		// from here.
		String url = getUrl();
		webPageView.loadUrl(url);
	}
	
	protected int getReloadInterval() {
		return getModel().getReloadInterval();
	}
	
	@Override
	public void start() {
		// The guard makes a second start a no-op, so at most one reload invoker is created per
		// start.
		if (!isStarted()) {
			load();
			super.start();
			// Without a reload interval (0) the page is loaded only once above.
			if (getReloadInterval() > 0) {
				// The invoker is kept in pageLoader so stop can cancel it and drop it.
				pageLoader = Platform.INSTANCE.createUIInvoker(new Runnable() {
					@Override
					public void run() {
						load();
					}
				}, getReloadInterval(), false);
				pageLoader.start();
			}
		}
	}
	
	@Override
	public void stop() {
		// stop keeps the page view so a later start can load it again; only destroy releases it.
		if (isStarted()) {
			if (pageLoader != null) {
				pageLoader.stop();
				pageLoader = null;
			}
			webPageView.removeCallbacks(updateLayoutRunner);
			webPageView.stop();
			super.stop();
		}
	}
	
	@Override
	public void destroy() {
		super.destroy();
		if (webPageView != null) {
			webPageView.destroy();
			webPageView = null;
		}
	}
	
	public String getUrl() {
		Model model = getModel();
		return model != null && model.getUrl() != null ? model.getUrl() : "";
	}
	
	//no background is drawn for this widget
	@Override
	protected void updateBackground() {
		
	}

	/**
	 * The root positions the overlay view from the model. This runs directly from updateScale, and
	 * the same runnable is removed from the view's callbacks when the view is replaced or stopped.
	 */
	private void updateOverlayLayout() {
		RootWidget root = parent.getRoot();
		root.setOverlayLayout(webPageView, getModel());
	}
	
	@Override
	public void updateScale(float xScale, float yScale) {
		// Nothing happens until parent, root and view all exist. An overlay view is re-laid out by
		// the root before the view applies the scale itself.
		if (parent!=null && parent.getRoot()!=null && webPageView != null) {
			if (isOverlay) {
				updateLayoutRunner.run();
			}
			webPageView.updateScale(xScale, yScale);
		}
	}
	
	@Override
	public void setParent(IWidgetContainer parent) {
		this.parent = parent;
	}

	public boolean isOverlay() {
		return isOverlay;
	}
	
}
