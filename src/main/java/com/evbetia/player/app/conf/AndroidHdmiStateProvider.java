/*
 * Reports whether an HDMI display is connected by reading a kernel sysfs file. Once the file is
 * missing or unreadable, a static flag turns the check off for the whole process. After that,
 * every call returns UNDEFINED without touching the file.
 */
package com.evbetia.player.app.conf;

import com.evbetia.player.app.status.hdmi.HdmiState;
import com.evbetia.player.app.status.hdmi.IHdmiStateProvider;
import com.evbetia.player.model.base.Loggable;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class AndroidHdmiStateProvider extends Loggable implements IHdmiStateProvider {

    /**
     * Shared by all instances; volatile so that a failure recorded on one thread stops reads on
     * other threads too.
     */
    static volatile boolean hdmiDetectFailed = false;

    @Override
    public HdmiState getCurrentHdmiState() {

        HdmiState result = HdmiState.UNDEFINED;

        if (!hdmiDetectFailed) {
            String hdmiFilePath = "/sys/class/display/display0.HDMI/connect";
            File hdmiFile = new File(hdmiFilePath);

            try {
                if (hdmiFile.exists()) {
                    // The content is trimmed, so "1\n" means CONNECTED; any other value, such as
                    // "0", means DISCONNECTED.
                    if ("1".equals(FileUtils.readFileToString(hdmiFile).trim())) {
                        result = HdmiState.CONNECTED;
                    } else {
                        result = HdmiState.DISCONNECTED;
                    }
                    logInfo("HDMI status: " + result.getName());
                } else {
                    hdmiDetectFailed = true;
                }
            } catch (Exception ex) {
                logWarning("Unable to get the HDMI status from '" + hdmiFilePath + "'", ex);
                hdmiDetectFailed = true;
            }
        }


        return result;
    }
}
