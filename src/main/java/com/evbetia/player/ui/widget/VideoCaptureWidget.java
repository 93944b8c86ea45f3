/*
 * Embeds a platform video capture view in the widget's presenter view and keeps it in step with
 * the widget's lifecycle. The view is built once, on the first model update, from the model's
 * capture parameters, and it is started at once if the widget is already running; start, stop and
 * destroy are then forwarded to it. Warnings, status messages and errors from the capture reach
 * the base widget's notification, debug-info and error display through notifyListener. Root scale
 * changes resize the view from the model's width and height.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.VideoCaptureWidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.view.InputCapture;
import com.evbetia.player.ui.view.InputCaptureView;
import com.evbetia.player.ui.widget.base.IScalable;
import com.evbetia.player.ui.widget.base.IWidgetChild;
import com.evbetia.player.ui.widget.base.IWidgetContainer;
import com.evbetia.player.ui.widget.base.WidgetBase;

public class VideoCaptureWidget extends WidgetBase<VideoCaptureWidgetModel> implements IScalable, IWidgetChild {
    InputCaptureView captureView;
    IWidgetContainer parent;

    float width = 0;
    float height = 0;
    float rootScaleX = 1;
    float rootScaleY = 1;
    /**
     * Lets the first valid updateScale call through even when it reports the default scale of 1 by
     * 1, which matches the stored values and would otherwise be skipped.
     */
    boolean isScaleInitialized = false;


    final InputCapture.CaptureNotifyListener notifyListener = new InputCapture.CaptureNotifyListener() {
        @Override
        public void onWarning(String message, Throwable exception) {
            showNotificationIfEnabled(message);
        }

        @Override
        public void onStatusInfo(String message, int color) {
            if (getModel().isShowDebugInfo()) {
                showDebugInfo(message, color);
            }
        }

        @Override
        public void onError(String message, Throwable exception) {
            // Errors are logged and also shown on the widget, with the exception message appended
            // in parentheses when there is one, e.g. "open failed" with "busy" shows "open failed
            // (busy)".
            logError(message, exception);
            setViewError(message + (exception != null ? " (" + exception.getMessage() + ")" : ""));
        }
    };

    @Override
    protected void updateItemView(ModelUpdateInfo<? extends VideoCaptureWidgetModel> updateInfo) {
        super.updateItemView(updateInfo);

        // The null check means the view is created on one update only; later updates run just the
        // base update.
        if (captureView == null) {

            VideoCaptureWidgetModel model =  getModel();

            captureView = Platform.UI.createVideoCaptureView(getPresenterView(), model.getCaptureParams());

            if (captureView != null) {

                captureView.setNotifyListener(notifyListener);

                getPresenterView().addView(captureView);

                if (this.isStarted()) {
                    captureView.start();
                }
            }
            else {
                setViewError("Capture is not suppoted on this device/platform");
            }
        }
    }

    @Override
    public void start() {
        if (!isStarted()) {
            super.start();

            if (captureView != null) {
                captureView.start();
            }
        }
    }

    @Override
    public void stop() {
        if (isStarted()) {
            super.stop();

            if (captureView != null) {
                captureView.stop();
            }
        }
    }

    @Override
    public void destroy() {
        super.destroy();

        if (captureView != null) {
            captureView.destroy();
        }
    }

    @Override
    public void updateScale(float rtScaleX, float rtScaleY) {
        // Zero or negative scales are ignored, so the stored scale stays positive.
        if ((rtScaleX != rootScaleX || rtScaleY != rootScaleY || !isScaleInitialized) && rtScaleX > 0 && rtScaleY > 0) {
            rootScaleX = rtScaleX;
            rootScaleY = rtScaleY;

            VideoCaptureWidgetModel model = getModel();
            if (captureView != null && model != null) {
                captureView.updateSize(model.width, model.height, rootScaleX, rootScaleY);
            }
            isScaleInitialized = true;
        }
    }

    @Override
    public void setParent(IWidgetContainer parent) {
        this.parent = parent;
    }
}
