package com.evbetia.player.ui.transition;

/**
 * A participant in a master/slave transition sync. Slaves name their master by its model id and
 * step only when the master does.
 */
public interface ITransitionMasterSlave {

	/**
	 * Model id of the master, blank for a master or an unsynced participant.
	 */
	String getMasterId();

	String getModelId();

	boolean isSlave();

	IPresenterTransition getTransition();

	/**
	 * Begins the next (or, with backward, the previous) transition under the given sync.
	 */
	void startTransition(ITransitionMasterSlaveSync sync, boolean backward);

	/**
	 * Called by the sync once every participant is ready.
	 */
	void onExternalReady();

}
