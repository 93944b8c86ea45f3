/*
 * Switches a container view from one model presenter to another with alpha animations, then
 * reports the end to a listener. invoke resets any earlier run and stores the container, listener,
 * definition and both presenters. It then asks the outgoing presenter to suspend and the incoming
 * one to prepare; their answers arrive through onSuspended and onPrepared and are moved onto the
 * UI thread. When both sides are ready, and when onExternalReady has also been called if an
 * external sync was set, runActualTransitions picks a path. It can animate out and in, fade the
 * old view over the already started new one, fade a background cover in and out while swapping, or
 * swap at once. The paths finish by calling onTransitionEnd, and a shared AnimationFinishHandler
 * counts animation ends.
 */
package com.evbetia.player.platform.impl.ui;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.evbetia.player.app.RtDebug;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.platform.PlatformImpl;
import com.evbetia.player.platform.impl.ui.bridge.ContainerViewBridge;
import com.evbetia.player.platform.impl.ui.view.video.VideoTransitionMode;
import com.evbetia.player.ui.IModelPresenter;
import com.evbetia.player.ui.transition.IPresenterTransition;
import com.evbetia.player.ui.transition.ITransitionDefinition;
import com.evbetia.player.ui.transition.ITransitionEndListener;
import com.evbetia.player.ui.transition.ITransitionMasterSlaveSync;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IView;

/**
 * One instance drives one transition at a time; its fields are overwritten by each invoke, and
 * reset() clears what a run left behind.
 */
