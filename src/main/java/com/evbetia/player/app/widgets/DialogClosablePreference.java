package com.evbetia.player.app.widgets;

import android.content.Context;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * Dialog preference that calls its close listener after the dialog has closed, whichever button
 * closed it. Subclasses store their value in onDialogClosed before calling super.
 */
public abstract class DialogClosablePreference extends DialogPreference implements IDialogClosablePreference {

	private Preference.OnPreferenceClickListener onDialogCloseListener;

	public DialogClosablePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setOnDialogCloseListener(Preference.OnPreferenceClickListener listener) {
		onDialogCloseListener = listener;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (onDialogCloseListener != null) {
			onDialogCloseListener.onPreferenceClick(this);
		}
	}
}
