/*
 * Shows a live camera preview in a SurfaceView that the constructor adds at full size and keeps
 * transparent until the preview runs. Rendering needs three things: start must have opened a
 * device, surfaceChanged must have reported the surface, and updateSize must have supplied a view
 * size. Whichever of these arrives last triggers startRender, which stops any preview, lays out
 * and restarts. adjustViewLayout picks a preview resolution, then sizes and offsets the surface
 * while cancelling the parent's scale. Surface destruction only stops the preview, while stop and
 * destroy also release the camera.
 */
package com.evbetia.player.platform.impl.ui.view.capture;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.evbetia.player.model.graphics.GraphicsUtil;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.ui.view.InputCapture;

import org.apache.commons.lang3.StringUtils;

/**
 * real camera capture class
 * 
 * will be used as default if device is not hdmi-in capable
 * 
 *
 */
public class CameraCaptureView extends CaptureView {
	
  /**
   * input stream paused or active
   */
  boolean isStarted;
  
  /**
   * Set only after startPreview runs on a non-null device, and cleared by stopPreview; isConnected
   * reports it.
   */
  boolean isPreviewStarted;
  
  /**
   * Both stay null until the first accepted updateSize and are always assigned together, so a
   * check on viewSize alone also covers viewScale.
   */
  private PointF viewSize, viewScale;
  
  SurfaceView surfaceView = null;
  SurfaceHolder.Callback holderCallback;
  
  Camera device = null;
  int deviceId = -1;
  
  /**
   * Non-null only between surfaceChanged and surfaceDestroyed; startRender treats it as the sign
   * that the surface can take a preview.
   */
  SurfaceReadyData surfaceReady;
  
  static class SurfaceReadyData {
    public final SurfaceHolder holder;
    public final int width, height, format;

    public SurfaceReadyData(SurfaceHolder holder, int format, int width, int height) {
      super();
      this.holder = holder;
      this.width = width;
      this.height = height;
      this.format = format;
    }
  }
  
