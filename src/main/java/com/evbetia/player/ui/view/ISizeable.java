package com.evbetia.player.ui.view;

/**
 * Receives the pixel size of the view it is bound to, on every measure pass.
 */
public interface ISizeable {

	void setSize(int width, int height);

}
