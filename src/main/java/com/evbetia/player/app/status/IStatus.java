package com.evbetia.player.app.status;

import java.util.Map;

/**
 * A group of runtime status values reported to the monitor.
 */
public interface IStatus {

    /**
     * @return the current values by name
     */
    Map<String, Object> getStatusMap();

    /**
     * @return the name the values are reported under
     */
    String getStatusName();
}
