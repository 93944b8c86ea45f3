package com.evbetia.player.model.graphics;

/**
 * Graphics (fill, stroke) description received with the widget content; objectType names its
 * kind, see GraphicsDataFactory.
 */
public interface IGraphicsData {

    String getObjectType();
}
