package com.evbetia.player.ui.transition;

/**
 * Collects the readiness of the transitions of a master and its slaves, so that they can run
 * together.
 */
public interface ITransitionMasterSlaveSync {

	/**
	 * Called by each participant when its own transition is ready to run.
	 */
	void onTransitionReady(String slaveModelId);

}
