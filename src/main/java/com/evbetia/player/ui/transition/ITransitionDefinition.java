package com.evbetia.player.ui.transition;

/**
 * The animations of one transition, with its type and configuration. The default animations last
 * 1000 ms unless a duration is given.
 */
public interface ITransitionDefinition {

	void createDefaultInAnimation();

	void createDefaultInAnimation(long durationMs);

	void createDefaultOutAnimation();

	void createDefaultOutAnimation(long durationMs);

	TransitionType getTransitionType();

	TransitionConf getTransitionConf();

}
