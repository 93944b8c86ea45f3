/*
 * Base presenter that keeps one model element in sync with a container view and with overlays for
 * errors, loading progress, debug text and notifications. createView builds the container and
 * feeds in an initial update. Every later change goes through update, whether the model pushes it
 * to this presenter as a listener or a caller passes it in directly. update swaps the listener
 * subscription, lets the subclass redraw through updateItemView, then refreshes the error and
 * loading overlays. start and stop toggle both the subscription and the model's update activity,
 * destroy tears everything down, and shared settings come from the app context's shared store.
 */
package com.evbetia.player.ui;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.IModelListener;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.graphics.Color;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.ILoadingView;
import com.evbetia.player.ui.view.IRegionView;
import com.evbetia.player.ui.view.ITextView;
import com.evbetia.player.ui.view.IView;

import org.apache.commons.lang3.StringUtils;

public abstract class ModelPresenterBase<Model extends ModelElement<Model>> extends Loggable implements IModelPresenter<Model>, IModelListener<Model> {
	
	private Model model;
	/**
	 * Holds the model that the current update replaces; it is reset to null when update returns,
	 * so it only means something to code running inside update, such as updateItemView.
	 */
	private Model oldModel;
	private IContainerView presenterView;
	private boolean isStarted;
	/**
	 * Tracks whether this presenter is registered as a listener on the current model, so repeated
	 * subscribe or unsubscribe calls add or remove it at most once.
	 */
	private boolean isSubscribedToModel = false;
	IContainerView debugTextContainer;
	ITextView debugTextView;
	private ITextView errorView;
	IContainerView errorBox;
	private ILoadingView loadingView;
	/**
	 * Error raised on the view side, for example a throwable from updateItemView; when the overlay
	 * is drawn, the model's own error text takes precedence over it.
	 */
	private String viewError = null;
	
	long targetStartTime;
	protected ModelPresenterState presenterState = new ModelPresenterState(this);
	protected IAppContext appContext = AppContext.getInstance();
	
	protected ModelPresenterBase() {
	}
	
	@Override
	public IView createView(IView parentView, Model model) {
		if (isLogTrace()) {
			if (!AppContext.logger().isViewTraceEnabled())
				logTrace("create view on " + model.getClass());
			else
				logTrace("create view on " + model );
		}
		presenterView = createPresenterView(parentView);
		
		// The container must exist before this update, because the subclass's updateItemView and
		// the overlay helpers add their views to it.
		update(new ModelUpdateInfo<Model>(ModelUpdateInfo.INIT, model));
		return presenterView;
	}
	
	
	@Override
	public IView createModelView(IView parentView, ModelElement<?> model) {
		// The cast is unchecked, so a model of another type is not rejected here.
		return this.createView(parentView, (Model) model);
	}


	@Override
	public void onUpdate(ModelUpdateInfo<? extends Model> m) {
		update(m);
	}

	@Override
	public void update(ModelUpdateInfo<? extends Model> m) {
		if (isLogDebug())
			logTrace("update " + m);
		
		oldModel = getModel();
		// Unsubscribing has to happen before the model field is overwritten, because
		// unsubscribeFromModel removes the listener from whatever the field holds at that moment.
		if (m.getSource() != oldModel ) {
			unsubscribeFromModel();
		}

		model = m.getSource();
		
		// Subscribes only when the source actually changed; for the same source the existing
		// registration is kept.
		if (model != oldModel) {
			subscribeToModel();
		}
		if (m.hasUpdate()) {
			// A failure while redrawing does not escape; its text becomes the view error, and
			// setViewError then refreshes the error overlay.
			try {
				updateItemView(m);
			} catch (Throwable t) {
				appContext.getLogger().error(this, "error updating item view", t);
				setViewError("" + t);
			}
		}
		updateErrorView();
		updateLoadingView();
		
		String modelInfo = model.getInfoText();
		// The text stays on the model until there is a view to show it on.
		if (!StringUtils.isEmpty(modelInfo) && getPresenterView() != null) {
			showNotificationIfEnabled(modelInfo);
			
			// Clearing the info text means the notification is shown once and not again on later
			// updates of the same model.
			model.setInfoText(null);
		}
		
		oldModel = null;
	}

	protected void subscribeToModel() {
		if (model != null && !isSubscribedToModel) {
			model.addModelListener(this);
			isSubscribedToModel = true;
		}
	}

	protected void unsubscribeFromModel() {
		if (model != null && isSubscribedToModel)
			model.removeModelListener(this);
		// A null model with the flag still set means the listener can no longer be removed; the
		// flag is reset anyway.
		if (model == null && isSubscribedToModel) {
			logError("model set to null without unsubscribing first, memory leak expected!!!");
		}
		isSubscribedToModel = false;
	}

	protected abstract void updateItemView(ModelUpdateInfo<? extends Model> m);

