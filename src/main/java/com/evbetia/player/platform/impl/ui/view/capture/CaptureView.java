/*
 * Base for input-capture views. It copies source, aspect and resolution settings from
 * CaptureViewParams and picks the concrete view in createCapture. Errors, warnings and status text
 * are routed to an optional CaptureNotifyListener and logged either way. Subclasses supply start,
 * stop and destroy, and report through the on* helpers.
 */
package com.evbetia.player.platform.impl.ui.view.capture;

import android.content.Context;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.platform.impl.ui.bridge.CaptureViewBridge;
import com.evbetia.player.platform.impl.ui.view.ContainerView;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.InputCapture;
import com.evbetia.player.ui.view.InputCaptureView;

/**
 * Capture view implementation
 * 
 */
public abstract class CaptureView extends ContainerView implements InputCapture {

  /**
   * The logger is tagged with this instance, so entries from different capture views can be told
   * apart.
   */
  final protected ObjectLogger log = new ObjectLogger(AppContext.logger(), this);
  
  /**
   * view initialization params
   */
  protected final CaptureViewParams captureParams;
  
  /**
   * input source
   */
  public final String source;
  
  /**
   * keep source aspect ratio
   */
  public final boolean keepAspectRatio;
  
  /**
   * force to use this resolution
   */
  public final PointF overrideResolution;
  
  CaptureNotifyListener notifyListener;
  
  public CaptureView(CaptureViewParams params, Context context) {
    super(context);
    this.captureParams = params;
    this.source = params.source;
    this.keepAspectRatio = params.keepAspectRatio;
    // The override is kept only when both dimensions are positive; (0,1080) gives null, so the
    // camera's own fitting chooses the resolution.
    if(params.overrideResolution != null && params.overrideResolution.x > 0 && params.overrideResolution.y > 0) {
      this.overrideResolution = params.overrideResolution;
    } else {
      this.overrideResolution = null;
    }
  }

 @Override
 protected IContainerView createBridge() {
   return new CaptureViewBridge(this, this);
 }
 
 public InputCaptureView getCaptureBridge() {
   return (InputCaptureView)getContainerBridge();
 }
 
 public static CaptureView createCapture(CaptureViewParams params, Context ctx) {
   // The HDMI device check is cached in a static after its first call.
   if(QbicHdmiCaptureView.deviceMatches()) {
     return new QbicHdmiCaptureView(params, ctx);
   } else {
     return new CameraCaptureView(params, ctx);
   }
 }
 
  void onError(String message, Throwable error) {
    // With a listener set, only the message is logged and the Throwable goes to the listener;
    // without one, it is logged with the error. Failures inside the listener are caught so the
    // caller continues.
    try {
      if(notifyListener != null) {
        log.error(message);
        notifyListener.onError(message, error);
      } else {
        log.error(message, error);
      }
    } catch (Throwable t) {
      log.error("onError error", t);
    }
  }
  
  void onWarning(String message, Throwable error) {
    try {
      if(notifyListener != null) {
        log.warning(message);
        notifyListener.onWarning(message, error);
      } else {
        log.warning(message, error);
      }
    } catch (Throwable t) {
      log.error("onWarning error", t);
    }
  }
  

  void onStatusInfo(String message, int color, boolean printable) {
    try{
      // Null or non-printable messages skip the log but still reach the listener; a null message
      // with TRANSPARENT clears the status.
      if(message != null && printable) {
        log.info(message);
      }
      if(notifyListener != null) {
        notifyListener.onStatusInfo(message, color);
      }
    } catch (Throwable t) {
      log.error("onStatusInfo error", t);
    }
  }
  
  public CaptureNotifyListener getNotifyListener() {
    return this.notifyListener;
  }
  
  @Override
  public void setNotifyListener(CaptureNotifyListener l) {
    this.notifyListener = l;
  }
  
  boolean isShowDebugInfo() {
    return captureParams.showDebugInfo;
  }
}
