/*
 * Gives the rest of the app one place to reach its services. Clients come from each service
 * class's getRuntimeClient, so the log recorder and console clients are shared by every instance,
 * while each instance creates and keeps its own restore monitor.
 */
package com.evbetia.player.app.services;

import com.evbetia.player.app.services.restore.ViewerRestoreMonitor;

public class ApplicationServices implements IApplicationServices {

    private final ViewerRestoreMonitor viewerRestore = new ViewerRestoreMonitor();

    @Override
    public LogRecorderService.Client getLogRecorder() {
        return LogRecorderService.getRuntimeClient();
    }

    @Override
    public ViewerActivityGuardMonitorService.Client getGuardMonitor() {
        return ViewerActivityGuardMonitorService.getRuntimeClient();
    }

    @Override
    public ManageConsoleService.Client getManageConsole() {
        return ManageConsoleService.getRuntimeClient();
    }

    @Override
    public ViewerRestoreMonitor getViewerRestore() {
        return viewerRestore;
    }
}
