/*
 * Camera capture for devices whose HDMI input appears as a camera, with signal state and input
 * resolution read from system properties. startChangeMonitor schedules detectChanges every 2 s. It
 * restarts rendering when the resolution property differs from the one last used, and otherwise
 * refreshes the status text. While the signal is absent it polls every 400 ms with a blinking
 * message and reopens the device after repeated failed checks. getResolution maps the property to
 * a fixed preview size and records it for change detection.
 */
package com.evbetia.player.platform.impl.ui.view.capture;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.ui.view.InputCapture;
import com.evbetia.player.util.AndroidUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * custom device-specific implementation of capture view for devices
 * having built-in hdmi-in with their specific driver
 * 
 *
 */
public class QbicHdmiCaptureView extends CameraCaptureView {

  /**
   * Read once at construction from the current properties, then updated on each detectChanges
   * poll.
   */
  boolean isConnected = isHdmiInActive(getHdmiInResolution());

	/**
	 * Set by getResolution during layout and cleared to force the next active poll to restart
	 * rendering.
	 */
	String lastResolution;
	
	final Runnable detectChanges = new Runnable() {
	  int checkResCount;
    @Override
    public void run() {
      long delay = 2000;
      final String res = getHdmiInResolution();
      if (isHdmiInActive(res)) {
        QbicHdmiCaptureView.this.isConnected = true;
        checkResCount = 0;
        // check if resolution changed
        if (!res.equals(lastResolution)) {
          log.trace("hdmi in resolution change");
          onStatusInfo(null, Color.TRANSPARENT, false);
          lastResolution = null;
          startRender(); // let startRender to ask for deviceResolution
        } else {
        	if (device != null && isPreviewStarted) {
        		Camera.Size sz = device.getParameters().getPreviewSize();
        		if (isConnected()) {
        			onStatusInfo("HDMI in " + sz.width + "x" + sz.height, Color.GREEN, false);
        		}
        	} else {
        		onStatusInfo(null, Color.TRANSPARENT, false);
        	}
        }
      } else {
        QbicHdmiCaptureView.this.isConnected = false;
        // From count 0 through 5 a message shows and the count rises, six polls in about 2.4 s.
        // The next poll, at count 6, reopens the device and returns to the 2 s interval.
        if(checkResCount > 5) {
          // reopen device
          lastResolution = null;
          reopenDevice();
          checkResCount = 0;
        } else {
          if(checkResCount==0 && log.isLogTrace()) {
            log.trace("hdmi disconnected");
          }
          delay = 400;
          // The " o " marker appears on even counts only, making the message blink between polls.
          final String s = (checkResCount % 2 == 0)?" o ":"";
          onStatusInfo(s + "HDMI in is disconnected " + s, Color.RED, false);
          checkResCount++;
        }
      }
      // The poll always reschedules itself, so it runs until stopChangeMonitor removes the
      // callback.
      postDelayed(detectChanges, delay);
    }
  };

  public QbicHdmiCaptureView(CaptureViewParams params, Context context) {
    super(params, context);
  }
	
	 /**
	   * effective camera resolution
	   * 
	   * @param rotation 
	   */
	  Point getResolution(Camera device, int width, int height, int rotation) {
	    // let device to figure out resolution based on its hdmi-in settings
		    final String res = getHdmiInResolution();
		    lastResolution = res;
		    // Each known property code maps to a fixed preview size; any other value falls back to
		    // 1920x1080.
		    if (res.equals("1")) {
		      return new Point(1920, 1080);
		    } else if (res.equals("2")) {
		      return new Point(1280, 720);
		    } else if (res.equals("3")) {
		      return new Point(720, 480);
		    } else {
		      return new Point(1920, 1080);
		    }
	  }

	  
	  void startChangeMonitor() {
	    postDelayed(detectChanges, 2000);
	  }

	  void stopChangeMonitor() {
	    removeCallbacks(detectChanges);
	  } 


	  public String getHdmiInResolution() {
		    return AndroidUtil.getSystemProperty("persist.sys.hdmiin.resolution");
		  }

	public boolean isHdmiInActive(String resolution) {
		final String hdmiStatus = AndroidUtil.getSystemProperty("sys.hdmiin.display");
		// The input counts as active when the display property is not "0" and the resolution is
		// neither empty nor "99".
		return !"0".equals(hdmiStatus) && !StringUtils.isEmpty(resolution) && !"99".equals(resolution);
	}

	static Boolean isQbicHdmi;

	static boolean deviceMatches() {
		// The property is read only on the first call; later calls return the cached result.
		if (isQbicHdmi == null) {
			isQbicHdmi = "true".equals(AndroidUtil.getSystemProperty("ro.qbic.hdmiin"));
			if (isQbicHdmi) {
				AppContext.getInstance().getLogger().info("CameraCaptureView|Qbic", "qbic capture support detected");
			}
		}
		return isQbicHdmi;
	}
	  
  @Override
  boolean isConnected() {
    // The view is connected only when the HDMI signal is active and a preview has been started.
    return isConnected && super.isConnected();
  }
  
  
}
