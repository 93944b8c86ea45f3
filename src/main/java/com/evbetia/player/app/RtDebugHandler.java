package com.evbetia.player.app;

/**
 * Receives the runtime debug actions reported through {@link RtDebug}.
 */
public interface RtDebugHandler {
  void setAction(String action);
}
