package com.evbetia.player.model.graphics;

/**
 * Area fill: a solid color or a gradient.
 */
public interface IFillData extends IGraphicsData {
}
