package com.evbetia.player.model.graphics;

/**
 * Frame (border) stroke.
 */
public interface IStrokeData extends IGraphicsData {

    /**
     * @return the frame width in pixels
     */
    int getFrameWidth();
}
