/*
 * Shape widget whose JSON shapeData names a shape; getShapeId maps that name to the ShapeId enum
 * and caches the result.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.ModelData;
import com.evbetia.player.model.widget.base.WidgetModel;

public class ShapeWidgetModel extends WidgetModel<ShapeWidgetModel> {
  @Expose private ShapeData shapeData;
  ShapeId shapeId = null;

  public ShapeData getShapeData() {
    return shapeData;
  }

  public void setShapeData(ShapeData shapeData) {
    this.shapeData = shapeData;
  }

  public ShapeId getShapeId() {
    // A failed lookup leaves shapeId null, so each later call tries again and logs again.
    if(shapeId == null) {
      try {
        // Names match exactly: "circle" resolves, while "Circle" or an unknown name makes valueOf
        // throw, which is logged below.
        shapeId = shapeData == null || shapeData.shapeId == null ? null : ShapeId.valueOf(shapeData.shapeId);
      } catch(Exception e) {
        logError("Unknown shape " + (shapeData != null ? shapeData.shapeId : "null.null") + ", please update player");
      }

      if(shapeId == null) {
        logError("no shapeId, wont display");
      }
    }

    return shapeId;
  }

  public static class ShapeData extends ModelData {
    @Expose
    public String data;
    @Expose
    public String shapeId;
    @Expose
    public String shapeType;
  }

  public enum ShapeId {
    box, square, triangleUp, triangleDown, triangleLeft, triangleRight, oval, circle,
    line, lineLeft, lineTop, lineBottom, rightArrow, leftArrow, downArrow, upArrow,
    circarrowleftdown, circarrowrightdown
  }
}
