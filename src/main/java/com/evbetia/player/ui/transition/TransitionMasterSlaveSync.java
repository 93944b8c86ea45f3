/*
 * Barrier that waits until the master and every slave report their transition ready, then calls
 * onExternalReady on all of them. Participants are keyed by model id, so two participants with the
 * same id count once.
 */
package com.evbetia.player.ui.transition;

import java.util.ArrayList;
import java.util.HashMap;

public class TransitionMasterSlaveSync implements ITransitionMasterSlaveSync {
	
	private final HashMap<String, IPresenterTransition> notReadyTransitionMap = new HashMap<String, IPresenterTransition>();
	private ArrayList<IPresenterTransition> readyTransitions = new ArrayList<IPresenterTransition>();
	
	public TransitionMasterSlaveSync(final ITransitionMasterSlave master, final ArrayList<ITransitionMasterSlave> slaves) {
		for (ITransitionMasterSlave slave: slaves) {
			notReadyTransitionMap.put(slave.getModelId(), slave.getTransition());
		}
		notReadyTransitionMap.put(master.getModelId(), master.getTransition());
	}

	@Override
	public void onTransitionReady(String slaveModelId) {
		boolean last = false;
		synchronized(notReadyTransitionMap) {
			IPresenterTransition transition = notReadyTransitionMap.remove(slaveModelId);
			if (transition != null) {
				readyTransitions.add(transition);
			}
			// For an unknown or repeated id, remove returns null, so that report can never set
			// last. Only the report that empties the map fires the callbacks, and it does so
			// outside the lock.
			last = transition != null && notReadyTransitionMap.isEmpty();
		}
		if (last) {
			for (IPresenterTransition transition: readyTransitions) {
				transition.onExternalReady();
			}
		}
	}
	
}
