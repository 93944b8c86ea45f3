package com.evbetia.app.player.tv;

import com.google.common.base.Optional;
import com.evbetia.player.model.base.Loggable;

import java.io.IOException;

/**
 * Run periodically: keeps the display switched on, at the given volume and, if asked, on HDMI1.
 * An unreachable display or a setting it rejects is only logged, the next run tries again.
 */
public class TvSettingsSupervisorRunnable extends Loggable implements Runnable {

    private final TvService tvService;
    private final Optional<Integer> volume;
    private final boolean ensureHdmi1;

    public TvSettingsSupervisorRunnable(TvService tvService, Optional<Integer> volume, boolean ensureHdmi1) {
        this.tvService = tvService;
        this.volume = volume;
        this.ensureHdmi1 = ensureHdmi1;
    }

    @Override
    public void run() {
        try {
            tvService.sendTurnOn();
            if (volume.isPresent()) {
                tvService.sendSetVolume(volume.get());
            }
            if (ensureHdmi1) {
                tvService.sendSetHdmi1();
            }
        } catch (IOException | IllegalArgumentException e) {
            logWarning("tv control failed: " + e);
        }
    }
}
