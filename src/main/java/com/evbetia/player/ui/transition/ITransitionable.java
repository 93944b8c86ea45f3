/*
 * Contract for an element that takes part in a transition. It reports which transition types it
 * accepts in each direction, and it reports finished preparation or suspension through the nested
 * listener callbacks.
 */
package com.evbetia.player.ui.transition;

public interface ITransitionable {

	boolean canTransitFrom(TransitionType type);
    boolean canTransitTo(TransitionType type);
	
    void prepareTransitionTo(final OnPrepareListener onPrepare, final TransitionType type, TransitionConf settings);
    void prepareTransitionFrom(OnSuspendListener onSuspend, TransitionType type);
    
    void beforeTransitionTo(TransitionType type);
    void beforeTransitionFrom(TransitionType type);
	 
	interface OnPrepareListener {
		void onPrepared(ITransitionable transitionable);
	}
	
	interface OnSuspendListener {
		void onSuspended(ITransitionable transitionable);
	}

}
