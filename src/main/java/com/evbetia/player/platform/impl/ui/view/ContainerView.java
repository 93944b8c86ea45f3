package com.evbetia.player.platform.impl.ui.view;

import android.content.Context;
import android.widget.FrameLayout;

import com.evbetia.player.platform.impl.ui.bridge.ContainerViewBridge;
import com.evbetia.player.ui.view.IContainerView;

/**
 * FrameLayout container with its own bridge. While layout is suspended, layout requests are only
 * remembered, and one request is made when the suspension ends.
 */
public class ContainerView extends FrameLayout {

    private IContainerView bridge;
    private boolean layoutSuspended = false;
    private boolean layoutRequested = false;

    public ContainerView(Context context) {
        super(context);
    }

    /**
     * Subclasses return their own bridge type. Called once, from getContainerBridge, so it is never
     * called during construction.
     */
    protected IContainerView createBridge() {
        return new ContainerViewBridge(this);
    }

    public IContainerView getContainerBridge() {
        if (bridge == null) {
            bridge = createBridge();
        }
        return bridge;
    }

    public void suspendLayout(boolean suspend) {
        layoutSuspended = suspend;
        if (!suspend && layoutRequested) {
            layoutRequested = false;
            requestLayout();
        }
    }

    @Override
    public void requestLayout() {
        if (layoutSuspended) {
            layoutRequested = true;
        } else {
            super.requestLayout();
        }
    }
}
