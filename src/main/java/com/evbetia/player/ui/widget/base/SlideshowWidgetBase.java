/*
 * Runs a slideshow region that shows one child widget at a time, taking item models from an
 * IWidgetModelIterator and moving between them through an IPresenterTransition. init must run
 * before start: init picks the mode (clock sync, or skip/resume) and builds the first child, and
 * start creates the background and transition, then schedules the first advance. Each advance is a
 * NextPlayInvoker or PreviousPlayInvoker posted on the presenter view. It goes through
 * assignNextItem and playNextItem to onTransitionEnd, which starts the new child, frees the old
 * one and schedules the next step. currentItem, currentWidget, pendingDestroy, transitionStarted
 * and the pending suspend fields are shared along this path. Master/slave sync and suspension both
 * hook into this cycle.
 */
package com.evbetia.player.ui.widget.base;

import com.evbetia.player.app.RtDebug;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.TouchWidgetModel;
import com.evbetia.player.model.widget.base.IWidgetModelIterator;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.IModelPresenter;
import com.evbetia.player.ui.PlaylistPresenter;
import com.evbetia.player.ui.transition.IPresenterTransition;
import com.evbetia.player.ui.transition.ITransitionDefinition;
import com.evbetia.player.ui.transition.ITransitionEndListener;
import com.evbetia.player.ui.transition.ITransitionMasterSlave;
import com.evbetia.player.ui.transition.ITransitionMasterSlaveSync;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IContainerDebugView;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IRegionView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.widget.IWidget;
import com.evbetia.player.ui.widget.RootWidget;
import com.evbetia.player.ui.widget.TouchWidget;
import com.evbetia.player.ui.widget.VideoWidget;
import com.evbetia.player.util.StringDateUtil;
import com.evbetia.player.util.ntp.ClockTime;

import java.lang.ref.WeakReference;

import org.apache.commons.lang.StringUtils;

/**
 * Subclasses supply the iterator through init and may override skipIncompleteSlides, nextItem,
 * getClockRefTime and getTransitionDefinition to change which items are shown and how.
 */
