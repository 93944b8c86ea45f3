/*
 * Reports the HDMI state held by the application context as a one-entry status map under the name
 * "hdmiStatus". init must supply the context before getStatusMap is called, and the state is read
 * while holding statusSync.
 */
package com.evbetia.player.app.status.hdmi;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.status.IStatus;
import com.evbetia.player.model.base.Loggable;

import java.util.HashMap;
import java.util.Map;

/**
 * Status of hdmi 
 */
public class HdmiStatus extends Loggable implements IStatus {
    IAppContext appContext = null;
    
    public final Object statusSync = new Object ();
    
    public void init (IAppContext appContext) {
        this.appContext = appContext;
    }
    
    @Override
    public Map<String, Object> getStatusMap() {
        HashMap<String, Object> statuses = new HashMap<String, Object>(3);
        synchronized (statusSync) {
            HdmiState state = appContext.getHdmiState ();
            // A null state leaves the map empty instead of writing a null entry.
            if (state != null)
                statuses.put("hdmiState", state.getName ());
        }
        return statuses;
    }

    @Override
    public String getStatusName() {
        return "hdmiStatus";
    }
}
