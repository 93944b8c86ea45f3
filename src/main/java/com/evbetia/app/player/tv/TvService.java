/*
 * Declares the display control operations a player can call, each throwing IOException when the
 * command cannot be delivered; SamsungTvService implements them over TCP and accepts only 0 to 100
 * for sendSetVolume.
 */
package com.evbetia.app.player.tv;

import java.io.IOException;

public interface TvService {

    public abstract void sendTurnOff() throws IOException;

    public abstract void sendTurnOn() throws IOException;

    public abstract void sendToggleMute() throws IOException;

    public abstract void sendVolumeDown() throws IOException;

    public abstract void sendVolumeUp() throws IOException;

    public abstract void sendSetHdmi1() throws IOException;

    public abstract void sendSetHdmi2() throws IOException;

    public abstract void sendSetVolume(int level) throws IOException;

}
