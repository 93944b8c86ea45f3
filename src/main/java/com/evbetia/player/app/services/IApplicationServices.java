package com.evbetia.player.app.services;

import com.evbetia.player.app.services.restore.ViewerRestoreMonitor;

/**
 * Android services of the application, each reached through its client.
 */
public interface IApplicationServices {

    /**
     * Recording of the system log to files.
     */
    LogRecorderService.Client getLogRecorder();

    /**
     * Keep-alive guard of the viewer.
     */
    ViewerActivityGuardMonitorService.Client getGuardMonitor();

    /**
     * HTTP management console.
     */
    ManageConsoleService.Client getManageConsole();

    /**
     * Restore of the viewer after user inactivity.
     */
    ViewerRestoreMonitor getViewerRestore();
}
