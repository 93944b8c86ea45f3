/*
 * Enumerates HDMI connection states, each paired with a lowercase text name used for lookup and
 * status output.
 */
package com.evbetia.player.app.status.hdmi;

public enum HdmiState {
    CONNECTED("connected"),
    DISCONNECTED("disconnected"),
    UNDEFINED("undefined");

    String name;

    HdmiState(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Exact, case-sensitive scan; an unknown or null name returns null rather than UNDEFINED.
     */
    public static HdmiState getByName(String name) {
        for (HdmiState state : HdmiState.values()) {
            if (state.getName().equals(name)) {
                return state;
            }
        }
        return null;
    }
}
