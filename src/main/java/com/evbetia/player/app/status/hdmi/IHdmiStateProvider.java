package com.evbetia.player.app.status.hdmi;

/**
 * Source of the HDMI connection state.
 */
public interface IHdmiStateProvider {
    HdmiState getCurrentHdmiState();
}