	/**
	 * @return the model
	 */
	public Model getModel() {
		return model;
	}
	
	@Override
	public IView getView() {
		return presenterView;
	}
	

	/**
	 * @return the oldModel
	 */
	protected Model getOldModel() {
		return oldModel;
	}

	protected IContainerView createPresenterView(IView parentView) {
		IContainerView mainView = Platform.UI.createContainerView(parentView);
		mainView.setDimensions(-1, -1);
		return mainView;
	}
	
	protected IContainerView getPresenterView() {
		return presenterView;
	}
	
	protected void updateErrorView() {
		String modelError = getModel() != null ? model.getErrorText() : null;
		boolean hasModelError = !StringUtils.isEmpty(modelError);
		// A non-empty model error wins over the view error, and nothing is shown while
		// notifications are off in the shared store; in that case any existing box is removed.
		if ((model != null && hasModelError || viewError != null) && AppContext.getInstance().getSharedStore().isNotifyOn() ) {
			if (hasModelError)
				createErrorView(modelError);
			else
				createErrorView(viewError);
		} else {
			if (errorBox != null)
				errorBox.removeFromParent();
			
			// Dropping both references makes the next createErrorView build a fresh box instead of
			// writing into a detached one.
			errorView = null;
			errorBox = null;
		}
	}

	protected void createErrorView(String errorMessage) {
		// Works on a local copy so that, when there is no presenter view yet, nothing is built and
		// the message is only logged.
		ITextView errorView = this.errorView;
		if (errorView == null && presenterView != null) {
			errorView = Platform.UI.createUITextView(presenterView);
			errorView.setTextSize(15);
			errorView.setTextAlign(ITextView.TextAlignment.CENTER);
			errorView.setTextColor(-65536);
			errorView.setPositionAlign(IView.Alignment.CENTER);
			errorView.setDimensions(-1, -2);
			errorView.setPadding(20, 20, 20, 20);
			errorView.setSingleLine(false);
			
			errorBox = Platform.UI.createContainerView(presenterView);
			errorBox.setRoundedBackgroundColor(Color.getColor(13421772, 0.8f), 4);
			errorBox.addView(errorView);
			errorBox.setPositionAlign(IView.Alignment.CENTER);
			errorBox.setDimensions(-1, -2);
			errorBox.setMargins(10f, 10f, 10f, 10f);
			
			presenterView.addView(errorBox);
			this.errorView = errorView;
		}
		
		if (AppContext.logger().isDebug(this))
			AppContext.logger().debug(this, "creating error view " + errorMessage);
		
		if (errorView != null) {
			// Messages pass through the app context's getSafeMessage before display.
			errorView.setContent(getSafeMessage(errorMessage));
		}
	}
	
	protected void showDebugInfo(String info, int textColor) {
		// An empty or null text removes the debug box; otherwise the box is built once, and later
		// calls change only its color and text.
		if (!StringUtils.isEmpty(info)) {
			if (debugTextView == null) {
				debugTextView = Platform.UI.createUITextView(presenterView);
				debugTextView.setTextSize(12);
				debugTextView.setTextAlign(ITextView.TextAlignment.CENTER);
				debugTextView.setPositionAlign(IView.Alignment.CENTER);
				debugTextView.setDimensions(-1, -2);
				debugTextView.setPadding(5, 5, 5, 5);
				debugTextView.setSingleLine(false);
				
				debugTextContainer = Platform.UI.createContainerView(presenterView);
				debugTextContainer.setRoundedBackgroundColor(Color.getColor(13421772, 0.4f), 4);
				debugTextContainer.setPositionAlign(IView.Alignment.BOTTOM_CENTER);
				debugTextContainer.setDimensions(-1, -2);
				debugTextContainer.setMargins(5f, 5f, 5f, 5f);
				debugTextContainer.addView(debugTextView);
				
				presenterView.addView(debugTextContainer);
			}
			debugTextView.setTextColor(textColor);
			debugTextView.setContent(info);
		} else {
			if (debugTextContainer != null)
				debugTextContainer.removeFromParent();
			
			debugTextView = null;
			debugTextContainer = null;
		}
		
	}
	
	@Override
	public void setViewError(String viewError) {
		// Compares references, not contents, so only a different String object triggers a refresh.
		if (this.viewError != viewError ) {
			this.viewError = viewError;
			updateErrorView();
		}
			
	}
	

	@Override
	public String getViewError() {
		return viewError;
	}
	
	@Override
	public void clearViewError() {
		this.viewError = null;
		updateErrorView();
	}

	@Override
	public boolean hasError() {
		return viewError != null || model.hasError(); 
	}
	
	@Override
	public String getError() {
		// The view error has precedence; the model error is returned only when the model reports
		// one.
		return viewError != null ? viewError : model != null && model.hasError() ? model.getErrorText() : null;
	}


