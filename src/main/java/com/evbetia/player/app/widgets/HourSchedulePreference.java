/*
 * entries holds the labels and entryValues the stored strings, matched by index. values is the
 * saved selection. checked mirrors the dialog's boxes and is rebuilt each time the dialog is
 * prepared. On confirm the checked values become the new set, which setValues copies and persists.
 */
package com.evbetia.player.app.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.evbetia.player.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Daily restart times ("HH:MM" values of R.array.playlistRestartValues), several of which can be
 * selected in a multiple choice dialog. Stored as a string set.
 */
public class HourSchedulePreference extends DialogClosablePreference {

	/**
	 * Must match entryValues in length and order, because checked is sized from entryValues but
	 * indexed by the dialog's item positions.
	 */
	private final CharSequence[] entries;
	private final CharSequence[] entryValues;
	private Set<String> values = new HashSet<String>();
	/**
	 * Null until onPrepareDialogBuilder runs; onDialogClosed reads it.
	 */
	private boolean[] checked;

	public HourSchedulePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		entries = context.getResources().getTextArray(R.array.playlistRestartValueNames);
		entryValues = context.getResources().getTextArray(R.array.playlistRestartValues);
	}

	public CharSequence[] getEntries() {
		return entries;
	}

	public CharSequence[] getEntryValues() {
		return entryValues;
	}

	public Set<String> getValues() {
		return values;
	}

	public void setValues(Set<String> values) {
		// Copied, so later changes to the caller's set don't alter the saved selection; every call
		// persists.
		this.values = new HashSet<String>(values);
		persistStringSet(this.values);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		Set<String> defaults = new HashSet<String>();
		for (CharSequence value : a.getTextArray(index)) {
			defaults.add(value.toString());
		}
		return defaults;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// Both paths go through setValues, so an XML default is written at once.
		setValues(restoreValue ? getPersistedStringSet(values) : (Set<String>) defaultValue);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		// Rebuilt from values on each opening, so ticks from a cancelled dialog are dropped; a
		// stored time not in entryValues gets no box and is lost on the next confirm.
		checked = new boolean[entryValues.length];
		for (int i = 0; i < entryValues.length; i++) {
			checked[i] = values.contains(entryValues[i].toString());
		}
		builder.setMultiChoiceItems(entries, checked, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checked[which] = isChecked;
			}
		});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			Set<String> newValues = new HashSet<String>();
			for (int i = 0; i < entryValues.length; i++) {
				if (checked[i]) {
					newValues.add(entryValues[i].toString());
				}
			}
			// The listener receives the complete new set and can refuse it.
			if (callChangeListener(newValues)) {
				setValues(newValues);
				notifyChanged();
			}
		}
		super.onDialogClosed(positiveResult);
	}
}
