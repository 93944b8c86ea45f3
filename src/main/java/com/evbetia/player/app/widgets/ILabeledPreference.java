package com.evbetia.player.app.widgets;

/**
 * A preference with its own display text for the stored value.
 */
public interface ILabeledPreference {

	String getValueLabel();
}
