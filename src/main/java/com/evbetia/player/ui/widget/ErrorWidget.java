package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.ErrorWidgetModel;
import com.evbetia.player.ui.widget.base.WidgetBase;

/**
 * Shows an error box in place of a widget. For an ErrorWidgetModel the text is the model's error.
 * For a model that has no widget, or whose widget could not be created, it is the message given
 * here; the model is then of another type, so it is used only through the base class.
 */
public class ErrorWidget extends WidgetBase<ErrorWidgetModel> {

	private final String errorMessage;

	public ErrorWidget() {
		this(null);
	}

	public ErrorWidget(String errorMessage) {
		this.errorMessage = errorMessage;
		if (errorMessage != null) {
			logError(errorMessage);
		}
	}

	@Override
	protected void updateItemView(ModelUpdateInfo<? extends ErrorWidgetModel> updateInfo) {
		super.updateItemView(updateInfo);
		// Without a message the base class shows the model's error text.
		if (errorMessage != null) {
			setViewError(errorMessage);
		}
	}
}
