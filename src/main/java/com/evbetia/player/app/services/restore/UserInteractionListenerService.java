package com.evbetia.player.app.services.restore;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import com.evbetia.player.app.conf.AppContext;

/**
 * Accessibility service used as the source of user interaction for the restore of the viewer on
 * inactivity, where no overlay can be drawn. It must be turned on by the user in the
 * accessibility settings.
 */
public class UserInteractionListenerService extends AccessibilityService {

    /**
     * True while the system has the service connected.
     */
    public static volatile boolean isServiceRunning = false;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        isServiceRunning = true;
        AppContext.logger().info(this, "user interaction listener connected");
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        ViewerRestoreMonitor.onUserInteraction();
    }

    @Override
    public void onInterrupt() {
        AppContext.logger().debug(this, "user interaction listener interrupted");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        isServiceRunning = false;
        AppContext.logger().info(this, "user interaction listener disconnected");
        return super.onUnbind(intent);
    }
}
