/*
 * Draws a debug overlay into an offscreen ARGB bitmap: a header band with the clock and its sync
 * status, and under it the last 40 reported actions. Each frame copies the bitmap onto a
 * separately supplied canvas. Actions arrive through setAction, which may run on other threads,
 * while onDrawFrame does the drawing; the two share the action lists, guarded by the actions lock.
 * initialize must run before onDrawFrame to create the bitmap, and setCanvas must supply the
 * target canvas; destroy recycles the bitmap.
 */
package com.evbetia.player.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.platform.impl.ui.view.render.ICanvasRenderer;
import com.evbetia.player.util.NTPClock;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.time.FastDateFormat;

public class RtDebugRenderer implements ICanvasRenderer, RtDebugHandler {

  /**
   * Cap on kept actions; older entries are dropped from the head.
   */
  private static final int MAX_LOG_LINES = 40;

  final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
  final Paint blinkPaint = new Paint();
  /**
   * The CLEAR transfer mode makes rectangles drawn with this paint erase to transparent, which
   * wipes a region before it is redrawn.
   */
  final Paint fillPaint = new Paint();
  final Paint textPaint = new Paint();
  final FastDateFormat timeFormat = FastDateFormat.getInstance("HH:mm:ss.SSS");

  int width;
  int height;

  String clockText = "";
  /**
   * Clock second of the last header redraw; the header is repainted only when the second changes.
   */
  long lastDisplaySec = 0;
  final LinkedList<String> actions = new LinkedList<String>();
  final LinkedList<Long> actionTimes = new LinkedList<Long>();
  /**
   * Guarded by the actions lock; setAction sets it and onDrawFrame clears it when it takes a
   * snapshot.
   */
  boolean actionsChanged = false;

  Bitmap drawBitmap;
  Canvas drawCanvas;
  Canvas frameCanvas;

  IAppContext appContext;

  public RtDebugRenderer(IAppContext appContext) {
    textPaint.setSubpixelText(true);
    textPaint.setHinting(Paint.HINTING_ON);
    textPaint.setAntiAlias(true);
    textPaint.setTextSize(28);
    textPaint.setColor(0xffBBBBBB);
    blinkPaint.setAntiAlias(true);
    fillPaint.setColor(Color.TRANSPARENT);
    fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    this.appContext = appContext;
  }

  /**
   * Recycles any previous bitmap first, so it can be called again, for example on a size change.
   */
  public void initialize(int width, int height) {
    destroy();
    this.width = width;
    this.height = height;
    drawBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    drawCanvas = new Canvas(drawBitmap);
  }

  @Override
  public void destroy() {
    if (drawBitmap != null) {
      drawBitmap.recycle();
      drawBitmap = null;
    }
  }

  @Override
  public void pause() { }

  @Override
  public void resume() { }

  @Override
  public void onDrawFrame(long time) throws Exception {
    long localTime = System.currentTimeMillis();
    long clockTime = appContext.getClockTime();
    // Example: a clock time of 12345678 ms gives second 12345, so the header is redrawn at most
    // once per clock second.
    long currentSec = clockTime / 1000;
    boolean needUpdate = currentSec != lastDisplaySec;

    if (needUpdate) {
      lastDisplaySec = currentSec;

      // draw time
      drawCanvas.drawRect(0, 0, width, 68, fillPaint);
      if (appContext.isClockSyncMode()) {
        NTPClock.ClockInfo clockInfo = appContext.getClockInfo();
        // In sync means the clock was updated and the last reply is younger than twice the refresh
        // interval; with an interval of 30, the age must stay under 60.
        boolean isInSync = appContext.isClockUpdated() &&
                clockInfo.clock.getSinceReceived() < appContext.getSharedStore().getClockRefreshInterval() * 2;
        // The circle is coloured on even seconds; on odd seconds the freshly cleared band shows
        // none, so it blinks one second on, one second off.
        if (lastDisplaySec % 2 == 0) {
          blinkPaint.setColor(isInSync ? 0xFF00FF00 : 0xFFFF0000);
        } else {
          blinkPaint.setColor(Color.TRANSPARENT);
        }
        clockText = timeFormat.format(clockTime) + (isInSync ? "" : " (NO SYNC)");
        drawCanvas.drawCircle(22, 22, 20, blinkPaint);
        textPaint.setTextSize(22);
        drawCanvas.drawText(clockText, 48, 30, textPaint);
        textPaint.setTextSize(18);
        if (clockInfo != null) {
          // The offset is local minus clock time, with a plus sign only when local is ahead; for
          // example, local 1500 ahead shows "+1500", and a lag shows its own minus sign.
          drawCanvas.drawText("local time " + timeFormat.format(localTime) + ", comp " + (localTime > clockTime ?
                  "+" : "") + (localTime - clockTime) +
                  ", last sync " +
                  timeFormat.format(clockInfo.getTime() - clockInfo.clock.getSinceReceived()), 10, 64, textPaint);
        } else {
          drawCanvas.drawText("local clock only", 10, 64, textPaint);
        }
      } else {
        blinkPaint.setColor(0xFFFF0000);
        drawCanvas.drawCircle(22, 22, 20, blinkPaint);
        textPaint.setTextSize(22);
        drawCanvas.drawText(timeFormat.format(clockTime) + " (SYNC is OFF)", 48, 30, textPaint);
      }
    }

    // draw last RT actions
    List<String> actionsList = null;
    List<Long> actionTimesList = null;
    // Copies under the lock so drawing happens outside it; null lists mean nothing changed and the
    // previous action area stays as drawn.
    synchronized (actions) {
      if (actionsChanged) {
        actionsList = new ArrayList<String>(actions);
        actionTimesList = new ArrayList<Long>(actionTimes);
        actionsChanged = false;
      }
    }
    if (actionsList != null) {
      // Erases everything below the header band before redrawing the list.
      drawCanvas.drawRect(0, 70, width, height, fillPaint);
      textPaint.setTextSize(12);
      int n = actionsList.size();
      for (int i = n-1; i >= 0; --i) {
        drawLogText(timeFormat.format(actionTimesList.get(i)) + " " + actionsList.get(i), n-i+2);
      }
    }

    // SRC with a transparent colour replaces every pixel of the frame canvas, so nothing from the
    // previous frame remains under the bitmap.
    frameCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
    frameCanvas.scale(1.00001f, 1.00001f); // near-identity scale before drawing the bitmap
    frameCanvas.drawBitmap(drawBitmap, 0, 0, bitmapPaint);
  }

  @Override
  public void setAction(String action) {
    long clockTime = appContext.getClockTime();
    synchronized (actions) {
      actions.add(action);
      actionTimes.add(clockTime);
      // The two lists are appended and trimmed together, so they stay the same length and
      // index-aligned for the snapshot.
      while (actions.size() > MAX_LOG_LINES) {
        actions.removeFirst();
      }
      while (actionTimes.size() > MAX_LOG_LINES) {
        actionTimes.removeFirst();
      }
      actionsChanged = true;
    }
    // Each action is also written to the app log with its clock timestamp.
    AppContext.logger().debug(this, timeFormat.format(clockTime) + " " + action);
  }

  private void drawLogText(String text, int textLine) {
    // Lines are 16 pixels apart, starting from a y of 32.
    drawCanvas.drawText(text, 10, 32 + textLine*16, textPaint);
  }

  public void setCanvas(Canvas canvas) {
    frameCanvas = canvas;
  }

}