	protected void createLoadingView() {
		if (loadingView == null) {
			loadingView = Platform.UI.createLoadingView(getPresenterView());
		}
	}
	
	protected void removeLoadingView() {
		if (loadingView != null)
			loadingView.removeFromParent();
		loadingView = null;
	}

	protected void updateLoadingView() {
		// The loading indicator stays while loading is incomplete and there is no error; an error
		// hides it even if loading never finished.
		if (!model.isLoadComplete() && !model.hasError()) {
			createLoadingView();
			// Each update refreshes the progress with the model's display name, data size and load
			// progress.
			loadingView.setProgress(model.getDisplayName(), model.getDataSize(), model.getLoadProgress());
		} else {
			removeLoadingView();
		}
			
	}
	
	public void activateUpdate() {
		model.activateUpdate();
	}

	public void deactivateUpdate() {
		model.deactivateUpdate();
	}
	
	@Override
	public void setStartTargetTime(long targetTime) {
		this.targetStartTime = targetTime;
	}
	@Override
	public long getStartTargetTime() {
		return targetStartTime;
	}
	
	@Override
	public void start() {
		// Subscribing runs on every start and relies on the flag to avoid a second registration;
		// activateUpdate runs only on the first start after a stop.
		subscribeToModel();
		
		if (!isStarted) {
			if (isLogDebug())
				logTrace("start");
			isStarted = true;
			
			activateUpdate();
		}
	}
	
	protected void deactivateOnStop() {
		deactivateUpdate();
	}

	@Override
	public void stop() {
		// The listener is removed on every stop; deactivateOnStop runs only if the presenter was
		// started, and subclasses can override it to change what stopping deactivates.
		unsubscribeFromModel();
		if (isStarted) {
			if (isLogDebug())
				logTrace("stop");
			
			deactivateOnStop();
			isStarted = false;
		}
	}

	
	@Override
	public void destroy() {
		if (isLogDebug()) {
			logTrace("destroy");
		}
		// Stopping first drops the listener and deactivates the model, and then the view tree is
		// cleared, removed and disposed; afterwards the presenter holds no model or view.
		stop();
		if (getPresenterView() != null) {
			presenterView.removeAllViews();
			presenterView.removeFromParent();
			presenterView.dispose();
		}
		presenterView = null;
		model = null;
		oldModel = null;
		errorView = null;
		loadingView = null;
	}
	// transition
	@Override
	public void prepareTransitionTo(ITransitionable.OnPrepareListener preparedListener, TransitionType transitionOut, TransitionConf transitionConf) {
		// Only records the prepared state and listener in presenterState; the listener is not
		// called here.
		presenterState.setPrepared(true);
		presenterState.setOnPreparedListener(preparedListener);
	}
	
	@Override
	public void prepareTransitionFrom(ITransitionable.OnSuspendListener suspendedListener, TransitionType transitionFrom) {
		presenterState.setSuspended(true);
		presenterState.setOnSuspendedListener(suspendedListener);
	}
	
	@Override
	public void beforeTransitionFrom(TransitionType transitionFrom) {
	}

	@Override
	public void beforeTransitionTo(TransitionType transitionTo) {
	}

	@Override
	public boolean canTransitTo(TransitionType transitionTo) {
		return true;
	}

	@Override
	public boolean canTransitFrom(TransitionType transitionFrom) {
		return true;
	}
		
	public boolean isStarted() {
		return isStarted;
	}

	protected void showNotification(String text) {
		String message = getSafeMessage(text);
		Platform.UI.showScreenNotification(getPresenterView(), message);
	}

	protected void showNotificationIfEnabled(String text) {
		if (isNotifyOn()) {
			showNotification(text);
		}
	}

	protected String getSafeMessage(String text) {
		return AppContext.getInstance().getSafeMessage(text);
	}

	public boolean isNotifyOn() {
		return getAppContext().getSharedStore().isNotifyOn();
	}

	public IAppContext getAppContext() {
		// Falls back to the singleton when the field has been set to null.
		return appContext != null ? appContext : AppContext.getInstance();
	}

	public void setTestModel(Model model) {
		// Sets the model directly, without subscribing or drawing anything.
		this.model = model;
	}
	
	public void setViewScreenColor(IRegionView view) {
		Integer screenColor = getScreenColor();
		if (screenColor != null) {
			// Forces the top byte to 0xFF, so a stored 0x00336699 becomes 0xFF336699 before it
			// reaches the view.
			int scrColor = screenColor | 0xFF000000;
			view.setBackgroundColor(scrColor);
		} 
	}

	public Integer getScreenColor() {
		Integer color = AppContext.getInstance().getSharedStore().getScreenColor();
		// A fixed default is used when the shared store has no screen color.
		if (color == null)
			color = -16777216;
		return color;
	}
		
}
