package com.evbetia.player.app.conf;

import com.evbetia.player.ui.view.IView;

import java.io.OutputStream;
import java.util.Map;

/**
 * Runtime hardware facts of the device.
 */
public interface IHardwareInfo {

    /**
     * @return total memory in bytes
     */
    long getTotalMemory();

    /**
     * @return available memory in bytes
     */
    long getFreeMemory();

    /**
     * Writes a picture of the view to the stream.
     */
    void writeScreenshot(IView view, OutputStream outputStream) throws Exception;

    /**
     * @return device parameters worth a look in a debug report, by name
     */
    Map<String, Object> getMiscParameters(IView view);
}
