/*
 * Shows one image file from a media model in a file image view, loading it asynchronously at a
 * size matched to the widget's full-screen pixel area. The view is created only once the model is
 * fully loaded, and it is replaced whenever the media file changes. A listener that holds the
 * widget weakly receives the load result, sets or clears the view error, and posts
 * firePreparedInvoker, so presenter state becomes prepared after both success and failure. While
 * the widget is started, a play counter times the display and clicks are counted; stop ends and
 * resets the counter and zeroes the clicks.
 */
package com.evbetia.player.ui.widget.base;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.IMediaFile;
import com.evbetia.player.model.widget.base.WebImage;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IFileImageView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.view.ScaleAlignment;
import com.evbetia.player.ui.widget.IWidget;
import com.evbetia.player.ui.widget.RootWidget;
import com.evbetia.player.util.TimeCounter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.ObjectUtils;

public class ImageWidgetBase<Model extends WidgetModel<Model> & IMediaFile> extends WidgetBase<Model> implements IWidgetChild, IClicksReporter {
	private IWidgetContainer parent;
	protected IFileImageView view = null;
	File media;
	TimeCounter playCounter = new TimeCounter(2000L);
	/**
	 * Zeroed on every load result and every play end, so it counts the clicks of one display.
	 */
	protected AtomicInteger clickCount = new AtomicInteger(0);
	boolean isPrepared = false;
	ScaleAlignment scaleType = null; 
	
	protected void updateItemView(ModelUpdateInfo<? extends Model> updateInfo) {
		WidgetModel<Model> model = getModel();
		super.updateItemView(updateInfo);
		// Runs only for a fully loaded model, and only when there is no view yet or the media file
		// differs from the one shown; an unchanged file keeps the current view.
		if (model.isCompletelyLoaded() && (view == null || !ObjectUtils.equals(media, getModel().getMedia()))) {
			media = getModel().getMedia();
			if (media != null) {
				// The old view is removed and destroyed, and the scale type is reset to null so
				// that the next setScaleType call applies again to the new view.
				if (view != null) {
					view.removeFromParent();
					view.destroy();
					view = null;
					scaleType = null;
					isPrepared = false;
				}
				
				view = Platform.UI.createFileImageView(getPresenterView());
				view.setDimensions(model.width, model.height);
				view.setKeepAspectRatio(model.keepAspectRatio);
				getPresenterView().addView(view);
				
				if (AppContext.logger().isTrace(this)) {
					AppContext.logger().trace(this, "loading image " + media.getName());
				}
				
				IWidgetContainer parent = getParent();
				RootWidget root = parent.getRoot();
				//try to find the best match for maximum image size 
				Rect fullSize = root.getFullScreenPixelRect(this); 
				if (fullSize.width() <= 0 || fullSize.height() <= 0) {
					IWidget<?> parentWidget = (parent instanceof IWidget<?>)? (IWidget<?>)this.parent : null;
					if (parentWidget != null) {
						fullSize = root.getFullScreenPixelRect(parentWidget);
					}
				}
				
				// The listener is attached before loadImage is called, so it is in place when the
				// result arrives.
				view.setImageLoadListener(new PhotoLoadListener<Model>(this));
				view.loadImage(media.getAbsolutePath(), fullSize.width(), fullSize.height(), model.keepAspectRatio);
			} else {
				setViewError("failed to load media ");
			}
		}
	}
	
	/**
	 * Holds the widget weakly, so a pending load does not keep the widget alive; reset drops the
	 * reference after each callback.
	 */
	static class PhotoLoadListener<Model extends WidgetModel<Model> & IMediaFile> implements IFileImageView.IImageLoadListener {
		WeakReference<ImageWidgetBase<Model>> widgetRef;
		
		PhotoLoadListener(ImageWidgetBase<Model> widget) {
			widgetRef = new WeakReference<ImageWidgetBase<Model>>(widget);
		}
		
		@Override
		public void onSuccess(IFileImageView view) {
			ImageWidgetBase<Model> widget = widgetRef!=null? widgetRef.get() : null;
			Model model = widget!=null? widget.getModel() : null;
			if (widget != null && model != null) {
				// On success, clicks are zeroed and the error is cleared on both the view and the
				// model before the prepared signal is posted.
				widget.clickCount.set(0);
				widget.clearViewError();
				widget.onLoadSuccess();
				model.setErrorText(null);
				widget.setViewError(null);
				if (AppContext.logger().isTrace(widget)) {
					if (model.getMedia() != null) {
						AppContext.logger().trace(widget, "image ready, setting prepared state " + model.getMedia().getName());
					} else {
						if (model instanceof WebImage) {
							String cacheName = ((WebImage)model).getCacheName();
							AppContext.logger().warn(widget, "media is null in onSuccess " + cacheName);
						} else {
							AppContext.logger().warn(widget, "media is null in onSuccess " + model.getDisplayName());
						}
					}
				}
				// Posted to the widget's view instead of being called directly, so
				// presenterState.onPrepared runs later from that view's queue.
				widget.getView().post(widget.firePreparedInvoker);
			}
			reset();
		}
		
