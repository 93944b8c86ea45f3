/*
 * Holds child widgets built from the model's child models and forwards lifecycle calls (start,
 * stop, destroy, layout, scale, transitions) to each one in list order. Children come from a
 * static factory that maps each model class to a widget class through the platform widget mapper,
 * falls back to an error widget, and wires parent and root before the child builds its view.
 * Preparing and suspending for a transition are counted: each call makes a fresh listener that
 * counts child callbacks and signals the container's own presenter state only after the last child
 * reports. The child list is rebuilt on the first update and whenever the model's children differ
 * from the old model's.
 */
package com.evbetia.player.ui.widget.base;

import com.google.common.base.Preconditions;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.TouchWidgetModel;
import com.evbetia.player.model.widget.base.ContainerWidgetModel;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.IModelPresenter;
import com.evbetia.player.ui.ModelPresenterState;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.widget.ErrorWidget;
import com.evbetia.player.ui.widget.IWidget;
import com.evbetia.player.ui.widget.RootWidget;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContainerWidget<Model extends ContainerWidgetModel<Model>> extends WidgetBase<Model> implements IScalable, IWidgetChild, IWidgetContainer {
	private IWidgetContainer parent;
	private RootWidget root;
	private List<IWidget<?>> children = new ArrayList<IWidget<?>>();
	
	/**
	 * 
	 * @return list of widget belonging directly to this container. Careful! Do not modify this list outside.
	 */
	public synchronized List<IWidget<?>> getChildren() {
		// Returns the live list itself, so a caller that changes it changes this container's
		// children.
		return children;
	}
	
	/**
	 * createdWidget sets the root for nested containers. A second non-null root is logged as an
	 * error but still overwrites the first, and null can always be set without a log.
	 */
	protected void setRoot(RootWidget root) {
		if (root != null && this.root != null) {
			logError("setting root second time, not expected");
		}
		this.root = root;
	}
	
	public RootWidget getRoot() {
		return root;
	}
	
	@Override
	public void setParent(IWidgetContainer parent) {
		// A second parent is logged as an error but still replaces the first; destroy clears the
		// field directly.
		if (this.parent != null) {
			logError("setting parent second time, not expected");
		}
		this.parent = parent;
	}
	
	public IWidgetContainer getParent() {
		return parent;
	}
	
	/**
	 * Counts outstanding child prepare callbacks. A new instance is made for each transition, so
	 * counts from different transitions never mix.
	 */
	public static class ContainerPrepareListener implements ITransitionable.OnPrepareListener {
		ModelPresenterState presenterState;
		int callbackCount;
		
		Set<IModelPresenter<?>> debugSet; 
		
		public void prepare(ModelPresenterState presenterState, List<? extends IModelPresenter<?>> children, TransitionType transitionType, TransitionConf transitionConf, boolean isLogDebug) {
			this.presenterState = presenterState;
			// The count starts at the number of children. With no children, presenterState is told
			// at once; otherwise each child is handed this listener. For example, with 3 children
			// the count goes 3, 2, 1, 0, and only the third callback reaches presenterState.
			callbackCount = children.size();
			if (callbackCount > 0) {
				//debug ------
				if (isLogDebug) {
					// The debug set exists only when debug logging is on. It makes a callback from
					// a child that was not asked, or a second callback from the same child, fail
					// the Preconditions checks.
					debugSet = new HashSet<IModelPresenter<?>>();
				}
				for (IModelPresenter<?> child: children) {
					if (debugSet != null) {
						debugSet.add(child);
					}
					child.prepareTransitionTo(this, transitionType, transitionConf);
				}
			} else {
				presenterState.onPrepared();
			}
		}

		@Override
		synchronized public void onPrepared(ITransitionable transitionable) {
			if (debugSet != null) {
				Preconditions.checkArgument(callbackCount != 0, "child onPrepared is not supposed to be called here!");
				Preconditions.checkArgument(debugSet.remove(transitionable), "callback from unknown presenter!");
				AppContext.logger().trace(this, "child onPrepared " + transitionable.getClass().getSimpleName() + " (" + debugSet.size() + " remaining)");
			}
			callbackCount --;
			if (callbackCount == 0) {
				//debug ----------------
				if (debugSet != null) {
					Preconditions.checkArgument(debugSet.isEmpty(), "child onPrepared: zero counter non-empty set, not expected!");
					AppContext.logger().trace(this, "child onPrepared ready");
				}
				presenterState.onPrepared();
			}
		}
	}
	
	/**
	 * Suspend counterpart of ContainerPrepareListener: the same counting, but it calls
	 * prepareTransitionFrom on each child and presenterState.onSuspended once all children have
	 * reported.
	 */
	public static class ContainerSuspendListener implements ITransitionable.OnSuspendListener {
		ModelPresenterState presenterState;
		int callbackCount;

		Set<IModelPresenter<?>> debugSet; 
		public void suspend(ModelPresenterState presenterState, List<? extends IModelPresenter<?>> children, TransitionType transitionType, boolean isLogDebug) {
			this.presenterState = presenterState;
			callbackCount = children.size();
			if (callbackCount > 0) {
				//debug --------------------
				if (isLogDebug) {
					debugSet = new HashSet<IModelPresenter<?>>();
				}
				for (IModelPresenter<?> child: children) {
					if (debugSet != null) {
						debugSet.add(child);
					}
					child.prepareTransitionFrom(this, transitionType);
				}
			} else {
				presenterState.onSuspended();
			}
		}
		
		@Override
		synchronized
		public void onSuspended(ITransitionable transitionable) {
			if (debugSet != null) {
				Preconditions.checkArgument(callbackCount != 0, "child onSuspend is not supposed to be called here");
				Preconditions.checkArgument(debugSet.remove(transitionable), "callback from unknown presenter!");
				AppContext.logger().debug(this, "child onSuspended " + transitionable.getClass().getSimpleName() + " (" + debugSet.size() + " remaining)");
			}
			callbackCount --;
			if (callbackCount == 0) {
				//debug ----------------------------------
				if (debugSet != null ) {
					Preconditions.checkArgument(debugSet.isEmpty(), "child onSuspended: zero counter non-empty set, not expected!" );
					AppContext.logger().debug(this, "child onSuspend ready");
				}
				presenterState.onSuspended();
			}
		}
	}
	
	@Override
	public void start() {
		// The container starts itself first, then each child in list order; stop follows the same
		// order.
		super.start();
		for (IWidget<?> child: children) {
			child.start();
		}
	}
	
	@Override
	public void stop() {
		super.stop();
		for (IWidget<?> child: children) {
			child.stop();
		}
	}
	
	@Override
	public void prepareTransitionTo(ITransitionable.OnPrepareListener preparedListener, TransitionType transitionType, TransitionConf transitionConf) {
		// The caller's listener is stored before any child is asked, so it is already in place
		// when a container with no children calls presenterState.onPrepared at once.
		presenterState.setOnPreparedListener(preparedListener);
		new ContainerPrepareListener().prepare(presenterState, children, transitionType, transitionConf, isLogDebug());
	}
	
	@Override
	public void prepareTransitionFrom(ITransitionable.OnSuspendListener suspendedListener, TransitionType transitionType) {
		presenterState.setOnSuspendedListener(suspendedListener);
		new ContainerSuspendListener().suspend(presenterState, children, transitionType, isLogDebug());
	}
	
	@Override
	public void beforeTransitionFrom(TransitionType transitionType) {
		// The before-transition hooks are passed on to every child without counting or waiting.
		for (IModelPresenter<?> child: children) {
			child.beforeTransitionFrom(transitionType);
		}
	};
	
	@Override
	public void beforeTransitionTo(TransitionType transitionType) {
		for (IModelPresenter<?> child: children) {
			child.beforeTransitionTo(transitionType);
		}
	};
	
	@Override
	public boolean canTransitFrom(TransitionType transitionType) {
		// The container can leave only if every child can. The first child that refuses ends the
		// check, and an empty container returns true; canTransitTo works the same way.
		for (IModelPresenter<?> child: children) {
			if (!child.canTransitFrom(transitionType)) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public boolean canTransitTo(TransitionType transitionType) {
		for (IModelPresenter<?> child: children) {
			if (!child.canTransitTo(transitionType)) {
				return false;
			}
		}
		return true;
	}
	
	
	@Override
	public void destroy() {
		// Children are removed before the container's own destroy, and root and parent are cleared
		// last.
		removeChildren();
		super.destroy();
		root = null;
		parent = null;
	}
	
	private void removeChildren() {
		if (isLogDebug()) {
			logTrace("destroyChildren");
		}
		// Every child is stopped before any view is removed or any child destroyed. Then the
		// container view is emptied in one call, each child is destroyed and detached from this
		// parent, and the list is cleared.
		for (IWidget<?> child: children) {
			child.stop();
		}
		if (getPresenterView() != null) {
			getPresenterView().removeAllViews();
		}
		for (IWidget<?> child: children) {
			child.destroy();
			if (child instanceof IWidgetChild) {
				((IWidgetChild)child).setParent(null);
			}
		}
		children.clear();
	}

	
	@Override
	protected void updateItemView(ModelUpdateInfo<? extends Model> updateInfo) {
		super.updateItemView(updateInfo);
		ContainerWidgetModel<?> model = getModel();
		ContainerWidgetModel<?> oldModel = getOldModel();
		// On the first update there is no old model, so children are created without removing
		// anything. On later updates, a model whose children are equal keeps the existing child
		// widgets.
		if (oldModel == null || childrenListChanged((Model)model, (Model)oldModel)) {
			if (oldModel != null) {
				removeChildren();
			}
			createChildren();
		}
	}
	
	protected void createChildren() {
		for (WidgetModel<?> child: getModel().getChildren()) {
			createChildWidget(child);
		}
		// Children built while the container is already running are started at once; otherwise
		// start() starts them later.
		if (isStarted()) {
			for (IWidget<?> child: children) {
				child.start();
			}
		}
	}
	
	protected boolean childrenListChanged(Model model, Model oldModel) {
		// A different model instance counts as changed only when its children differ.
		return !model.children.equals(oldModel.children);
	}

	/**
	 * Adds the widget for the model and, right after it, a separate touch widget when the model
	 * has touch settings with at least one effect. Only the main widget is returned, and both
	 * views go into the container view.
	 */
	protected IWidget<?> createChildWidget(WidgetModel<?> child) {
		//create widget itself ------------
		IWidget<?> widget = createdWidget(getPresenterView(), this, child, true);
		children.add(widget);
		//create widget for touch presenter
		if (child.touch != null) {
			TouchWidgetModel touchWidgetModel = new TouchWidgetModel(child.touch, child, widget);
			if (touchWidgetModel.hasAnyEffect()) {
				IWidget<?> touchWidget = createdWidget(getPresenterView(), this, touchWidgetModel, true);
				children.add(touchWidget);
			}
		}
		return widget;
	}

	protected void removeChild(IWidget<?> child) {
		// Drops the child from the list, stops it, detaches its view, then destroys it.
		children.remove(child);
		child.stop();
		getPresenterView().removeView(child.getView());
		child.destroy();
	}

	@Override
	public boolean updateLayout(boolean forceRepeatUpdate) {
		// The child call comes first in the condition, so every child is laid out even after a
		// change has been found. The result is true if the container or any child changed size.
		boolean sizeChanged = super.updateLayout(forceRepeatUpdate);
		
		for (IWidget<?> child: children) {
			if (child.updateLayout(forceRepeatUpdate) || sizeChanged) {
				sizeChanged = true;
			}
		}
		return sizeChanged;
	}
	
	/**
	 * Parent and root are set before createModelView, so the new widget can reach them while it
	 * builds its view. A nested container gets the same root as its parent.
	 */
	public static IWidget<?> createdWidget(IContainerView parentView, IWidgetContainer parent, WidgetModel<?> child, boolean addToPresenterView) {
		IWidget<?> presenter = createWidgetInstance(child);
		if (presenter instanceof IWidgetChild) {
			((IWidgetChild)presenter).setParent(parent);
		}
		if (presenter instanceof ContainerWidget<?>) {
			((ContainerWidget<?>)presenter).setRoot(parent.getRoot());
		}
		presenter.createModelView(parentView, child);
		if (addToPresenterView) {
			parentView.addView(presenter.getView());
		}
		return presenter;
	}
	
	public static IWidget<?> createWidgetInstance(WidgetModel<?> widget) {
		// Looks up the widget class for the model's runtime class. A missing mapping, or a failed
		// no-argument construction, yields an ErrorWidget whose text names the model. For example,
		// an unmapped ClockWidgetModel gives "No widget is installed for Clock, please update
		// player", because Model, Widget and Presenter are stripped from the name.
		Class<? extends WidgetModel<?>> modelClass = (Class<? extends WidgetModel<?>>) widget.getClass(); 
		Class<? extends IWidget<?>> widgetClass = Platform.INSTANCE.getWidgetMapper().getWidgetClass(modelClass);
		IWidget<?> presenter = null;
		String err = null;
		if (widgetClass != null) {
			try {
				presenter = widgetClass.newInstance();
			} catch (Exception ex) {
				err = "error creating widget for " + widget.getClass().getSimpleName() + ", pease update player.\nError detail: \n" + ex;
			}
		}
		if (presenter == null) {
			if (err == null) {
				err = "No widget is installed for " + widget.getClass().getSimpleName().replaceAll("(Model|Widget|Presenter)", "") + ", please update player";	
			}
			presenter = new ErrorWidget(err);
		}
		return presenter;
	}

	@Override
	public void updateScale(float xScale, float yScale) {
		// A failure while scaling one child is logged and shown on that child, and the loop goes
		// on to the remaining children.
		for (IWidget<?> child: children) {
			if (child instanceof IScalable) {
				try {
					((IScalable)child).updateScale(xScale, yScale);
				} catch (Throwable ex) {
					String errMsg =  "error while updating scale " + ex;
					logError(errMsg, ex);
					child.setViewError(errMsg);
				}
			}
		}
	}

	/**
	 * Callback for traverseWidgets: receives each direct child together with the caller's
	 * parameter.
	 */
	public static interface IWidgetVisitor<ParamType> {
		public void visit(IWidget<?> widget, ParamType param);
	}
	
	/**
	 * visit each direct child widget of this container
	 */
	public <ParamType> void traverseWidgets(IWidgetVisitor<ParamType> visitor, ParamType state) {
		for (IWidget<?> child: children) {
			visitor.visit(child, state);
		}
	}
	
	@Override
	public long getAutoDuration() {
		// The result is the largest of the container's own value and each child's. For example, an
		// own value of 0 with children at 5000 and 8000 gives 8000.
		long result = super.getAutoDuration();
		for (IWidget<?> child: children) {
			result = Math.max(result, child.getAutoDuration());
		}
		return result;
	}
}
