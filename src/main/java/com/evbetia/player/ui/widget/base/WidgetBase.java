/*
 * Base presenter that wraps a widget in a platform container view, sizes and places it from the
 * model, and applies the background image or fill and frame stroke when the model changes.
 * createView builds the view through the superclass and then forces a layout. updateLayout reports
 * false and retries on a later call while no view exists. By default a widget reports an auto
 * duration of zero.
 */
package com.evbetia.player.ui.widget.base;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.IStrokeData;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.ModelPresenterBase;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.widget.IWidget;

import java.io.File;

import org.apache.commons.lang.ObjectUtils;

public abstract class WidgetBase <Model extends WidgetModel<Model>> extends ModelPresenterBase<Model> implements IWidget<Model> {
	boolean isClipChildren = false;
	/**
	 * Once this is set, an unforced updateLayout does nothing and returns false.
	 */
	private boolean layoutInitialized = false;
	/**
	 * Last applied background values, compared with the model so that unchanged values are not
	 * re-sent to the view.
	 */
	protected IFillData backgroundFill;
	protected IStrokeData frameStroke;
	protected File backgroundImage;

	public WidgetBase() {
	}

	@Override
	public IView createView(IView inflationContext, Model model) {
		IView view = super.createView(inflationContext, model);
		updateLayout(true);
		return view;
	}
	
	@Override
	public boolean updateLayout(boolean force) {
		boolean isUpdated = true;
		// Runs on the first call or when forced. A missing view leaves the layout uninitialized so
		// the next call tries again.
		if (!layoutInitialized || force) {
			IContainerView view = getPresenterView();
			if (view != null) {
				initViewLayout(view);
				updatePosition();
				layoutInitialized = true;
				view.setClipChildren(isClipChildren());
			} else {
				isUpdated = false;
				layoutInitialized = false;
			}
		} else
			isUpdated = false;
		return isUpdated;
	}
	
	protected void updatePosition() {
		getPresenterView().setPosition(getModel().getLeft(), getModel().getTop());
	}

	protected void initViewLayout(IContainerView frame) {
		Model model = getModel();
		frame.setDimensions(model.width, model.height);
		initMargins(frame);
	}

	protected void initMargins(IContainerView frame) {
		frame.setUnrestrictedMargins();
	}
	
	@Override
	protected void updateItemView(ModelUpdateInfo<? extends Model> updateInfo) {
		if (updateInfo.hasUpdate()){
			Model model = getModel();
			// ObjectUtils.equals treats two nulls as equal. When the image changes, fill and
			// stroke changes in the same update are not applied; they wait for a later update
			// where the image matches.
			if (!ObjectUtils.equals(model.getBackgroundImage(), backgroundImage)) {
				backgroundImage = model.getBackgroundImage();
				getPresenterView().setBackgroundImage(backgroundImage);
			} else if (!ObjectUtils.equals(model.backgroundFill, backgroundFill) || !ObjectUtils.equals(model.frameStroke, frameStroke)) {//if we should draw background
				backgroundFill = model.backgroundFill;
				frameStroke = model.frameStroke;
				updateBackground();
			}
		}
	}
	
	@Override
	public long getAutoDuration() {
		return 0;
	}

	protected void updateBackground() {
		getPresenterView().setBackground(backgroundFill, frameStroke);
	}

	@Override
	protected IContainerView createPresenterView(IView inflationContext) {
		return Platform.UI.createContainerView(inflationContext);
	}
	
	protected void addViewWithMargins(IView view) {
		getPresenterView().addView(view);
	}

	protected boolean isClipChildren() {
		return isClipChildren;
	}

	protected void setClipChildren(boolean isClipChildren) {
		this.isClipChildren = isClipChildren;
	}

	static protected int getColorValue(int color, float alpha) {
		// Alpha is scaled to 0..255 and placed in the top byte, e.g. alpha 0.5 gives (int) 127.5 =
		// 127, so 0x7F000000 is ORed with color.
		return ((int) (0xff * alpha) << 24) | color;
	}
	
}
