/*
 * Static entry point for real-time debug tracing. Actions go to an optional handler installed
 * through setHandler. The overload with a requester also sends them to the clock trace when
 * clock-sync mode is on and the clock traces that requester. isActive tells callers whether either
 * sink would record anything.
 */
package com.evbetia.player.app;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.util.NTPClock;

public class RtDebug {

  /**
   * Volatile so that a handler set on one thread is seen on others; each method copies it to a
   * local, so a concurrent reset to null cannot happen between the check and the call.
   */
  static volatile RtDebugHandler rtHandler;

  public static void setAction(String action) {
    RtDebugHandler handler = rtHandler;
    if (handler != null) {
      handler.setAction(action);
    }
  }

  public static void setAction(Object requester, String action) {
    RtDebugHandler handler = rtHandler;
    if (handler != null) {
      // Prefixes the class's simple name; for example, a Foo requester with action "play" logs
      // "Foo.play".
      handler.setAction(requester.getClass().getSimpleName() + "." + action);
    }

    NTPClock.ClockInfo clock = AppContext.getInstance().getClockInfo();
    if (AppContext.getInstance().isClockSyncMode() && clock.isClockTrace(requester)) {
      clock.trace(requester, action);
    }
  }

  public static boolean isActive(Object requester) {
    return rtHandler != null || (AppContext.getInstance().isClockSyncMode() && AppContext.getInstance().getClockInfo()
      .isClockTrace(requester));
  }

  public static void setHandler(RtDebugHandler handler) { // null is valid value
    rtHandler = handler;
  }

}
