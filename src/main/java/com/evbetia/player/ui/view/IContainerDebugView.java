package com.evbetia.player.ui.view;

/**
 * Container view that collects layout statistics for debugging.
 */
public interface IContainerDebugView {

	void resetLayoutStat();

}
