/*
 * Application base that keeps one foreground flag from activity lifecycle callbacks: start and
 * resume set it true, while pause, stop and destroy set it false. Create and save-state events
 * leave it unchanged. The last callback from any activity wins, so when one activity stops after
 * another has resumed, the flag ends up false.
 */
package com.evbetia.player.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public abstract class LifecycleAwareApp extends Application implements Application.ActivityLifecycleCallbacks {

  /**
   * Boxed flag, false until the first lifecycle callback arrives.
   */
  private Boolean isAppInForeground = false;

  protected void setIsAppInForeground(Boolean isAppInForeground) {
    this.isAppInForeground = isAppInForeground;
  }

  protected Boolean getAppInForeground() {
    return isAppInForeground;
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

  }

  @Override
  public void onActivityStarted(Activity activity) {
    setIsAppInForeground(true);
  }

  @Override
  public void onActivityResumed(Activity activity) {
    setIsAppInForeground(true);
  }

  @Override
  public void onActivityPaused(Activity activity) {
    setIsAppInForeground(false);
  }

  @Override
  public void onActivityStopped(Activity activity) {
    setIsAppInForeground(false);
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    setIsAppInForeground(false);
  }
}
