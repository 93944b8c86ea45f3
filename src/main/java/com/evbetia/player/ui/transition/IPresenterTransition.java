package com.evbetia.player.ui.transition;

import com.evbetia.player.ui.IModelPresenter;
import com.evbetia.player.ui.view.IContainerView;

/**
 * Swaps two presenters in a container view with an animated transition. It waits until the
 * outgoing presenter is suspended and the incoming one is prepared, runs the animations and then
 * tells the end listener.
 */
public interface IPresenterTransition {

	ITransitionDefinition createDefaultDefinition();

	/**
	 * A zero or negative duration gives the default duration.
	 */
	ITransitionDefinition createDefaultDefinition(long duration);

	ITransitionDefinition createDefaultDefinition(TransitionConf conf);

	/**
	 * Platform drawable that covers the swap of two items which cannot fade into each other; may
	 * be null.
	 */
	void setBackground(Object background);

	Object getBackground();

	/**
	 * With effects disabled the items are swapped without animation.
	 */
	void setEffectsEnabled(boolean effectsEnabled);

	boolean getEffectsEnabled();

	/**
	 * Cancels a running transition and drops its presenters and end listener.
	 */
	void reset();

	/**
	 * Either presenter may be null.
	 */
	void invoke(IContainerView parentView, ITransitionEndListener listener, ITransitionDefinition transitionDef,
			IModelPresenter<?> from, IModelPresenter<?> to);

	/**
	 * Called by the external sync once all its participants are ready.
	 */
	void onExternalReady();

	/**
	 * From now on each transition also waits for the given sync.
	 */
	void setExternalSync(ITransitionMasterSlaveSync sync, String slaveModelId);

	ITransitionMasterSlaveSync getExternalSync();

}
