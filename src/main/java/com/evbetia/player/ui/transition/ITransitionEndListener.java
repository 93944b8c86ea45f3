package com.evbetia.player.ui.transition;

import com.evbetia.player.ui.IModelPresenter;

/**
 * Told once when a transition has finished. The listener destroys the outgoing presenter and
 * starts the incoming one.
 */
public interface ITransitionEndListener {

	/**
	 * @param transitionDuration elapsed time of the animations in ms
	 * @param toWasStarted true when the transition already started the incoming presenter
	 */
	void onTransitionEnd(IModelPresenter<?> fromPresenter, IModelPresenter<?> toPresenter,
			long transitionDuration, boolean toWasStarted);

}
