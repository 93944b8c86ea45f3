package com.evbetia.player.ui.view;

/**
 * Container view that shows an input capture and controls it.
 */
public interface InputCaptureView extends IContainerView, InputCapture {

}
