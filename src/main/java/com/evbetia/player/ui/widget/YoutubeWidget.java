/*
 * Plays a YouTube video, chosen by the model's video id, in a platform-made view that sits either
 * inline in the widget or in the root widget's overlay, as the view itself reports. Each model
 * update destroys any earlier view and builds a new one, hidden until the widget starts. Start and
 * stop show and drive the view, and a transition away stops it first. In overlay mode, root scale
 * changes post a layout pass that places the view from the model through the root.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.YoutubeWidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IYoutubeView;
import com.evbetia.player.ui.widget.base.IScalable;
import com.evbetia.player.ui.widget.base.IWidgetChild;
import com.evbetia.player.ui.widget.base.IWidgetContainer;
import com.evbetia.player.ui.widget.base.WidgetBase;

public class YoutubeWidget extends WidgetBase<YoutubeWidgetModel> implements IScalable, IWidgetChild {
    private IYoutubeView youtubeView;
    private boolean isOverlay = false;
    private IWidgetContainer parent;

    @Override
    protected void updateItemView(ModelUpdateInfo<? extends YoutubeWidgetModel> updateInfo) {

        YoutubeWidgetModel model = getModel();
        if (model != null) {

            super.updateItemView(updateInfo);

            // The old view is destroyed and detached first, so an update does not leave two
            // players in the presenter or the overlay.
            if (youtubeView != null) {
                youtubeView.destroy();
                youtubeView.removeFromParent();
            }
            youtubeView = Platform.UI.createYoutubeView(getPresenterView(), model.getVideoId());
            isOverlay = youtubeView.isOverlay();
            youtubeView.setErrorListener(new ErrorListener());
            // Kept hidden until start() shows it, or shown below if the widget is already started.
            youtubeView.setVisible(false);

            if (isOverlay) {
                youtubeView.setBackground(model.getBackgroundFill(), model.getFrameStroke());
                // The overlay lies outside the widget's own scaled tree, so its size is the model
                // size times the root scale, e.g. 640 wide at scale 1.5 gives 960; inline views
                // use the unscaled model size.
                youtubeView.setDimensions(model.width * parent.getRoot().getRootScaleX(), model.height * parent.getRoot().getRootScaleY());
                parent.getRoot().getOverlay().addView(youtubeView);
            }
            else {
                youtubeView.setDimensions(model.width, model.height);
                addViewWithMargins(youtubeView);
            }
            if (isStarted()) {
                youtubeView.setVisible(true);
                youtubeView.start();
            }
        }
    }

    @Override
    protected void updateBackground() {
        // opaque black
        getModel().setSolidBackgroundColor(0xFF000000);
        super.updateBackground();
    }

    @Override
    public void start() {
        if (!isStarted()) {
            super.start();

            youtubeView.setVisible(true);
            youtubeView.start();
        }
    }

    @Override
    public void prepareTransitionFrom(final ITransitionable.OnSuspendListener suspendedListener, final TransitionType transitionType) {
        this.stop();
        super.prepareTransitionFrom(suspendedListener, transitionType);
    }

    @Override
    public void stop() {

        if (isStarted()) {
            super.stop();

            youtubeView.stop();
        }
    }

    @Override
    public void destroy() {

        if (youtubeView != null) {
            // Setting the reference to null keeps a later update from destroying this view a
            // second time.
            youtubeView.destroy();
            youtubeView = null;
        }

        super.destroy();
    }

    Runnable playerLayoutUpdater = new Runnable() {
        @Override
        public void run() {
            updateOverlayLayout();
        }
    };

    private void updateOverlayLayout() {
        RootWidget root = parent.getRoot();
        root.setOverlayLayout(youtubeView, getModel());
    }

    @Override
    public void updateScale(float rootScaleX, float rootScaleY) {
        if (isOverlay && parent != null && parent.getRoot() != null && youtubeView != null) {
            // Posting runs the layout later on the overlay's queue rather than inside this call;
            // the same Runnable is reused for every post.
            parent.getRoot().getOverlay().post(playerLayoutUpdater);
        }
    }

    @Override
    public void setParent(IWidgetContainer parent) {
        this.parent = parent;
    }

    public boolean isOverlay() {
        return isOverlay;
    }

    private class ErrorListener implements IYoutubeView.YoutubeErrorListener {

        @Override
        public void onShowError(String message) {
            setViewError(message);
        }
    }
}