		@Override
		public void onFailure(IFileImageView view, String error) {
			ImageWidgetBase<Model> widget = widgetRef.get();
			if (widget != null) {
				//record the error when the image cannot be decoded
				widget.playCounter.reset();
				widget.clickCount.set(0);
				File failedMedia = widget.getModel().getMedia();
				widget.setViewError(widget.getModel().getDisplayName() + ": could not decode image (" + error + ") " + (failedMedia != null ? failedMedia.getName() : ""));
				// A failure still posts the prepared signal, so the transition proceeds with the
				// error text shown instead of the image.
				widget.getView().post(widget.firePreparedInvoker);
			}
			if (AppContext.logger().isTrace(this)) {
				AppContext.logger().trace(this, "image error, setting prepared state");
			}
			reset();
		}
		
		public void reset() {
			if (widgetRef != null) {
				widgetRef.clear();
			}
			widgetRef = null;
		}
	}
	
	Runnable firePreparedInvoker  = new Runnable() {
		public void run() {
			presenterState.onPrepared();
		}
	};
	
	
	@Override
	public void reportClick(IView.TouchEvent touchEvent) {
		// The message is built only when notifications or debug logging are on. The count is
		// incremented in every case, after the message, so the logged count does not yet include
		// this click.
		if (isNotifyOn() || AppContext.logger().isDebug(this)) {
			File media = getModel().getMedia();
			String msg = "Registered click on image " + (media != null ? media.getName() : null) + ", widgetName = " + getModel().name + ", clickCount = " + clickCount;
			AppContext.logger().debug(this, msg);
			showNotificationIfEnabled(msg);
			
		}
		clickCount.incrementAndGet();
	}
	

	@Override
	public void start() {
		if (!isStarted()) {
			if (isLogDebug()) {
				if (getModel() != null) {
					File media =getModel().getMedia(); 
						logDebug("starting image " + media + " " + (media != null? media.length() + " bytes " : ""));
				} else {
					logWarning("not initialized on start");
				}
			}
			// The counter is reset on every start, but it runs only when the widget has no error.
			playCounter.reset();
			if (!hasError()) {
				playCounter.start();
			}
			super.start();
		}
	}
	
	@Override
	public void stop() {
		if (isStarted()) {
			// Play end is reported before the base stop runs.
			reportPlayEnd();
			super.stop();
		}
	}
	
	@Override
	public void prepareTransitionTo(ITransitionable.OnPrepareListener preparedListener, TransitionType transitionType, TransitionConf transitionConf) {
		// With a view, the listener is only stored, and the load callback signals prepared.
		// Without one (model not fully loaded, or no media) the base behaviour applies.
		if (view != null) {
			presenterState.setOnPreparedListener(preparedListener);
		} else {
			super.prepareTransitionTo(preparedListener, transitionType, transitionConf);
		}
	}
	
	@Override
	public void destroy() {
		if (view != null) {
			view.removeFromParent();
			view.destroy();
			view = null;
		}
		super.destroy();
	}

	@Override
	public void setParent(IWidgetContainer parent) {
		this.parent = parent;
	}


	
	public IWidgetContainer getParent() {
		return parent;
	}
	
	/**
	 * Ends the current timing, then resets the counter and zeroes the click count ready for the
	 * next start.
	 */
	protected void reportPlayEnd() {
		TimeCounter playCounter = getPlayCounter();
		playCounter.end();
		playCounter.reset();
		clickCount.set(0);
	}
	
	public TimeCounter getPlayCounter() {
		return playCounter;
	}

	public void setScaleType(ScaleAlignment scaleType) {
		// The value is passed to the view only when it differs from the last one set. After a view
		// is replaced, scaleType is null, so the next call applies again.
		if (!ObjectUtils.equals(this.scaleType, scaleType)) {
			this.scaleType = scaleType;
			if (view != null) {
				view.setScaleType(scaleType);
			}
		}
	}
	
	/**
	 * Affects only the current view. The value is not remembered, so a new view takes
	 * keepAspectRatio from the model instead.
	 */
	public void setKeepAspectRatio(boolean keepAspectRatio) {
		if (view != null) {
			view.setKeepAspectRatio(keepAspectRatio);
		}
	}
	
	/**
	 * Empty hook called from the success callback after clearViewError and before the model error
	 * text is cleared.
	 */
	public void onLoadSuccess() {
	}
}
