/*
 * Dialog preference for the server setting, stored as one persisted string that ServerSettingModel
 * parses and produces. onBindDialogView fills the radio group and the custom url fields from the
 * stored model, and onDialogClosed builds a model from the dialog and stores it only when the
 * dialog was confirmed, the value differs and the change listener accepts it. TYPE_BUTTONS maps
 * the model type index to a button id for showing, and back for saving.
 */
package com.evbetia.player.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.evbetia.player.R;
import com.evbetia.player.app.store.models.ServerSettingModel;

/**
 * Server set the player works with ("serverConfiguration"): production, production EU, test,
 * development, or a custom set given by its content and reports server urls.
 */
public class ServerPreference extends DialogClosablePreference {

	/**
	 * Radio button of each server type, indexed by {@link ServerSettingModel#getType()}.
	 */
	private static final int[] TYPE_BUTTONS = {
			R.id.productionEndpoint,
			R.id.testEndpoint,
			R.id.debugEndpoint,
			R.id.customEndpoint,
			R.id.productionEuEndpoint};

	private RadioGroup endpointGroup;
	private EditText contentServerPath;
	private EditText reportsServerPath;

	public ServerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.server_pref);
	}

	/**
	 * Parses the persisted string on each call, passing null when nothing is stored yet.
	 */
	public ServerSettingModel getModel() {
		return new ServerSettingModel(getPersistedString(null));
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		endpointGroup = (RadioGroup) view.findViewById(R.id.serverEndpointGroup);
		contentServerPath = (EditText) view.findViewById(R.id.contentServerPath);
		reportsServerPath = (EditText) view.findViewById(R.id.reportsServerPath);
		final View contentServerRow = view.findViewById(R.id.contentServerRow);
		final View reportsServerRow = view.findViewById(R.id.reportsServerRow);
		endpointGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int visibility = checkedId == R.id.customEndpoint ? View.VISIBLE : View.GONE;
				contentServerRow.setVisibility(visibility);
				reportsServerRow.setVisibility(visibility);
			}
		});
		// the listener above sets the rows' visibility for the checked type
		ServerSettingModel model = getModel();
		// The type is used as an index into TYPE_BUTTONS, e.g. type 3 checks customEndpoint. The
		// custom urls are filled in even while their rows are hidden, so they reappear when custom
		// is chosen.
		endpointGroup.check(TYPE_BUTTONS[model.getType()]);
		contentServerPath.setText(model.getCustomContentUrl());
		reportsServerPath.setText(model.getCustomReportsUrl());
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			int type = ServerSettingModel.TYPE_PROD;
			// The index of the checked button becomes the type, e.g. productionEuEndpoint gives 4;
			// with no matching button the type stays TYPE_PROD.
			for (int i = 0; i < TYPE_BUTTONS.length; i++) {
				if (TYPE_BUTTONS[i] == endpointGroup.getCheckedRadioButtonId()) {
					type = i;
				}
			}
			// The custom urls are taken whatever type is chosen, so they are stored with the other
			// types too.
			ServerSettingModel model = new ServerSettingModel(type,
					contentServerPath.getText().toString(), reportsServerPath.getText().toString());
			// An unchanged value is neither stored nor announced, and the change listener can veto
			// the new one; notifyChanged refreshes the shown preference.
			if (!model.equals(getModel()) && callChangeListener(model.getValue())) {
				persistString(model.getValue());
				notifyChanged();
			}
		}
		super.onDialogClosed(positiveResult);
	}
}
