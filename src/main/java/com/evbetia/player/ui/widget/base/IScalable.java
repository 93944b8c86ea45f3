package com.evbetia.player.ui.widget.base;

/**
 * Told the scale from root model units to screen pixels whenever it changes.
 */
public interface IScalable {

	void updateScale(float rootScaleX, float rootScaleY);

}
