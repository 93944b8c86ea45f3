/*
 * Shows a model's formatted text through a platform rolling-text presenter, which is created
 * lazily and posted to the presenter view. It is built only after a model update has arrived and
 * updateScale has supplied a scale. Whichever of the two calls comes second triggers creation.
 * After that, updates push only text and scale changes push only scale. Lifecycle calls resume or
 * terminate the presenter, and destroy drops it.
 */
package com.evbetia.player.ui.widget.base;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.rollingtext.RollingTextWidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IRollingTextPresenter;

public class RollingTextWidgetBase<Model extends RollingTextWidgetModel<Model>> extends WidgetBase<Model> implements IScalable, IWidgetChild {
    IWidgetContainer parent;

    private IRollingTextPresenter presenter;

    boolean isAccelerated = false;

    boolean hasInitialUpdate = false;

    /**
     * Starts at zero, so a model update creates nothing until updateScale has stored a positive x
     * scale.
     */
    PointF scale = new PointF(0.0F, 0.0F);

    @Override
    protected void updateItemView(ModelUpdateInfo<? extends Model> updateInfo) {
        super.updateItemView(updateInfo);
        Model model = getModel();

        if (model != null && getPresenterView() != null) {
            if (updateInfo.hasUpdate()) {
                // Recorded so that a later updateScale call knows it may create the presenter.
                hasInitialUpdate = true;
                // With a zero x scale the update only sets hasInitialUpdate, and the presenter
                // waits for updateScale.
                if (scale.x > 0.0F) {
                    if (presenter == null) {
                        // Creation is posted rather than done inline. The null check inside run()
                        // is repeated because several posts can queue before the first one creates
                        // the presenter, and only one presenter should be added.
                        getPresenterView().post(new Runnable() {
                            @Override
                            public void run() {
                                if (presenter == null) {
                                    createView();
                                }
                            }
                        });
                    } else {
                        presenter.updateText(model.getFormattedContent());
                    }
                }
            }
        }
    }

    @Override
    public void updateScale(float rootScaleX, float rootScaleY) {
        // Re-read on every call, so a change in the store takes effect on the next scale update.
        isAccelerated = appContext.getSharedStore().isRollingTextAccelerated();
        if(isAccelerated) {
            // In accelerated mode the root's cumulative scale replaces rootScaleX and rootScaleY, so
            // parent must be set first.
            PointF aggScale = parent
                    .getRoot()
                    .getCumulativeScale();
            scale.x = aggScale.x;
            scale.y = aggScale.y;
        } else {
            scale.x = rootScaleX;
            scale.y = rootScaleY;
        }
        if (presenter != null) {
            presenter.updateScale(scale.x, scale.y);
        } else {
            // Unlike the update path, this does not check that the x scale is positive.
            if (hasInitialUpdate) {
                getPresenterView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (presenter == null) {
                            createView();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void setParent(IWidgetContainer parent) {
        this.parent = parent;
    }


    private void createView() {
        // Read again because creation runs later, from a posted task.
        isAccelerated = appContext.getSharedStore().isRollingTextAccelerated();
        presenter = Platform.UI.createRollingTextPresenter(getPresenterView(), getModel(), scale, isAccelerated);
        getPresenterView().addView(presenter.getView());
        // start only resumes an existing presenter, so one created after start must be resumed
        // here.
        if(isStarted()) {
            presenter.resume();
        }
    }

    @Override
    public void start() {
        if (!isStarted()) {
            super.start();
            if(presenter != null) {
                presenter.resume();
            }
        }
    }

    @Override
    public void prepareTransitionFrom(ITransitionable.OnSuspendListener suspendedListener, TransitionType transitionType) {
        super.prepareTransitionFrom(suspendedListener, transitionType);
    }

    @Override
    public void stop() {
        if (isStarted()) {
            super.stop();
        }
        // The presenter is terminated even when the widget was never started.
        if(presenter != null) {
            presenter.terminate();
        }
    }

    @Override
    public void beforeTransitionFrom(TransitionType transitionType) {
        if(presenter != null) {
            presenter.terminate();
        }
    }

    @Override
    public void beforeTransitionTo(TransitionType transitionType) {

    }

    @Override
    public void destroy() {
        super.destroy();
        // Clearing the reference lets a later update or scale call build a new presenter.
        presenter = null;
    }

    @Override
    protected boolean isClipChildren() {
        return true;
    }
}
