/*
 * Text widget that shows the model's time, formatted by the model's DatePrinter. updateItemView
 * creates the text view once, applies the text format and renders the current time. Unless the
 * model is a still clock, start() creates and starts a UI invoker that runs updateTime, and stop()
 * cancels it.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.update.IUpdateInvoker;
import com.evbetia.player.model.widget.ClockWidgetModel;
import com.evbetia.player.model.widget.TextWidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.view.ITextView;
import com.evbetia.player.ui.widget.base.WidgetBase;

import java.util.Date;

import org.apache.commons.lang3.time.DatePrinter;

public class ClockWidget extends WidgetBase<TextWidgetModel> {

    IUpdateInvoker timeUpdater;
    private ITextView textView;
    DatePrinter dateFormat;

    @Override
    protected void updateItemView(
            final ModelUpdateInfo<? extends TextWidgetModel> updateInfo) {

        super.updateItemView(updateInfo);

        // The text view is created and attached only on the first update; later updates reuse it.
        if (textView == null) {
            textView = Platform.UI.createUITextView(getPresenterView());
            addViewWithMargins(textView);
        }

        TextWidgetModel model = getModel();

        // dateFormat must be set before updateTime runs, because getTimeText uses it whenever the
        // model has a time.
        dateFormat = ((ClockWidgetModel) model).getDateTimeFormat();

        textView.setSingleLine(true);
        textView.setTextFormat(model.getRoot().getScreen().getFontManager(),
                model.getTextFormat(), model.getRoot().isFontSupportEnabled(),
                model.isDisablePadding(), false);

        updateTime();

    }

    protected String getTimeText() {
        String text;

        final Date time = ((ClockWidgetModel) getModel()).getTime();

        if (time != null) {
            text = dateFormat.format(time);
        } else {
            // A null model time renders as empty text and never reaches the formatter.
            text = "";
        }

        return text;

    }

    protected void updateTime() {
        textView.setContent(getTimeText());
    }

    @Override
    public void start() {
        // Calling start() again while already started does nothing, so no second invoker is
        // created.
        if (!isStarted()) {
            super.start();
            if (!((ClockWidgetModel) getModel())
                    .isStillClock()) {
                {
                    timeUpdater = Platform.INSTANCE
                            .createUIInvoker(new Runnable() {
                                @Override
                                public void run() {
                                    updateTime();
                                }
                            }, 1000, true);
                    timeUpdater.setSuppressSubsequentTraces(true);
                    timeUpdater.start();
                }
            }
        }
    }

    @Override
    public void stop() {
        // The invoker is stopped and cleared before super.stop(), so a later start() creates a
        // fresh one.
        if (timeUpdater != null) {
            timeUpdater.stop();
            timeUpdater = null;
        }
        super.stop();
    }

}
