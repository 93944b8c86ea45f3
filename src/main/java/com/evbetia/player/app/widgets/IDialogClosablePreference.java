package com.evbetia.player.app.widgets;

import android.preference.Preference;

/**
 * A preference edited in a dialog, telling when its dialog has closed (e.g. to refresh its title).
 */
public interface IDialogClosablePreference {

	void setOnDialogCloseListener(Preference.OnPreferenceClickListener listener);
}
