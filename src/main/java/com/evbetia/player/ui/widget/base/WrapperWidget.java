/*
 * Manages a container widget's child widgets: it builds them from the model's child elements,
 * forwards lifecycle, transition, layout, scale and duration calls to them, and tears them down.
 * updateItemView rebuilds the children when there is no previous model or when childrenListChanged
 * reports a difference. createChildren turns each WidgetModel into a widget through createdWidget,
 * which looks up the widget class in the platform mapper and falls back to an ErrorWidget.
 * Transition preparation and suspension go out to all children through counting listeners, which
 * notify this widget's presenterState only after the last child answers. The children list is the
 * state that all these forwarding methods share.
 */
package com.evbetia.player.ui.widget.base;

import com.google.common.base.Preconditions;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.base.WrapperWidgetModel;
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

/**
 * Base class for container widgets. It hold other (child) widgets.
 */
public class WrapperWidget<Model extends WrapperWidgetModel<Model>>  extends WidgetBase<Model>
        implements IScalable, IWidgetChild, IWidgetContainer {
    // container widget support
    private List<IWidget<?>> children = new ArrayList<>();

    // widget is a child-widget, implements parent interface
    private IWidgetContainer parent;
    /**
     * Expected to be set once through setRoot; a second non-null assignment only logs an error and
     * still overwrites. destroy clears it.
     */
    private RootWidget root;

    /**
     *
     * @return list of children
     */
    public synchronized List<IWidget<?>> getChildren() {
        // Returns the live list, not a copy, so a subclass that adds to it changes what every
        // forwarding method iterates.
        return children;
    }

    protected void setRoot(RootWidget root) {
        // Only a non-null root replacing a non-null root is reported; clearing with null is
        // silent.
        if (root != null && this.root != null) {
            logError("setting root second time, not expected");
        }
        this.root = root;
    }

    @Override
    public RootWidget getRoot() {
        return root;
    }

    @Override
    public void setParent(IWidgetContainer parent) {
        // Any call while a parent is already set logs the error, whatever the argument; destroy
        // clears the field directly instead.
        if (this.parent != null) {
            logError("setting parent second time, not expected");
        }
        this.parent = parent;
    }

    public IWidgetContainer getParent() {
        return parent;
    }

    @Override
    public void start() {
        // The widget's own start runs before its children start.
        super.start();
        for(IWidget<?> child : children) {
            child.start();
        }
    }

    @Override
    public void stop() {
        super.stop();
        for(IWidget<?> child : children) {
            child.stop();
        }
    }

    @Override
    public void prepareTransitionTo(ITransitionable.OnPrepareListener preparedListener, TransitionType transitionType, TransitionConf transitionConf) {
        // The listener is parked on presenterState so that ContainerPrepareListener can reach it
        // through presenterState.onPrepared once every child is ready; a new counting listener per
        // call keeps counts from separate transitions apart.
        presenterState.setOnPreparedListener(preparedListener);
        new ContainerPrepareListener().prepare(
                presenterState,
                children,
                transitionType,
                transitionConf,
                isLogDebug()
        );
    }

    @Override
    public void prepareTransitionFrom(ITransitionable.OnSuspendListener suspendedListener, TransitionType transitionType) {
        presenterState.setOnSuspendedListener(suspendedListener);
        new ContainerSuspendListener().suspend(
                presenterState,
                children,
                transitionType,
                isLogDebug()
        );
    }


    @Override
    public void beforeTransitionFrom(TransitionType transitionType) {
        for(IModelPresenter<?> child : children)
            child.beforeTransitionFrom(transitionType);
    }

    @Override
    public void beforeTransitionTo(TransitionType transitionType) {
        for(IModelPresenter<?> child : children)
            child.beforeTransitionTo(transitionType);

    }

    @Override
    public boolean canTransitFrom(TransitionType transitionType) {
        // Stops at the first child that refuses; a container with no children can always transit.
        for(IModelPresenter<?> child : children)
            if (!child.canTransitFrom(transitionType))
                return false;
        return true;
    }

    @Override
    public boolean canTransitTo(TransitionType transitionType) {
        for(IModelPresenter<?> child : children)
            if (!child.canTransitTo(transitionType))
                return false;
        return true;
    }

    @Override
    public void destroy() {
        removeChildren();
        super.destroy();
        // References are dropped only after children and the widget itself are destroyed.
        root = null;
        parent = null;
    }


    protected void removeChildren() {
        if (isLogDebug())
            logTrace("destroyChildren");

        // All children are stopped before any is destroyed, and their views leave the container in
        // one removeAllViews call rather than one removeView per child as removeChild does.
        for(IWidget<?> w : children)
            w.stop();
        // remove sub-views once as it it attached to the container
        if (getPresenterView() != null)
            getPresenterView().removeAllViews();

        // Each child is destroyed, then an IWidgetChild also has its parent link cleared.
        for(IWidget<?> w : children) {
            w.destroy();
            if (w instanceof IWidgetChild)
                ((IWidgetChild)w).setParent(null);
        }

        // Leaves the list empty for createChildren, which only appends.
        children.clear();
    }


    @Override
    protected void updateItemView(ModelUpdateInfo<? extends Model> updateInfo) {

        super.updateItemView(updateInfo);

        Model itemModel = getModel();
        Model oldItem = getOldModel();

        // On the first update (no old model) children are only created; later, an old model whose
        // child list compares equal keeps the existing widgets, and any difference tears them all
        // down and builds them again.
        if (oldItem == null || childrenListChanged(itemModel, oldItem)) {
            if (oldItem != null)
                removeChildren();

            createChildren();
        }
    }

    protected void createChildren() {
        // This local holds model elements and shadows the field; the start loop below needs
        // this.children to reach the widgets.
        List<ModelElement<?>> children = getModel().getChildren();

        for (ModelElement<?> elem : children) {
            if (elem instanceof WidgetModel<?>)
                createChildWidget((WidgetModel<?>) elem);
            else {
                createElementWidget(elem);
            }
        }

        // Widgets built while this container is already started must be started here; before that,
        // start() forwards to them.
        if (isStarted()) {
            // initially we create views (after transitions) not yet started
            for (IWidget<?> w : this.children) {
                w.start();
            }
        }
    }

    protected boolean childrenListChanged(Model model, Model oldModel) {
        // A new model instance counts as changed only when its children differ.
        return !model.children.equals(oldModel.children);
    }
    protected IWidget<?> createChildWidget(WidgetModel<?> model) {
        // addToParent true makes createdWidget attach the new view to this container's view;
        // appending to the list makes the widget receive forwarded calls.
        IWidget<?> widgetContent = createdWidget(getPresenterView(), this, model, true);
        children.add(widgetContent);
        return widgetContent;
    }

    protected IWidget<?> createElementWidget(ModelElement<?> model) {
        logError("method createElementWidget is not implemented");
        return null;
    }

    protected void removeChild(IWidget<?> child) {
        // Order: removed from the list, stopped, its view detached from this container's view,
        // then destroyed.
        children.remove(child);
        child.stop();
        getPresenterView().removeView(child.getView());
        child.destroy();
    }

    @Override
    public boolean updateLayout(boolean internal) {
        // Returns true when this widget or any child reports a change; the loop never exits early,
        // so every child gets its layout update.
        boolean contentChanged = super.updateLayout(internal);
        for(IWidget<?> child : children) {
            if (child.updateLayout(internal))
                contentChanged = true;
        }
        return contentChanged;
    }

    public static IWidget<?> createdWidget(IContainerView parentPresenterView, IWidgetContainer parent, WidgetModel<?> model, boolean addToParent) {
        IWidget<?> widget = createWidgetInstance(model);
        // Parent and root are wired first so they are already set when createModelView runs.
        if (widget instanceof IWidgetChild) {
            IWidgetChild itemWidget = (IWidgetChild)widget;
            itemWidget.setParent(parent);
        }
        if (widget instanceof ContainerWidget<?>) {
            ContainerWidget<?> childWm = (ContainerWidget<?>)widget;
            // The root is taken from the container, so nested containers share the same
            // RootWidget.
            childWm.setRoot(parent.getRoot());
        }
        widget.createModelView(parentPresenterView, model);
        if (addToParent) {
            // With addToParent false the caller has to attach widget.getView() itself.
            parentPresenterView.addView(widget.getView());
        }
        return widget;
    }

    public static IWidget<?> createWidgetInstance(WidgetModel<?> model) {
        Class<? extends WidgetModel<?>> modelClass = (Class<? extends WidgetModel<?>>)model.getClass();
        // A null result means no widget class is registered for this model class.
        Class<? extends IWidget<?>> widgetClass = Platform.INSTANCE.getWidgetMapper().getWidgetClass(modelClass);
        IWidget<?> widget = null;
        String err = null;

        if (widgetClass != null)
        {
            try {
                // Needs an accessible no-argument constructor; any construction failure becomes an
                // error message instead of propagating.
                widget = widgetClass.newInstance();
            }
            catch(Exception ex) {
                err = "error creating widget for "  + model.getClass().getSimpleName() + ", pease update player.\nError detail: \n" + ex;
            }
        }

        if (widget == null) {

            if (err == null) {
                // Strips those words from the class name for the message, e.g. a class named
                // ClockWidgetModel gives Clock.
                String modelName = model.getClass().getSimpleName().replaceAll("(Model|Widget|Presenter)", "");
                err = "No widget is installed for " + modelName + ", please update player";
            }

            // An ErrorWidget stands in for either failure, so this method never returns null.
            widget = new ErrorWidget(err);
        }

        return widget;
    }

    @Override
    public void updateScale(float rootScaleX, float rootScaleY) {
        for(IWidget<?> child : children) {
            if (child instanceof IScalable) {
                // A failing child is logged and shows the error on its own view, and the loop goes
                // on to the rest.
                try {
                    ((IScalable) child).updateScale(rootScaleX, rootScaleY);
                }
                catch(Throwable ex) {
                    String msg = "error while updating scale " + ex;
                    logError(msg, ex);
                    child.setViewError(msg);
                }
            }
        }
    }

    public static  interface IWidgetVisitor<ParamType> {
        void visit(IWidget<?> widget, ParamType param);
    }

    /**
     * Calls the visitor once for each direct child widget.
     */
    public <ParamType> void traverseWidgets(IWidgetVisitor<ParamType> iWidgetVisitor, ParamType visitInfo) {
        for (IWidget<?> child : children) {
            iWidgetVisitor.visit(child, visitInfo);
        }
    }

    @Override
    public long getAutoDuration() {
        long value = super.getAutoDuration();
        for(IWidget<?> w : children) {
            // The longest duration wins, e.g. own 5000 with children at 3000 and 8000 gives 8000.
            value = Math.max(value, w.getAutoDuration());
        }
        return value;
    }

    /**
     * Counts one callback per child and calls presenterState.onPrepared once, when the count
     * reaches zero; onPrepared is synchronized so that concurrent callbacks decrement the count
     * one at a time.
     */
    public static class ContainerPrepareListener implements ITransitionable.OnPrepareListener {
        ModelPresenterState presenterState;
        int callbackCount;
        Set<IModelPresenter<?>> debugSet;

        /**
         *
         * @param presenterState target presenter state
         * @param children list of children
         */
        public void prepare(ModelPresenterState presenterState,
                            List<? extends IModelPresenter<?>> children,
                            TransitionType transitionType,
                            TransitionConf transitionConf,
                            boolean debugSet) {
            this.presenterState = presenterState;
            // The count is set before any child is asked, so a child that calls back inside
            // prepareTransitionTo still finds the full count.
            this.callbackCount = children.size();
            if (this.callbackCount > 0) {
                // With debugging on, a set of pending children lets onPrepared check that each
                // callback comes once from a known child.
                if (debugSet)
                    this.debugSet = new HashSet<>();

                for(IModelPresenter<?> child: children) {
                    if (this.debugSet != null)
                        this.debugSet.add(child);
                    child.prepareTransitionTo(this, transitionType, transitionConf);
                }
            }
            else {
                // With no children, no callback will come, so the container is prepared at once.
                this.presenterState.onPrepared();
            }
        }

        @Override
        synchronized public void onPrepared(ITransitionable child) {
            if (debugSet != null) {
                Preconditions.checkArgument(this.callbackCount != 0, "child onPrepared is not supposed to be called here!");
                Preconditions.checkArgument(this.debugSet.remove(child), "callback from unknown presenter!");
                AppContext.logger().debug(this,"child onPrepared " + child.getClass().getSimpleName() + " (" + this.debugSet.size() + " remaining)");
            }
            // E.g. with three children the third callback takes the count from 1 to 0 and triggers
            // presenterState.onPrepared.
            if (--callbackCount == 0) {
                if (debugSet != null) {
                    Preconditions.checkArgument(this.debugSet.isEmpty(), "child onPrepared: zero counter non-empty set, not expected!");
                    AppContext.logger().debug(this,"child onPrepared ready");
                }
                presenterState.onPrepared();
            }
        }
    }

    /**
     * Same counting scheme as ContainerPrepareListener, applied to suspension: children report
     * through onSuspended and presenterState.onSuspended runs after the last one.
     */
    public static class ContainerSuspendListener implements ITransitionable.OnSuspendListener {
        ModelPresenterState presenterState;
        int callbackCount;
        Set<IModelPresenter<?>> debugSet;

        /**
         *
         * @param presenterState target presenter state
         * @param children list of children
         */
        public void suspend(ModelPresenterState presenterState,
                            List<? extends IModelPresenter<?>> children,
                            TransitionType transitionType,
                            boolean debugSet) {
            this.presenterState = presenterState;
            this.callbackCount = children.size();
            if (this.callbackCount > 0) {
                if (debugSet)
                    this.debugSet = new HashSet<>();

                for(IModelPresenter<?> child: children) {
                    if (this.debugSet != null)
                        this.debugSet.add(child);
                    child.prepareTransitionFrom(this, transitionType);
                }
            }
            else {
                // With no children, suspension completes at once.
                this.presenterState.onSuspended();
            }
        }

        @Override
        synchronized public void onSuspended(ITransitionable child) {
            if (debugSet != null) {
                Preconditions.checkArgument(this.callbackCount != 0, "child onSuspend is not supposed to be called here");
                Preconditions.checkArgument(this.debugSet.remove(child), "callback from unknown presenter!");
                AppContext.logger().debug(this,"child onSuspended " + child.getClass().getSimpleName() + " (" + this.debugSet.size() + " remaining)");
            }

            if (--callbackCount == 0) {
                if (debugSet != null) {
                    Preconditions.checkArgument(this.debugSet.isEmpty(), "child onSuspended: zero counter non-empty set, not expected!");
                    AppContext.logger().debug(this,"child onSuspend ready");
                }
                presenterState.onSuspended();
            }
        }
    }
}
