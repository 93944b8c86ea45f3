package com.evbetia.player.model.widget.base.render;

import com.evbetia.player.model.widget.ClockWidgetModel;

/**
 * Text render widget showing the date of a social entry. The render data is the date in ms, and
 * the widget text is the date pattern, as in the clock widget (including "Time ago").
 */
public class DateRenderWidgetModel extends TextRenderWidgetModel {

    @Override
    public void setRenderData(Object data, String displayLabel, String cachePrefix, String id) {
        Long date = (Long) data;
        String dateText = date != null ? ClockWidgetModel.getDateTimeFormat(getPattern()).format(date.longValue()) : null;
        super.setRenderData(dateText, displayLabel, cachePrefix, id);
    }
}