public class PresenterTransition extends Loggable implements ITransitionable.OnPrepareListener,
  ITransitionable.OnSuspendListener, IPresenterTransition {
    @Override
    public ITransitionDefinition createDefaultDefinition() {
        return createDefaultDefinition(TransitionConf.DEFAULT);
    }

    @Override
    public ITransitionDefinition createDefaultDefinition(long duration) {
        // Copies the default configuration and changes only its duration.
        return createDefaultDefinition(TransitionConf.DEFAULT.from().setDuration(duration).build());
    }

    @Override
    public ITransitionDefinition createDefaultDefinition(TransitionConf conf) {
        // A null configuration behaves like TransitionConf.DEFAULT.
        if (conf == null)
            conf = TransitionConf.DEFAULT;

        // A non-positive duration falls back to the 1000 ms default, so a duration of 0 gives a
        // 1000 ms fade-in and 300 gives a 300 ms one. Only the fade-in is built here and
        // animationOut stays null, so on the plain path only the incoming view animates and one
        // finished animation ends the transition.
        if (conf.duration <= 0) {
            TransitionDefinition def = new TransitionDefinition(TransitionType.COVER, conf);
            def.createDefaultInAnimation();
            return def;
        }
        TransitionDefinition def = new TransitionDefinition(TransitionType.COVER, conf);
        def.createDefaultInAnimation(conf.duration);
        return def;
    }

    /**
     * Holds the transition type, the configuration and the two animations. The private constructor
     * leaves createDefaultDefinition as the only source of instances. runActualTransitions
     * rewrites both animation fields, so a definition keeps the changes made by the run that used
     * it.
     */
    public static class TransitionDefinition implements ITransitionDefinition {
        private TransitionDefinition(TransitionType type, TransitionConf conf){
            transitionType = type;
            transitionConf = conf;
        }

        @Override
        public void createDefaultInAnimation() {
            createDefaultInAnimation(1000);
        }

        @Override
        public void createDefaultInAnimation(long durationMs) {
            animationIn = createDefaultAnimation_In(durationMs);
        }

        @Override
        public void createDefaultOutAnimation() {
            createDefaultOutAnimation(1000);
        }

        @Override
        public void createDefaultOutAnimation(long durationMs) {
            animationOut = createDefaultAnimation_Out(durationMs);
        }

        @Override
        public TransitionType getTransitionType() {
            return transitionType;
        }

        @Override
        public TransitionConf getTransitionConf() {
            return transitionConf;
        }

        /**
         * Compared by identity in AnimationFinishHandler to tell this run's animations from stray
         * ones.
         */
        public Animation animationIn;
        public Animation animationOut;
        public TransitionType transitionType;
        public TransitionConf transitionConf;

        protected static Animation createDefaultAnimation_Out() {
            return createDefaultAnimation_Out(1000);
        }

        protected static Animation createDefaultAnimation_In() {
            return createDefaultAnimation_In(1000);
        }

        /**
         * Fades from opaque to transparent. setFillAfter keeps the view at the final alpha after
         * the animation instead of snapping back, and the 1.5 accelerate factor starts slowly and
         * speeds up.
         */
        protected static Animation createDefaultAnimation_Out(long durationMs) {
            AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(durationMs);
            anim.setFillAfter(true);
            anim.setInterpolator(new AccelerateInterpolator(1.5f));
            return anim;
        }

        /**
         * Mirror of the fade-out: from transparent to opaque, with the same fill and
         * interpolation.
         */
        protected static Animation createDefaultAnimation_In(long durationMs) {
            AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(durationMs);
            anim.setFillAfter(true);
            anim.setInterpolator(new AccelerateInterpolator(1.5f));
            return anim;
        }
    }

    /**
     * Null outside a running transition; runAction and runActualTransitions do nothing while it is
     * null.
     */
    ViewGroup parentView;
    ITransitionEndListener transitionEndListener;
    TransitionDefinition transitionDef;
    IModelPresenter<?> fromPresenter;
    IModelPresenter<?> toPresenter;
    /**
     * Set when the animations start; each end report passes the time elapsed since then.
     */
    long animationStart;
    /**
     * Set only by setExternalSync. Together with the two flags below it makes a run wait until
     * both this transition and the external side are ready.
     */
    boolean waitForExternalReady = false;
    boolean internalTransitionReady = false;
    boolean externalTransitionReady = false;
    ITransitionMasterSlaveSync externalSync = null;
    /**
     * Passed back to the external sync when this side becomes ready.
     */
    String slaveModelId;

    /**
     * Drawn by the cover view on the background path; null turns that path off.
     */
    Drawable transitionBackground;
    View backgroundView;

    public PresenterTransition(){ }

    /**
     * Builds a solid rectangle filled with the given color to use as the cover.
     */
    public PresenterTransition(int colorBackground) {
        ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
        shapeDrawable.getPaint().setStyle(Paint.Style.FILL);
        shapeDrawable.getPaint().setColor(colorBackground);
        transitionBackground = shapeDrawable;
    }

    @Override
    public void setBackground(Object background) {
        // Accepts a Drawable or null; any other object is logged and the current background is
        // kept.
        if (background instanceof Drawable || background == null)
            transitionBackground = (Drawable) background;
        else
            logError("can't set bacgkround " + background);
    }

    @Override
    public Object getBackground() {
        return transitionBackground;
    }

    @Override
    public void setEffectsEnabled(boolean effectsEnabled) {
        this.effectsEnabled = effectsEnabled;
    }

    @Override
    public boolean getEffectsEnabled() {
        return effectsEnabled;
    }

    /**
     * Set by the ready runnables, or directly by invoke when a side has no presenter; a run starts
     * when both are true.
     */
    boolean fromReady = false;
    boolean toReady = false;
    /**
     * When false, runActualTransitions skips every animation and swaps the views at once.
     */
    boolean effectsEnabled = true;

    @Override
    public void reset() {
        // a cancelled animation reports its end at once; dropping the listener first keeps that
        // end from finishing the transition being reset
        transitionEndListener = null;
        if (transitionDef != null) {
            if (transitionDef.animationIn != null) {
                transitionDef.animationIn.cancel();
            }
            if (transitionDef.animationOut != null) {
                transitionDef.animationOut.cancel();
            }
        }
        // The cover's listener is removed before cancelling so that the cancellation's end event
        // does not go on to transitFromBackground or report an end.
        if (backgroundView != null) {
            Animation bgAnimation = backgroundView.getAnimation();
            if (bgAnimation != null) {
                bgAnimation.setAnimationListener(null);
                bgAnimation.cancel();
            }
            backgroundView.clearAnimation();
            if (parentView != null)
                parentView.removeView(backgroundView);
            backgroundView = null;
        }
        // Drops an offTransitionInvoker that an earlier run posted but that has not run yet.
        if (parentView != null)
            parentView.removeCallbacks(offTransitionInvoker);

        clean();
    }

    /**
     * Resets the finish counter and drops every reference to the run. It leaves backgroundView,
     * the external-sync flags and transitionBackground as they are.
     */
    private void clean() {
        animationListener.clear();

        if (transitionDef != null) {
            if (transitionDef.animationIn != null) {
            }

            if (transitionDef.animationOut != null) {
            }
        }

        transitionEndListener = null;

        parentView = null;
        transitionDef = null;
        fromPresenter = null;
        toPresenter = null;
        fromReady = false;
        toReady = false;
    }

    @Override
    public void invoke(IContainerView parentView, ITransitionEndListener listener, ITransitionDefinition transitionDef, IModelPresenter<?> from, IModelPresenter<?> to) {
        if (isLogTrace()) logTrace("invoke - suspending old and preparing new view");

        // Cancels what an earlier run left before its fields are replaced below.
        reset();

        // The container must be a ContainerViewBridge and the definition a TransitionDefinition;
        // anything else fails these casts with a ClassCastException.
        ContainerViewBridge vb = (ContainerViewBridge) parentView;

        this.parentView = vb.getViewGroup();
        this.transitionEndListener = listener;
        this.transitionDef = (TransitionDefinition)transitionDef;
        this.fromPresenter = from;
        this.toPresenter = to;


        // A missing side counts as ready at once. The run itself starts only from the ready
        // runnables, not from invoke.
        if (from != null) {
            from.prepareTransitionFrom(this, transitionDef.getTransitionType());
        } else {
            fromReady = true;
        }

        if (to != null) {
            to.prepareTransitionTo(this, transitionDef.getTransitionType(), transitionDef.getTransitionConf());
        } else {
            toReady = true;
        }

    }

    @Override
    public void onSuspended(ITransitionable transition) {
        // Callbacks from any presenter other than the current one are ignored.
        if (transition == fromPresenter) {
            runAction(fromPresenter, transition, onSuspendReady);
        }
    }

    @Override
    public void onPrepared(ITransitionable transition) {
        if (transition == toPresenter) {
            runAction(toPresenter, transition, onPrepareReady);
        }
    }

    /**
     * Calls that arrive after reset() or clean() have nulled parentView are dropped. On the UI
     * thread the action runs inline; from any other thread it is posted to the container, so the
     * ready flags and the view work stay on the UI thread.
     */
    protected void runAction(ITransitionable refParam, ITransitionable targetTransition, Runnable action) {
        if (targetTransition != refParam)
            return;

        if (parentView != null) {
            // run on the UI thread
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                action.run();
            } else {
                parentView.post(action);
            }
        }
    }

    Runnable onSuspendReady = new Runnable() {
        @Override
        public void run() {
            if (PresenterTransition.this.isLogTrace())
                PresenterTransition.this.logTrace("onSuspendReady");

            // A repeated suspend callback is logged.
            if (PresenterTransition.this.fromReady)
                PresenterTransition.this.logError("onSuspendReady called twice");

            PresenterTransition.this.fromReady = true;

            // Whichever callback comes second starts the run. If the incoming side prepares first,
            // only toReady is set; the later suspend sets fromReady and calls runTransitions.
            if (PresenterTransition.this.fromReady && PresenterTransition.this.toReady) {
                PresenterTransition.this.runTransitions();
            }
        }
    };

    Runnable onPrepareReady = new Runnable() {
        @Override
        public void run() {
            if (PresenterTransition.this.isLogTrace())
                PresenterTransition.this.logTrace("onPrepareReady");

            if (PresenterTransition.this.toReady)
                PresenterTransition.this.logError("onPrepareReady called twice");

            PresenterTransition.this.toReady = true;
            if (PresenterTransition.this.fromReady && PresenterTransition.this.toReady) {
                PresenterTransition.this.runTransitions();
            }
        }
    };

    /**
     * With no external sync, waitForExternalReady is false and the animations run at once. With a
     * sync, they run here only if onExternalReady came first; otherwise onExternalReady runs them
     * later. Both flags are cleared afterwards so the next round needs both sides again.
     */
    protected void runTransitions() {
        internalTransitionReady = true;
        if (externalSync != null)
            externalSync.onTransitionReady(slaveModelId);
        if (!waitForExternalReady || (internalTransitionReady && externalTransitionReady)) {
            runActualTransitions();
            internalTransitionReady = externalTransitionReady = false;
        }
    }

    /**
     * Does nothing once parentView has been cleared by reset or clean.
     */
    private void runActualTransitions() {
        if (parentView != null) {
            if (isLogTrace()) logTrace("runTransitions");

            animationStart = SystemClock.elapsedRealtime();

            if (fromPresenter != null)
                fromPresenter.beforeTransitionFrom(transitionDef.transitionType);
            if (toPresenter != null)
                toPresenter.beforeTransitionTo(transitionDef.transitionType);

            if (effectsEnabled) {

                // Plain path: there is no incoming presenter, or it accepts this transition type.
                if (toPresenter == null || toPresenter.canTransitTo(transitionDef.transitionType)) {
                    if (fromPresenter != null) {
                        // An outgoing presenter that refuses the type loses its out animation,
                        // which also lowers the finish count to one.
                        if (!fromPresenter.canTransitFrom(transitionDef.transitionType)) {
                            transitionDef.animationOut = null;
                        }

                        if (transitionDef.animationOut != null) {
                            runTransition(fromPresenter, transitionDef.animationOut);
                        }
                    }

                    // With both presenters animated, AnimationFinishHandler waits for two ends.
                    // With an outgoing animation but no incoming presenter, the branch below is
                    // skipped and the single out animation ends the run.
                    if (toPresenter != null && transitionDef.animationIn != null) {
                        final IView toView = toPresenter.getView();
                        toView.setAlpha(1.0f);
                        toView.setVisible(true);
                        runTransition(toPresenter, transitionDef.animationIn);
                    } else if (fromPresenter == null || transitionDef.animationOut == null) {
                        offTransitionInvoker.run();
                    }
                } else {

                    // Complex path: the incoming presenter refused the type, so it is not null
                    // here.
                    boolean transitTo = true;

                    // Without an outgoing presenter, transitTo stays true.
                    if (fromPresenter != null)
                        transitTo = fromPresenter.canTransitFrom(TransitionType.COMPLEX);

                    if (transitTo) {

                        // transit only from fromPresenter
                        if (fromPresenter == null) {
                            offTransitionInvoker.run();
                        } else {
                            // The old view is raised and fades out over the new view, which is
                            // already visible and started. A fresh 1000 ms fade-out replaces the
                            // definition's and animationIn is cleared, so one finished animation
                            // ends the run.
                            final IView fromView = fromPresenter.getView();
                            fromView.bringToFront();

                            Animation animationOut = TransitionDefinition.createDefaultAnimation_Out();
                            transitionDef.animationOut = animationOut;
                            transitionDef.animationIn = null;

                            final IView toView = toPresenter.getView();
                            toView.setAlpha(1.0f);
                            toView.setVisible(true);
                            toPresenter.start();

                            runTransition(fromPresenter, animationOut);
                        }
                    } else if (AndroidAppContext.getInstance().getVideoTransitionMode().equals(VideoTransitionMode.BACKGROUND) && transitionBackground != null) {
                        transitToBackground();
                    } else {
                        // Otherwise the old view is hidden at once through alpha. The swap is
                        // posted, and reset() can still remove it through removeCallbacks.
                        View fromView = PlatformImpl.convertView(fromPresenter.getView());
                        fromView.setAlpha(0.0f);
                        parentView.post(offTransitionInvoker);
                    }
                }

            } else {
                // Effects off: swap and report without animating.
                offTransitionInvoker.run();
            }
        }
    }

    /**
     * The cover is added last, so it is drawn above the container's existing children. It fades in
     * from 0 to 1 over 500 ms (the 1000 ms default halved).
     */
    private void transitToBackground() {
        backgroundView = new View(parentView.getContext());
        backgroundView.setBackground(transitionBackground);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        parentView.addView(backgroundView, params);
        if (fromPresenter != null) {
            Animation animationOut = TransitionDefinition.createDefaultAnimation_In();
            animationOut.setDuration(animationOut.getDuration() / 2);
            animationOut.setAnimationListener(toBgAnimationListener);
            backgroundView.startAnimation(animationOut);
        } else {
            transitFromBackground();
        }
    }

    /**
     * Runs once the cover is opaque. Unlike offTransitionInvoker, it stops and also destroys the
     * old presenter, then shows and starts the new one and schedules the cover's fade-out. With no
     * incoming presenter, the cover is removed and the plain swap reports the end.
     */
    private void transitFromBackground() {
        if (fromPresenter != null) {
            fromPresenter.stop();
            fromPresenter.destroy();
        }
        if (toPresenter != null) {

            if (RtDebug.isActive(this)) {
                RtDebug.setAction(this, "transitFromBackground: start");
            }

            View toView = PlatformImpl.convertView(toPresenter.getView());
            toView.setAlpha(1.0f);
            toView.setVisibility(View.VISIBLE);
            toPresenter.start();
            // Posted through the incoming view rather than run directly, so the fade-out starts on
            // a later pass of the UI loop, after the presenter has been started.
            toPresenter.getView().post(toBgAnimationInvoker);
        } else {
            if (backgroundView != null) {
                parentView.removeView(backgroundView);
                backgroundView = null;
            }
            offTransitionInvoker.run();
        }
    }

    /**
     * Returns early if reset() removed the cover in the meantime. Otherwise it fades the cover out
     * over 500 ms, so the whole cover sequence takes about 1000 ms plus the posting delays.
     */
    private Runnable toBgAnimationInvoker = new Runnable() {
        @Override
        public void run() {
            if (backgroundView == null)
                return;
            Animation animationOut = TransitionDefinition.createDefaultAnimation_Out();
            animationOut.setDuration(animationOut.getDuration() / 2);
            animationOut.setAnimationListener(fromBgAnimationListener);
            backgroundView.startAnimation(animationOut);
        }
    };

    /**
     * The end of the cover's fade-in starts the swap under it.
     */
    private Animation.AnimationListener toBgAnimationListener = new  Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) { }

        @Override
        public void onAnimationRepeat(Animation animation) { }

        @Override
        public void onAnimationEnd(Animation animation) {
            transitFromBackground();
        }
    };

    private Animation.AnimationListener fromBgAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        // The field is cleared before the removal is posted, so a reset() in between no longer
        // touches this cover. Removal is deferred instead of done inside this callback. This path
        // passes true as the last end argument, where the other end paths pass false.
        @Override
        public void onAnimationEnd(Animation animation) {
            if (backgroundView != null) {
                final View cover = backgroundView;
                final ViewGroup coverParent = parentView;
                backgroundView = null;
                coverParent.post(new Runnable() {
                    @Override
                    public void run() {
                        coverParent.removeView(cover);
                    }
                });
            }
            transitionEndListener.onTransitionEnd(fromPresenter, toPresenter, SystemClock.elapsedRealtime() - animationStart, true);
        }
    };

    /**
     * Hides and stops the old presenter without destroying it, then shows the new view at full
     * alpha. It does not call clean(), so the stored references remain until the next reset.
     */
    Runnable offTransitionInvoker = new Runnable() {
        @Override
        public void run() {
            if (fromPresenter != null) {
                View fromView = PlatformImpl.convertView(fromPresenter.getView());
                fromView.setVisibility(View.INVISIBLE);
                fromPresenter.stop();
            }

            if (toPresenter != null) {
                View toView = PlatformImpl.convertView(toPresenter.getView());
                toView.setAlpha(1.0f);
                toView.setVisibility(View.VISIBLE);
            }

            transitionEndListener.onTransitionEnd(fromPresenter, toPresenter, SystemClock.elapsedRealtime() - animationStart, false);
        }
    };

    /**
     * Both animations share one listener, which is why AnimationFinishHandler counts ends instead
     * of reacting to the first.
     */
    protected void runTransition(IModelPresenter<?> presenter, Animation animation) {
        animation.setAnimationListener(animationListener);
        View view = PlatformImpl.convertView(presenter.getView());
        view.startAnimation(animation);
    }

    AnimationFinishHandler animationListener = new AnimationFinishHandler();

    /**
     * Counts animation ends for the current run and reports the transition once the expected
     * number has finished.
     */
    class AnimationFinishHandler implements Animation.AnimationListener {
        int finishCount = 0;

        public void clear() {
            finishCount = 0;
        }

        @Override
        public void onAnimationStart(Animation animation) { }

        @Override
        public void onAnimationRepeat(Animation animation) { }

        @Override
        public void onAnimationEnd(Animation animation) {
            // reset() nulls the listener before cancelling, so the end events caused by
            // cancellation stop here.
            if (transitionDef == null || parentView == null || transitionEndListener == null) {
                if (isLogTrace()) logTrace("onAnimationEnd: transition cancelled, skip");
                return;
            }


            // An end from an animation that is not in the current definition, for example one from
            // an earlier run, is logged and not counted.
            if (animation != transitionDef.animationIn && animation != transitionDef.animationOut) {
                logWarning("onAnimationEnd: unexpect animation event");
            } else {
                ++finishCount;
                // One end is enough unless both presenters have animations. For example, with a
                // fade-out and a fade-in the first end logs "finished 1 of 2" and the second
                // reports.
                int testCond = 1;

                // both animations must finish when both presenters are animated
                if (fromPresenter != null && transitionDef.animationOut != null &&
                  toPresenter != null && transitionDef.animationIn != null) {
                    testCond = 2;
                }
                if (finishCount == testCond) {
                    if (isLogTrace()) logTrace("onAnimationEnd - ready, invoking listener");
                    // Copied to locals because clean() nulls these fields before the listener is
                    // called.
                    ITransitionEndListener listener = transitionEndListener;
                    IModelPresenter<?> from = fromPresenter;
                    IModelPresenter<?> to = toPresenter;
                    clean();
                    listener.onTransitionEnd(from, to, SystemClock.elapsedRealtime() - animationStart, false);
                } else {
                    if (isLogTrace()) logTrace("onAnimationEnd: finished " + finishCount + " of " + testCond + " animations");
                }
            }
        }
    }

    /**
     * If the internal side is not ready yet, the flag stays set and runTransitions starts the
     * animations as soon as it is.
     */
    @Override
    public void onExternalReady() {
        externalTransitionReady = true;
        if (internalTransitionReady) {
            runActualTransitions();
            internalTransitionReady = externalTransitionReady = false;
        }
    }

    @Override
    public void setExternalSync(ITransitionMasterSlaveSync sync, String slaveModelId) {
        if (sync != null) {
            externalSync = sync;
            this.slaveModelId = slaveModelId;
            waitForExternalReady = true;
        }
    }

    @Override
    public ITransitionMasterSlaveSync getExternalSync() {
        return externalSync;
    }
}
