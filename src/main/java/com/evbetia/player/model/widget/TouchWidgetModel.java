package com.evbetia.player.model.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.widget.base.TouchData;
import com.evbetia.player.model.widget.base.WebPopupProperties;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.ui.widget.IWidget;
import com.evbetia.player.ui.widget.TouchWidget;
import com.evbetia.player.ui.widget.base.IClicksReporter;

/**
 * Clickable area over a widget that performs the widget's touch action (see TouchWidget). It
 * takes the target widget's place and the action settings of its touch data; the clicks are
 * also counted by the target widget when its touch data asks to report them.
 */
public class TouchWidgetModel extends WidgetModel<TouchWidgetModel> {

    public String action;
    public String targetCreativeKey;
    public String targetSlideshowId;
    /** seconds */
    public Long slideshowPauseDuration;
    public IClicksReporter clicksReporter;
    private WebPopupProperties webPopup;
    private boolean hasTouchData;

    public TouchWidgetModel() {
    }

    /**
     * @param touchData touch settings, null for none yet (see updateTouchData)
     * @param target    widget whose area is covered
     * @param widget    widget shown for the target, null if none
     */
    public TouchWidgetModel(TouchData touchData, WidgetModel<?> target, IWidget<?> widget) {
        left = target.left;
        top = target.top;
        width = target.width;
        height = target.height;
        name = target.name;
        setParent(target.getParent());
        setRoot(target.getRoot());
        setUpdateHandler(new NotifyUpdateHandler<TouchWidgetModel>(this));
        assignTouchData(touchData, widget);
    }

    /**
     * A touch widget of its own takes the settings of its touch data.
     */
    @Override
    public void init(int order) {
        if (!isInitialized()) {
            super.init(order);
            if (getUpdateHandler() == null) {
                setUpdateHandler(new NotifyUpdateHandler<TouchWidgetModel>(this));
            }
            if (touch != null) {
                assignTouchData(touch, null);
            }
        }
    }

    /**
     * Switches to the touch settings of another widget shown in the same area (a slideshow item).
     */
    public void updateTouchData(TouchData touchData, IWidget<?> widget) {
        assignTouchData(touchData, widget);
        dispatchUpdate(ModelUpdateInfo.UPDATE_CONTENT);
    }

    private void assignTouchData(TouchData touchData, IWidget<?> widget) {
        hasTouchData = touchData != null;
        action = hasTouchData ? touchData.action : null;
        targetCreativeKey = hasTouchData ? touchData.targetCreativeKey : null;
        targetSlideshowId = hasTouchData ? touchData.targetSlideshowId : null;
        slideshowPauseDuration = hasTouchData ? touchData.slideshowPauseDuration : null;
        webPopup = hasTouchData ? touchData.webPopup : null;
        clicksReporter = hasTouchData && touchData.reportClicks && widget instanceof IClicksReporter
                ? (IClicksReporter) widget : null;
    }

    public WebPopupProperties getWebPopup() {
        return webPopup;
    }

    /**
     * @return true when a click does something: it is reported, or the action has what it needs
     * (a creative action always raises the touch event)
     */
    public boolean hasAnyEffect() {
        if (!hasTouchData) {
            return false;
        }
        if (clicksReporter != null) {
            return true;
        }
        if (action == null || TouchWidget.ACTION_CREATIVE.equals(action)) {
            return true;
        }
        if (TouchWidget.ACTION_SLIDESHOW_PAUSE.equals(action)) {
            return targetSlideshowId != null && slideshowPauseDuration != null;
        }
        if (action.startsWith(TouchWidget.ACTION_SLIDESHOW_PREFIX)) {
            return targetSlideshowId != null;
        }
        return TouchWidget.ACTION_OPEN_WEB_PAGE.equals(action) && webPopup != null;
    }
}