public abstract class SlideshowWidgetBase<Model extends WidgetModel<Model>> extends WidgetBase<Model>
        implements IScalable, IWidgetContainer, IWidgetChild, ITransitionMasterSlave 
{
    
    /**
     * Its current index is the slideshow position, and scheduleNextItem reads the current item's
     * duration from it.
     */
    protected IWidgetModelIterator itemIterator;
    
    /**
     * A value of 0 turns the limit off; playedCount counts successful item assignments against it.
     */
    int playCountLimit = 0;
    int playedCount = 0;
    
    /**
     * currentItem is set to null on stop, but currentWidget keeps its reference until it is
     * destroyed.
     */
    IWidget<?> currentWidget = null;
    WidgetModel<?> currentItem = null;

    /**
     * A single overlay is created only when some item has touch data; it is refreshed with the
     * current item's touch data after each change.
     */
    TouchWidget touchWidget = null;
    TouchWidgetModel touchItem = null;
    
    /**
     * Created in start only when transitions are enabled; given to the transition and to child
     * region views that have no background of their own, and destroyed in stop.
     */
    Object itemBackground = null;
    IPresenterTransition itemTransition;
    
    boolean transitionsEnabled = true;
    /**
     * True from invoke until onTransitionEnd; prepareTransitionFrom reads it to decide whether it
     * can suspend at once.
     */
    boolean transitionStarted = false;
    
    /**
     * Outgoing widget kept alive until its transition ends or the next destroyWidget call releases
     * it.
     */
    IModelPresenter<?> pendingDestroy;
    
    IWidgetContainer parent;

    /**
     * skippedToItem is the result slot of performSkipIncompleteSlides and is read right after that
     * call.
     */
    boolean isSkipIncompleteSlides = false;
    WidgetModel<?> skippedToItem = null;
    boolean isResumeSlideshow = false;
    /**
     * Built in init, e.g. widget id 42 gives "ss.42.last"; the value is kept in the root model's
     * volatile store.
     */
    String lastWidgetIndexKey; 

    boolean isClockSyncMode = false;
    
    /**
     * Clock-time milliseconds for the current item's window; a syncFinishTime of 0 means no sync
     * target was found.
     */
    long syncStartTime; 
    long syncFinishTime;
    
    /**
     * Recorded by prepareTransitionFrom and cleared once the listener has been called.
     */
    ITransitionable.OnSuspendListener pendingSuspendedListener;
    TransitionType pendingTransitionType;
    
    /**
     * elapsedRealtime deadline checked by NextPlayInvoker; -1 is the initial unpaused value.
     */
    long pausedUntil = -1;
    
    /**
     * Both invokers hold only a weak reference, so posted callbacks do not keep the widget
     * reachable; the same instances are reused so removeCallbacks can cancel them.
     */
    private Runnable nextPlayInvoker = new NextPlayInvoker(this);
    private Runnable previousPlayInvoker = new PreviousPlayInvoker(this);
    
    /**
     * Last scale from the root, applied again to each newly created child in createCurrentWidget.
     */
    float rootScaleX = 1;
    float rootScaleY = 1;
    
    /**
     * Default setup: resume allowed, no play-count limit.
     */
    protected void init(IWidgetModelIterator slideshowIterator) {
        init(slideshowIterator, true, 0);
    }
    
    protected void init(IWidgetModelIterator slideshowIterator, boolean resume, int playCountLimit) {
        // The key depends on the model's widget id, so the model must already be set when init
        // runs.
        lastWidgetIndexKey = "ss." + ((WidgetModel<?>) getModel()).getWidgetId() + ".last";
        this.itemIterator = slideshowIterator;
        this.playCountLimit = playCountLimit;
        
        this.transitionsEnabled = appContext.getSharedStore().isSlideshowTransitionEnabled();
        
        // initTouch walks the iterator and then resets it, so it has to come before the resume
        // seek below, or the seek would be lost.
        initTouch();
        
        final SharedStore sharedStore = appContext.getSharedStore();
        if (!sharedStore.isClockSyncMode()) {
            isClockSyncMode = false;            
            // The base hook returns true, so outside clock sync mode skipping is on unless a
            // subclass overrides it.
            isSkipIncompleteSlides = sharedStore.isSkipIncompleteSlides() || skipIncompleteSlides();
            // A positive play-count limit turns resume on even when the store setting is off.
            isResumeSlideshow = resume && (sharedStore.isResumeSlideshow() || playCountLimit > 0) ;
            
            if (isResumeSlideshow) {
                final IPropertyStore volatileStore = getRoot().getModel().getVolatileStore();
                // Index 0 is both the default and the first slot, so only a stored index above 0
                // seeks; e.g. a stored 3 seeks to 3, and the assignNextItem call below then calls
                // next() from there.
                int lastWidgetIndex = volatileStore.getInt(lastWidgetIndexKey, 0);
                if (lastWidgetIndex > 0) {
                    itemIterator.seekToIndex(lastWidgetIndex);
                }
            }
        }
        else {
            // In clock sync mode the position comes from seekToSync in assignNextItem, so skipping
            // and resuming are turned off.
            isClockSyncMode = true;
            isSkipIncompleteSlides = false;
            isResumeSlideshow = false;
        }
        
        // If no item can be assigned, currentWidget stays null and start falls back to a 3 s
        // retry; a successful assignment here already counts as one play.
        if (assignNextItem()) {
            createCurrentWidget(currentItem);
        }
    }
    
    /**
     * Calls next() at least once and stops at the first item with touch data or at the last item,
     * then rewinds the iterator. The touch model is bound to this slideshow's model and is created
     * with whatever parent is set at this time.
     */
    void initTouch() {
        boolean anyWidgetHasTouch = false;
        do {
            final WidgetModel<?> model = itemIterator.next();
            if (model != null) {
                if (model.touch != null) {
                    anyWidgetHasTouch = true;
                    break;
                }
            }
        } while (!itemIterator.isLastItem());
        
        itemIterator.resetIndex();
        
        if (anyWidgetHasTouch) {
            touchItem = new TouchWidgetModel(null, (WidgetModel<?>) getModel(), null);
            touchWidget = (TouchWidget) ContainerWidget.createdWidget(getPresenterView(), parent, touchItem, true);
        }
    }

    /**
     * Passes the current item's touch data, which may be null, and the current widget into the
     * shared touch model.
     */
    void updateTouch() {
        if (touchItem != null) {
            touchItem.updateTouchData(currentItem.touch, currentWidget);
        }
    }

    
    /**
     * Only debug views keep layout statistics; they are reset before each new child is added.
     */
    private void resetLayoutStat() {
        if (getPresenterView() instanceof IContainerDebugView) {
            ((IContainerDebugView) getPresenterView()).resetLayoutStat();
        }
    }

    /**
     * Clipping keeps children, including those moving during a transition, drawn inside the
     * slideshow's bounds.
     */
    @Override
    protected IContainerView createPresenterView(IView contextView) {
        setClipChildren(true);
        return super.createPresenterView(contextView);
    }

    /**
     * Does nothing while already started. The background and transition must exist before
     * super.start, because starting the child and scheduling use them.
     */
    @Override
    public void start() {
        if (!isStarted()) {
            WidgetModel<?> model = (WidgetModel<?>) getModel();
            
            if (transitionsEnabled) {
                itemBackground = Platform.UI.createSlideshowItemBackground(getView(), 
                        model.left, model.top, model.width, model.height, model.getBackgroundFill(),
                        getRoot().getView(), rootScaleX, rootScaleY);
            }
            else {
                itemBackground = null;
            }
            
            // A transition is always created; with effects off it still runs through invoke, so
            // onTransitionEnd still drives the schedule.
            itemTransition = Platform.UI.createPresenterTransition();
            itemTransition.setBackground(itemBackground);
            itemTransition.setEffectsEnabled(transitionsEnabled);            

            super.start();
            
            if (currentWidget != null) {
                currentWidget.start();
                updateTouch();
                // Subtracts nothing for a transition, though scheduleNextItem still takes off its
                // fixed 50 ms.
                scheduleNextItem(0);
            }
            else {
                if (isLogDebug()) {
                    logDebug("playNextItem: no next item to play");
                }
                scheduleNextItemIn(3000);
            }
        }
    }

    /**
     * Posted invokers are cancelled first so none fires after stop. Both widgets are destroyed
     * even when the slideshow was not started, and destroyWidget also releases any pending
     * outgoing widget.
     */
    @Override
    public void stop() {
        if (isStarted()) {
            clearSchedule();
            itemTransition.reset();
            itemTransition = null;
            currentItem = null;
            Platform.UI.destroyBackground(itemBackground);
            itemBackground = null;
            super.stop();
        }
        
        destroyWidget(currentWidget); 
        destroyWidget(touchWidget);
    }

    /**
     * currentItem is set even when no view exists. The item is forced to the slideshow's size, and
     * the child is created with this slideshow as its parent.
     */
    private void createCurrentWidget(WidgetModel<?> nextItem) {
        currentItem = nextItem;
        if (currentItem != null && getPresenterView() != null) { 
            resetLayoutStat();
            
            currentItem.width = ((WidgetModel<?>) getModel()).width;
            currentItem.height = ((WidgetModel<?>) getModel()).height;
            
            currentWidget = ContainerWidget.createdWidget(getPresenterView(), this, currentItem, false);
            
            if (isClockSyncMode && currentWidget instanceof VideoWidget) {
                // In clock sync mode a video child is told to start at the item's sync start plus
                // the configured video delay.
                currentWidget.setStartTargetTime(syncStartTime + appContext.getSharedStore().getClockVideoDelay());
            }
            

            IView widgetView = currentWidget.getView();
            if (widgetView instanceof IRegionView) {
                IRegionView regionView = (IRegionView) widgetView;
                // The shared background only fills in for region views that have none.
                if (itemBackground != null && regionView.getBackground() == null) {
                    regionView.setBackground(itemBackground);
                }
            }
            
            widgetView.setDimensions(((WidgetModel<?>) getModel()).width, ((WidgetModel<?>) getModel()).height);
            
            getPresenterView().addView(currentWidget.getView());
            
            // Applies the stored root scale to the new child and the touch overlay.
            updateScale(rootScaleX, rootScaleY);
        }
        else {
            if (getPresenterView() != null) {
                if (isLogTrace()) {
                    logTrace("playNextItem: no next item to play");
                }
            }
            else {
                logError("createCurrentWidget: no presenter was found");
            }
        }
    }

    /**
     * Needs a presenter view whenever widget is non-null. Layout is suspended while the view is
     * hidden, stopped and destroyed, and the finally block turns it back on even if stop or
     * destroy throws. Every call also releases pendingDestroy, unless it is the same widget, and
     * clears it, even when widget is null.
     */
    protected void destroyWidget(IModelPresenter<?> widget) {
        if (widget != null) {
            IContainerView presenterView = getPresenterView();
            presenterView.suspendLayout(true);
            try {
                if (isLogTrace()) {
                    logTrace("destroying widget " + widget);
                }
                final IView widgetView = widget.getView();
                if (widgetView != null) {
                    widgetView.setVisible(false);
                    widgetView.setAlpha(0.0f);
                }
                widget.stop();
                widget.destroy();
            }
            finally {
                presenterView.suspendLayout(false);
            }
        }
        if (pendingDestroy != null && widget != pendingDestroy) {
            destroyWidget(pendingDestroy);
        }
        pendingDestroy = null;
    }
    
    /**
     * The invokers are fixed instances, so this cancels any post still waiting.
     */
    private void clearSchedule() {
        getPresenterView().removeCallbacks(nextPlayInvoker);
        getPresenterView().removeCallbacks(previousPlayInvoker);
    }
    
    /**
     * Clearing first means at most one advance is ever pending. A delay of 0 runs the invoker at
     * once instead of posting it. Slaves never schedule themselves; they advance only through
     * startTransition.
     */
    protected void scheduleNextItemIn(long delayMs) {
        clearSchedule();
        if (isStarted() && !presenterState.isSuspended() && !isSlave()) {
            if (delayMs != 0) {
                getPresenterView().postDelayed(nextPlayInvoker, delayMs);
            }
            else {
                nextPlayInvoker.run();
            }
        } 
    }    

    /**
     * Lets the root drive slave slideshows before this one moves.
     */
    public void fireMasterSync(boolean backward) {
        if (getRoot() != null) {
            getRoot().onMasterSync(this, backward);
        }
    }
    
    /**
     * E.g. pause(5000) at 100000 gives 105000; an invoker firing at 103000 reschedules itself 1000
     * ms later until the deadline has passed.
     */
    public void pause(long pauseDuration) {
        pausedUntil = Platform.INSTANCE.elapsedRealtime() + pauseDuration;
    }

    /**
     * Normal mode takes the item duration, raises it to at least 3000, then subtracts the
     * transition time plus 50. E.g. 10000 with an 800 ms transition gives 9150, and 2000 becomes
     * 3000 then 2150. Clock sync mode uses the time left until syncFinishTime with no 3 s floor.
     * Every result is raised to at least 1000, e.g. 400 ms left becomes 1000.
     */
    protected void scheduleNextItem(long subtractDuration) {
        long duration; 
        if (currentItem != null) {
            if (isClockSyncMode && syncFinishTime > 0) {
                duration = syncFinishTime - appContext.getClockTime();
            }
            else {
                duration = itemIterator.currentDuration();
                if (duration < 3000) {
                    logWarning("duration '" + duration  + "' is less than 3s, setting to 3s");
                    duration = 3000;
                }
                duration -= subtractDuration + 50;
            }
        }
        else {
            duration = 3000;
        }
        if (duration < 1000) {
            logWarning("actual duration '" + duration + "' is less than 1s, setting to 1s, slideshow item " + itemIterator.getCurrentIndex());
            duration = 1000;
        }
        scheduleNextItemIn(duration);        
    }    
    
    /**
     * Combined by OR with the shared setting in init, so returning false leaves the choice to the
     * store alone.
     */
    protected boolean skipIncompleteSlides() {
        return true;
    }
    
    protected long getClockRefTime() {
        return appContext.getSharedStore().getClockRefTime();
    }

    /**
     * Moves the iterator in the requested direction and returns the item it lands on.
     */
    protected WidgetModel<?> nextItem(boolean backward) {
        return (backward) ? itemIterator.previous() : itemIterator.next();
    }

    protected final boolean assignNextItem() {
        return assignNextItem(false);
    }
    
    /**
     * Returns true only when currentItem has been replaced by a different item that should now be
     * shown.
     */
    protected boolean assignNextItem(boolean backward) {
        // No items yet: init has not been given an iterator (e.g. the feed failed to load).
        if (itemIterator == null) {
            return false;
        }
        if (isClockSyncMode) {
            // A null result means no sync slot, which is stored as 0.
            final Long syncFinish = itemIterator.seekToSync(getClockRefTime(), appContext.getClockTime(), RtDebug.isActive(this));
            syncFinishTime = (syncFinish != null) ? syncFinish.longValue() : 0;
        }        
        
        // Index before moving; the skip loop stops when it comes back to it, and the play-limit
        // branch rewinds to it.
        int curIndex = itemIterator.getCurrentIndex();
        
        // Kept so the play-limit branch can put back the item still on screen.
        final WidgetModel<?> shownItem = currentItem;
        WidgetModel<?> nextItem = nextItem(backward);
        
        if (isClockSyncMode) {
            if (syncFinishTime != 0) {
                // E.g. finish 60000 and duration 10000 give a start of 50000.
                syncStartTime = syncFinishTime - itemIterator.currentDuration();
                
                if (RtDebug.isActive(this)) {
                    RtDebug.setAction(this, "assign next item" + 
                                " dur=" + itemIterator.currentDuration() + 
                                " idx=" + itemIterator.getCurrentIndex() + 
                                "  syncStartTime=" + StringDateUtil.formatTime(syncStartTime) 
                                                    + " (N" + ClockTime.formatLogTime(syncStartTime) + ")" +
                                "  syncFinishTime=" + StringDateUtil.formatTime(syncFinishTime)
                                                    + " (N" + ClockTime.formatLogTime(syncFinishTime) + ")");
                }
            }
            else {
                logWarning("no sync finish time, empty list?");
            }
        }
        
        // Getting the same object back, e.g. next() on a one-item list, means no new child is
        // built.
        if (nextItem == currentItem || nextItem == null) {
            return false;
        }
        
        if (isSkipIncompleteSlides) {
            // Fails when no loaded item was found or the search came back to the item already
            // shown.
            if (!performSkipIncompleteSlides(nextItem, curIndex) || skippedToItem == currentItem) {
                return false;
            }
            nextItem = skippedToItem;
        }        
        
        currentItem = nextItem;
        
        if (isResumeSlideshow) {
            // Stores the index of the item actually landed on, after any skipping.
            getRoot().getModel().getVolatileStore().putInt(lastWidgetIndexKey, itemIterator.getCurrentIndex());
        } 
        
        // Applies only when a limit is set, this slideshow sits inside a parent presenter, and
        // clock sync is off.
        if (playCountLimit > 0 
                && playedCount >= playCountLimit 
                && getRoot().getParentPresenter() != null 
                && !isClockSyncMode)
        {
            // in that case we periodically switch to the next slide 
            // after the number of plays are over the limit, instead of
            // showing the next widget in slideshow
            
            final PlaylistPresenter playlist = getRoot().getParentPresenter().getPlaylistPresenter();
            // Only switches while the playlist is still showing this slide's parent presenter;
            // otherwise the slideshow advances as usual.
            if (playlist.getCurrentItemPresenter() == getRoot().getParentPresenter()) {
                // this slide is still the one being played
                getRoot().getParentPresenter().getPlaylistPresenter().switchToNextSlide();
                // The rewind puts the iterator back on the shown item, which stays current, so the
                // item just fetched comes up after it; its stored index starts a resumed slide.
                itemIterator.seekToIndex(curIndex);
                currentItem = shownItem;
                playedCount = 0;
                return false;
            }
        }
        
        // Checked before this increment, so with a limit of 3, init makes 1 and two advances make
        // 3; the fourth call then switches slides and resets the count.
        playedCount++;
        
        return true;
    }

    // moves forward past items that are not completely loaded, giving up after one full cycle
    private boolean performSkipIncompleteSlides(WidgetModel<?> nextItem, int curIndex) {
        if (!nextItem.isCompletelyLoaded()) {
            boolean zeroCrossed = false;
            do {
                if (nextItem.isCompletelyLoaded() || !itemIterator.hasNext()) {
                    break;
                }
                
                nextItem = itemIterator.next();
                if (nextItem.isCompletelyLoaded()) {
                    break;
                }
                
                if (itemIterator.getCurrentIndex() == 0) {
                    if (zeroCrossed) {
                        break;
                    }
                    else {
                        zeroCrossed = true;
                    }
                }
            } while (itemIterator.getCurrentIndex() != curIndex);
        }
        
        skippedToItem = nextItem;
        return nextItem.isCompletelyLoaded();
    }

    /**
     * Stores the scale for later children and forwards it to the current child and the overlay.
     */
    @Override
    public void updateScale(float rootScaleX, float rootScaleY) {
        this.rootScaleX = rootScaleX;
        this.rootScaleY = rootScaleY;
        if (currentWidget instanceof IScalable) {
            ((IScalable) currentWidget).updateScale(rootScaleX, rootScaleY);
        }
        if (touchWidget != null) {
            touchWidget.updateScale(rootScaleX, rootScaleY);
        }
    }
    
    public final void playNextItem(){
        playNextItem(false);
    }

    /**
     * Does nothing unless started, with a view and not suspended. The new child is created hidden
     * (alpha 0) and is not started here; the transition reveals it, and onTransitionEnd starts it.
     */
    public void playNextItem(boolean backward) {
        if (!isStarted() || getPresenterView() == null || presenterState.isSuspended()) {
            if (isLogTrace()) {
                logTrace("playNextItem: slideshow is not running, skip");
            }
            return;
        }
        
        final boolean isLogDebug = isLogDebug();

        if (!assignNextItem(backward)) {
            if (isLogDebug) {
                logDebug("playNextItem: no next item to assign");
            }
            // With no new item, the external sync is still told this slideshow is ready, then it
            // retries in 500 ms.
            if (itemTransition.getExternalSync() != null && StringUtils.isNotBlank(getModelId())) {
                itemTransition.getExternalSync().onTransitionReady(getModelId());
            }
            scheduleNextItemIn(500);
        }
        else{
            
            if (isLogDebug()) {
                logDebug("playNextItem: creating next presenter");
            }
            
            final IWidget<?> oldWidget = currentWidget;
            createCurrentWidget(currentItem);
            
            currentWidget.getView().setAlpha(0.0f);
            
            if (isLogDebug()) {
                logDebug("playNextItem: starting transition");
            }
            
            // Releases an older outgoing widget left by a previous transition, so at most one is
            // held at a time.
            if (pendingDestroy != null && pendingDestroy != oldWidget) {
                destroyWidget(pendingDestroy);
            }
            pendingDestroy = oldWidget;
            
            transitionStarted = true;
            
            if (RtDebug.isActive(this)) {
                RtDebug.setAction(this, "invoking transition");
            }
            itemTransition.invoke(getPresenterView(), 
                    transitionEndListener,
                    getTransitionDefinition(itemTransition, oldWidget, currentWidget),
                    oldWidget, 
                    currentWidget);
        }
    }

    /**
     * 800 ms default definition, whatever the pair of widgets.
     */
    protected ITransitionDefinition getTransitionDefinition(IPresenterTransition itemTransition, IWidget<?> from, IWidget<?> to) {
        return itemTransition.createDefaultDefinition(800);
    }

    /**
     * If a suspend arrived during the transition, it suspends now and leaves the old widget in
     * pendingDestroy for a later destroyWidget. Otherwise it destroys the old widget, starts the
     * new one if the transition did not, and subtracts the transition time when scheduling.
     */
    protected void onTransitionEnd(IModelPresenter<?> fromPresenter, IModelPresenter<?> toPresenter,
            long transitionDuration, boolean toWasStarted) {
        transitionStarted = false;
        
        if (pendingSuspendedListener == null) {
            if (fromPresenter != null) {
                if (isLogTrace()) {
                    logTrace("onAnimationEnd - hide old view");
                }
                destroyWidget(fromPresenter);
            }
            if (isStarted()) {
                if (isLogDebug()) {
                    logDebug("onAnimationEnd - starting next presenter");
                }
                if (!toWasStarted) {
                    toPresenter.start();
                }
                scheduleNextItem(transitionDuration);
            }
            else {
                logError("onTransitionEnd: slideshow is not started!");
            }
        }
        else {
            logTrace("onTransitionEnd: slideshow is suspending");
            suspend();
        }
        updateTouch();
    }

    /**
     * Forwards to the overridable method so subclasses can change what happens after a transition.
     */
    protected ITransitionEndListener transitionEndListener = new ITransitionEndListener() {
        @Override
        public void onTransitionEnd(IModelPresenter<?> from, IModelPresenter<?> to,
                long transitionDuration, boolean toWasStarted) {
            SlideshowWidgetBase.this.onTransitionEnd(from, to, transitionDuration, toWasStarted);
        }
    };
    
    /**
     * A null parent gives a null root, which callers such as fireMasterSync check.
     */
    @Override
    public RootWidget getRoot() {
        return parent != null ? parent.getRoot() : null;
    }

    /**
     * The current child and the overlay are parented to this slideshow, not to the given
     * container.
     */
    @Override
    public void setParent(IWidgetContainer parent) {
        this.parent = parent;
        if (currentWidget instanceof IWidgetChild) {
            ((IWidgetChild) currentWidget).setParent(this);
        }
        if (touchWidget != null) {
            touchWidget.setParent(this);
        }
    }
    
    /**
     * Always asks the child for a COVER transition, whatever type was requested, and reports this
     * slideshow as prepared.
     */
    @Override
    public void prepareTransitionTo(final ITransitionable.OnPrepareListener preparedListener, TransitionType transitionType,
            TransitionConf transitionConf) {
        if (currentWidget != null) {
            currentWidget.prepareTransitionTo(new ITransitionable.OnPrepareListener() {
                @Override
                public void onPrepared(ITransitionable presenter) {
                    preparedListener.onPrepared(SlideshowWidgetBase.this);
                }
            }, TransitionType.COVER, transitionConf);
        }
        else {
            super.prepareTransitionTo(preparedListener, transitionType, transitionConf);
        }
    }
    
    /**
     * Marking the state suspended makes playNextItem and scheduleNextItemIn stop, so an invoker
     * already posted returns early. While a transition runs, suspending waits for onTransitionEnd.
     */
    @Override
    public void prepareTransitionFrom(final ITransitionable.OnSuspendListener suspendedListener,
            TransitionType transitionType) {
        pendingSuspendedListener = suspendedListener;
        pendingTransitionType = transitionType;
        presenterState.setSuspended(true);
        if (!transitionStarted) {
            suspend();
        }
    }

    /**
     * Needs pendingSuspendedListener to be set; both paths report this slideshow and then clear
     * the pending fields.
     */
    private void suspend() {
        if (currentWidget != null) {
            currentWidget.prepareTransitionFrom(new ITransitionable.OnSuspendListener() {
                @Override
                public void onSuspended(ITransitionable presenter) {
                    pendingSuspendedListener.onSuspended(SlideshowWidgetBase.this);
                    SlideshowWidgetBase.this.pendingSuspendedListener = null;
                    SlideshowWidgetBase.this.pendingTransitionType = null;
                }
            }, pendingTransitionType);
        }
        else {
            pendingSuspendedListener.onSuspended(SlideshowWidgetBase.this);
            SlideshowWidgetBase.this.pendingSuspendedListener = null;
            SlideshowWidgetBase.this.pendingTransitionType = null;
        }
    }
    
    
    /**
     * The before-transition hooks and the can-transit checks pass to the current child; with no
     * child, any transition is allowed.
     */
    @Override
    public void beforeTransitionTo(TransitionType transitionType) {
        if (currentWidget != null) {
            currentWidget.beforeTransitionTo(transitionType);
        }
    }
    
    @Override
    public void beforeTransitionFrom(TransitionType transitionType) {
        if (currentWidget != null) {
            currentWidget.beforeTransitionFrom(transitionType);
        }
    }
    
    @Override
    public boolean canTransitTo(TransitionType transitionType) {
        return (currentWidget != null) ? currentWidget.canTransitTo(transitionType) : true;
    }
    
    @Override
    public boolean canTransitFrom(TransitionType transitionType) {
        return (currentWidget != null) ? currentWidget.canTransitFrom(transitionType) : true;
    }
    
    @Override
    public String getMasterId() {
        return ((WidgetModel<?>) getModel()).getMasterId();
    }
    
    @Override
    public String getModelId() {
        return ((WidgetModel<?>) getModel()).getModelId();
    }
    
    /**
     * A non-blank master id makes this slideshow a slave.
     */
    @Override
    public boolean isSlave() {
        return StringUtils.isNotBlank(getMasterId());
    }
    
    /**
     * Registers as a slave only when the parent is the root itself.
     */
    @Override
    public void update(ModelUpdateInfo<? extends Model> updateInfo) {
        super.update(updateInfo);
        if (parent instanceof RootWidget) {
            if (StringUtils.isNotBlank(getMasterId())) {
                ((RootWidget) parent).registerAsSlave(this);
            }
        }
    }
    
    @Override
    public void onExternalReady() {
        itemTransition.onExternalReady();
    }
    
    /**
     * The sync is stored on the transition under this model id. Only slaves advance here, by
     * running an invoker directly, so a forward step still honours pause.
     */
    @Override
    public void startTransition(ITransitionMasterSlaveSync sync, boolean backward) {
        itemTransition.setExternalSync(sync, getModelId());
        if (isSlave()) { 
            if (backward) {
                previousPlayInvoker.run();
            }
            else {
                nextPlayInvoker.run();
            }
        }
    }

    @Override
    public IPresenterTransition getTransition() {
        return itemTransition;
    }

    public WidgetModel<?> getCurrentItem() {
        return currentItem;
    }
    
    public IWidget<?> getCurrentWidget() {
        return currentWidget;
    }
    
    /**
     * Unlike the forward invoker, it does not check pausedUntil.
     */
    private static class PreviousPlayInvoker implements Runnable {
        WeakReference<SlideshowWidgetBase<?>> widgetRef;

        public PreviousPlayInvoker(SlideshowWidgetBase<?> widget) {
            widgetRef = new WeakReference<SlideshowWidgetBase<?>>(widget);
        }

        @Override
        public void run() {
            final SlideshowWidgetBase<?> widget = widgetRef.get();
            if (widget != null) {
                widget.fireMasterSync(true);
                widget.playNextItem(true);
            }
        }
    }

    /**
     * While paused it checks again every second; otherwise it notifies the root and then advances.
     */
    private static class NextPlayInvoker implements Runnable {
        WeakReference<SlideshowWidgetBase<?>> widgetRef;

        public NextPlayInvoker(SlideshowWidgetBase<?> widget) {
            widgetRef = new WeakReference<SlideshowWidgetBase<?>>(widget);
        }

        @Override
        public void run() {
            final SlideshowWidgetBase<?> widget = widgetRef.get();
            if (widget != null) {
                final long currentTime = Platform.INSTANCE.elapsedRealtime();
                if (currentTime < widget.pausedUntil) {
                    widget.scheduleNextItemIn(1000);
                }
                else {
                    widget.fireMasterSync(false);
                    widget.playNextItem();
                }
            }
        }
    }
    
}
