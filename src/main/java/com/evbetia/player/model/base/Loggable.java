/*
 * Forwards every log call to the application-wide logger from AppContext.logger(), passing this
 * object as the reporter so the logger can tag and filter messages per object. isLogDebug and
 * isLogTrace let callers skip building expensive messages when that level is off.
 */
package com.evbetia.player.model.base;

import com.evbetia.player.app.conf.AppContext;

/**
 * Base for classes that log through the application logger with themselves as the reporter (tag).
 */
public abstract class Loggable {

   /**
    * Checked per reporter, so levels can differ between logging objects.
    */
   public boolean isLogDebug() {
      return AppContext.logger().isDebug(this);
   }

   public boolean isLogTrace() {
      return AppContext.logger().isTrace(this);
   }

   public void logTrace(String message) {
      AppContext.logger().trace(this, message);
   }

   public void logDebug(String message) {
      AppContext.logger().debug(this, message);
   }

   public void logDebug(String message, Throwable error) {
      AppContext.logger().debug(this, message, error);
   }

   public void logInfo(String message) {
      AppContext.logger().info(this, message);
   }

   public void logWarning(String message) {
      AppContext.logger().warn(this, message);
   }

   public void logWarning(String message, Throwable error) {
      AppContext.logger().warn(this, message, error);
   }

   public void logError(String message) {
      AppContext.logger().error(this, message);
   }

   public void logError(String message, Throwable error) {
      AppContext.logger().error(this, message, error);
   }
}