  /**
   * ctr
   */
  public CameraCaptureView(CaptureViewParams params, Context context) {
    super(params, context);
    this.holderCallback = new SurfaceHolder.Callback() {
      @Override
      public void surfaceDestroyed(SurfaceHolder holder) {
        log.trace("surface destroyed");
        surfaceReady = null;
        stopRender();
      }
      
      @Override
      public void surfaceCreated(SurfaceHolder holder) {
        log.trace("surface created");
      }
      
      @Override
      public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        log.trace("surface changed");
        // surfaceChanged can fire more than once; each call restarts the preview on the holder
        // with a fresh layout.
        surfaceReady = new SurfaceReadyData(holder, format, width, height);
        startRender();
      }
    };
    // add surface to view
    surfaceView = new SurfaceView(getContext());
    surfaceView.getHolder().addCallback(holderCallback);
    // -1 means MATCH_PARENT for both dimensions; adjustViewLayout later replaces these params with
    // a computed pixel size.
    addView(surfaceView, new FrameLayout.LayoutParams(-1, -1));
    // hide until ready
    surfaceView.setAlpha(0f);
  }
  
  @Override
  public void start() {
    // The guard makes a repeated start a no-op. The device is opened before startRender because
    // rendering is skipped while device is null.
    if(!isStarted) {
      isStarted = true;
      log.info("camera input start");
      openDevice();
      startRender();
      startChangeMonitor();
    }
  }
  
  @Override
  public void stop() {
    // Teardown runs in reverse order: the monitor stops first so it cannot restart rendering, then
    // the preview stops, then the camera is released.
    if(isStarted) {
      isStarted = false;
      log.info("camera input stop");
      stopChangeMonitor();
      stopRender();
      closeDevice();
    }
  }
  
  @Override
  public void destroy() {
    log.debug("camera input destroy");
    closeDevice();
  }

  boolean isStarted() { return isStarted; }
  
  /**
   * monitor hdmi in resolution changes and reconnect
   */
  void startChangeMonitor() { }
  /**
   * These hooks are empty here; the HDMI subclass overrides them to poll for input changes.
   */
  void stopChangeMonitor() { } 
  
  private void startPreview() {
    if(device != null){
      device.startPreview();
      isPreviewStarted = true;
    }
  }
  
  private void stopPreview() {
    if(device != null) {
      device.stopPreview();
    }
    // The flag is cleared even with no device, so isConnected reads false after closeDevice.
    isPreviewStarted = false;
  }
  
  boolean isConnected() { return isPreviewStarted; }
  
  void startRender() {
    // Stopping first lets startRender be called again on a running preview when the size or
    // resolution changes, because the preview size is set through parameters while the preview is
    // stopped.
    stopRender();
    if(isStarted() && surfaceReady != null && device != null && viewSize != null) {
      try{
        // The layout sets orientation and preview size before the display is attached and the
        // preview starts.
        adjustViewLayout();
        device.setPreviewDisplay(surfaceReady.holder);
        startPreview();
        // The delayed reveal and the resolution status happen only while the view is still hidden;
        // later restarts leave it visible.
        if(surfaceView.getAlpha()!=1) {
          // show after a short delay
          postDelayed(new Runnable() {
            // The current view and device are captured here; if reopenDevice swaps the device
            // within the 280 ms, run leaves alpha unchanged.
            SurfaceView updView = surfaceView;
            Camera updDevice = device;
            
            @Override
            public void run() {
              // check that we still refer to same view
              if(updView == surfaceView && updDevice == device) {
                updView.setAlpha(1f);
              }
              updView = null;
              updDevice = null;
            }
          }, 280);
          
          Camera.Size sz = device.getParameters().getPreviewSize();
          log.debug("start render " + sz.width + "x" + sz.height + " conn="+isConnected());
          // isConnected may demand more in a subclass, such as an active HDMI signal. The status
          // reads, for example, "1920x1080" in gray.
          if(isConnected() && isPreviewStarted){
            onStatusInfo(sz.width + "x" + sz.height, Color.GRAY, true);
          }
        }
      } catch (Throwable ex) {
        // Any failure, including runtime exceptions from the camera, is reported through onError
        // instead of being thrown to the caller.
        onError("can't start device preview", ex);
      }
    } else {
      log.trace("skip start render: surfaceReady:" + (surfaceReady==null) + " device: " + (device==null) + " size: " + (viewSize==null));
    }
  }
  
  void stopRender() {
    stopPreview();
  }
  
  protected void reopenDevice() {
    closeDevice();
    openDevice();
  }
  
  protected void openDevice() {
    try {
      // deviceId is kept from an earlier open. Otherwise it is parsed from the first ';' field of
      // source, or set to 0, and then clamped to the camera count. For example, source "2;x" with
      // two cameras gives 2, which triggers a warning and becomes 1.
      log.trace("opening device #" + (deviceId>=0?deviceId+"":"auto"));
      if(device == null) {
        final int availDevices = Camera.getNumberOfCameras();
        if (availDevices == 0) {
          throw new Exception("no input devices available");
        }
        

        if (deviceId < 0) {
          // try detect from source
          if(!StringUtils.isEmpty(source)) {
            String sourceData[] = source.split(";");
            if(!StringUtils.isEmpty(sourceData[0])){
              try{
            	  deviceId = Integer.parseInt(sourceData[0]);
              } catch (Exception e) {
            	  // A non-numeric first field lands in the outer catch, so device stays null and
            	  // startRender skips.
            	  throw new Exception("invalid source id: " + sourceData[0]);
              }
            }
          }
          if(deviceId<0){
        	  deviceId = 0;
          }
        }
        if (deviceId >= availDevices) {
          onWarning("no source with id=" + deviceId + ", defaulting to max allowed id=" + (availDevices - 1), null);
          deviceId = availDevices - 1;
        }
        
        // Camera.open can throw, for example when the camera is in use; the catch below reports it
        // and device remains null.
        device = Camera.open(deviceId);
        if (device != null) {
          log.debug("opened device #" + deviceId);
          log.trace("supported resolutions: " + CameraUtil.getResolutionsString(device));
        }
      } else {
        log.error("skip open, device already opened");
      }
    } catch (Throwable t) {
      log.debug("error opening device " + deviceId + " " + t.getMessage());
      onError("can't open device: " + t.getMessage(), t);
    }
  }
  
  protected void closeDevice() {
    if (device != null) {
      // The preview is stopped before release so isPreviewStarted never stays true for a released
      // camera.
      stopRender();
      device.release();
      device = null;
    }
  }
  
  @Override
  public void updateSize(float w, float h, float scaleX, float scaleY) {
    // A zero scale is rejected because adjustViewLayout divides by it. An unchanged size and scale
    // are skipped to avoid a needless preview restart.
    if(scaleX==0 || scaleY==0 || (viewSize != null && viewSize.equals(w, h) && viewScale.equals(scaleX, scaleY))) {
      // skip update for same view size
      log.trace("skip update size, not changed");
    } else {
      log.trace("view size change " + w + " x " + h + " , " + scaleX + " x " + scaleY);
      this.viewSize = new PointF(w, h);
      this.viewScale = new PointF(scaleX, scaleY);
      // With no preview running and nothing ready to render, only the layout is updated. Otherwise
      // startRender stops, re-lays out and (re)starts, because the preview size may change.
      if(!isPreviewStarted && (!isStarted() || surfaceReady == null || device == null)) {
        adjustViewLayout();
      } else {
        startRender();
      }
    }
  }
  
  /**
   * effective camera resolution
   * 
   * @param device
   * @param width
   * @param height
   * @param rotation
   */
  Point getResolution(Camera device, int width, int height, int rotation) {
    Point size;
    // The override is used as given, truncated to int, and is not checked against the sizes the
    // camera supports.
    if (overrideResolution != null) {
      size = new Point((int) overrideResolution.x, (int) overrideResolution.y);
      log.debug("resolution override: " + size.x + "x" + size.y);
    } else {
      size = CameraUtil.fitAvailableResolution(device, width, height, rotation);
    }
    return size;
  }
  
  private void adjustViewLayout() {
    if (viewSize != null && surfaceView != null && device != null) {
      log.trace("adjustViewLayout");
      // Bounds are real pixels after the parent's scale, e.g. a 960x540 view at scale 2 gives
      // 1920x1080.
      final int boundsWidth = (int)(viewSize.x * viewScale.x), boundsHeight = (int)(viewSize.y * viewScale.y);
      // position view independently of parent, and scale changes, since all set up from parent
      surfaceView.setPivotX(0);
      surfaceView.setPivotY(0);
      // Inverse scaling cancels the parent's scale, e.g. 0.5 at scale 2, so the surface's layout
      // size is in real pixels.
      surfaceView.setScaleX(1f / viewScale.x);
      surfaceView.setScaleY(1f / viewScale.y);
      // adjust device resolution according to current orientation
      int rotation = CameraUtil.getCameraDisplayOrientation(getContext(), deviceId, device);
      device.setDisplayOrientation(rotation);
      // effective camera resolution
      Point size = getResolution(device, boundsWidth, boundsHeight, rotation);
      // set resolution
      Camera.Parameters p = device.getParameters();
      p.setPreviewSize(size.x, size.y);
      device.setParameters(p);
      // adjust surface view
      int realWidth, realHeight;
      if (keepAspectRatio) {
        // adjust for aspect ratio
        // set surface view size
        float ratio;
        // At 90 or 270 degrees the image is turned, so the ratio uses height over width: 1280x720
        // at 90 gives 0.5625.
        if(rotation == 0 || rotation == 180) {
          ratio = (float)size.x / size.y;
        } else {
          ratio = (float)size.y / size.x;
        }
        Rect r = GraphicsUtil.fitRect(boundsWidth, boundsHeight, ratio);   
        realWidth = r.right - r.left;
        realHeight = r.bottom - r.top;
        // translate scaled view
        surfaceView.setTranslationX(r.left / viewScale.x);
        surfaceView.setTranslationY(r.top / viewScale.y);
        log.trace("fit aspect ratio: " + boundsWidth + "x" + boundsHeight + " => (" + r.left + "," + r.top + ") " + realWidth + "x" + realHeight
            // debug
            + ", selected resolution: " + size.x + "x" + size.y + " 1:" + ratio);
      } else {
        // just scale to view size
        realWidth = boundsWidth;
        realHeight = boundsHeight;
        log.debug("scale to view: " + realWidth + "x" + realHeight);
      }
      // adjust our size
      surfaceView.setLayoutParams(new FrameLayout.LayoutParams(realWidth, realHeight));
    }
  }
}
