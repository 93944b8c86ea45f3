/*
 * Exposes a capture view as a container and passes every lifecycle, size and listener call
 * straight to the InputCapture given at construction; the bridge keeps no capture state of its
 * own.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import com.evbetia.player.platform.impl.ui.view.ContainerView;
import com.evbetia.player.ui.view.InputCapture;
import com.evbetia.player.ui.view.InputCaptureView;

public class CaptureViewBridge extends ContainerViewBridge implements InputCaptureView {

    /**
     * Receives each forwarded call and is never reassigned here, so a null capture makes every
     * forwarding method throw a NullPointerException.
     */
    InputCapture capture;

    public CaptureViewBridge(ContainerView view, InputCapture capture) {
        super(view);
        this.capture = capture;
    }

    @Override
    public void start() {
        capture.start();
    }

    @Override
    public void stop() {
        capture.stop();
    }

    @Override
    public void destroy() {
        capture.destroy();
    }

    @Override
    public void updateSize(float w, float h, float scaleX, float scaleY) {
        capture.updateSize(w, h, scaleX, scaleY);
    }

    @Override
    public void setNotifyListener(InputCapture.CaptureNotifyListener notifyListener) {
        capture.setNotifyListener(notifyListener);
    }
}
