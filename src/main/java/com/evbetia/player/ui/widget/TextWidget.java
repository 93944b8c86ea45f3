/*
 * Shows the model's formatted text in a platform text view. A full update creates the view once
 * and then applies the format, the render size and any root scale already known before setting the
 * content, while a content-only update just replaces the text. updateScale stores the root scale
 * so that a view created later still receives it.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.TextWidgetModel;
import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.view.ITextView;
import com.evbetia.player.ui.widget.base.IScalable;
import com.evbetia.player.ui.widget.base.WidgetBase;

public class TextWidget extends WidgetBase<TextWidgetModel> implements IScalable {

	private ITextView textView;

	/**
	 * 0 means no scale has arrived yet; updateItemView skips updateRenderScale until both values
	 * are non-zero.
	 */
	float rootScaleX = 0.F;
	float rootScaleY = 0.F;

	@Override
    protected void updateItemView(ModelUpdateInfo<? extends TextWidgetModel> updateInfo) {
		
		if (updateInfo.hasUpdate()) {

			// UPDATE_CONTENT: content-only update
			if (updateInfo.getUpdateType() != ModelUpdateInfo.UPDATE_CONTENT) {

				// Non-content updates reapply the full format. The UPDATE_CONTENT branch only swaps
				// content and relies on an earlier full update having created textView.
				super.updateItemView (updateInfo);

                final TextWidgetModel model = getModel();
                final boolean disablePadding = model.isDisablePadding();

                if (textView == null) {
					
					textView = Platform.UI.createTextDisplay(getPresenterView(), disablePadding);
					
					addViewWithMargins(textView);
				}
				
				textView.setSingleLine(false);

				final TextFormatData textFormat = model.getTextFormat ();
				boolean lineAdjustment = model.isEnableLineAdjustment();
				final boolean hasTextFlow = model.hasTextFlow();

				// Padding is dropped when it is disabled or when the text flows, and line
				// adjustment applies only without text flow.
				this.textView.setTextFormat(model.getRoot().getScreen().getFontManager(), textFormat, model.getRoot().isFontSupportEnabled(), (disablePadding || hasTextFlow), lineAdjustment && !hasTextFlow);
				this.textView.setRenderDimensions(model.getWidth(), model.getHeight());

				if (rootScaleX != 0 && rootScaleY != 0) {
					this.textView.updateRenderScale (rootScaleX, rootScaleY);
				}

				textView.setContent(getModel().getFormattedText ());

			} else {
				logTrace("text widget content update");

				textView.setContent(getModel().getFormattedText ());
			}
		}
	}

    protected boolean enableLineAdjustment() { return true; }

    public ITextView getTextView () {

        return textView;
    }

    @Override
    public void updateScale(float rootScaleX, float rootScaleY) {

		// A repeated identical scale is ignored, so the view is re-rendered only on an actual
		// change.
		if (rootScaleX != this.rootScaleX || rootScaleY != this.rootScaleY) {
			this.rootScaleX = rootScaleX;
			this.rootScaleY = rootScaleY;

			if (textView != null) {
				textView.updateRenderScale(rootScaleX, rootScaleY);
			}
		}
    }
}
