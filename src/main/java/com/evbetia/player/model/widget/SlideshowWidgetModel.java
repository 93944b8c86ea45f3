/*
 * Container widget with shuffle and play-count settings read from JSON, reporting no skip reason.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.widget.base.ContainerWidgetModel;

public class SlideshowWidgetModel extends ContainerWidgetModel<SlideshowWidgetModel> {
  @Expose
  public boolean shuffle = false;
  @Expose
  public int playCount = 0;

  public String getCreativeSkipReason() {
    return null;
  }
}
