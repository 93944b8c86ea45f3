/*
 * Base for widgets that roll a list of text entries, turning them into one formatted character
 * sequence through rollingTextFormat. Subclasses call prepareContent and then read
 * getFormattedContent; getEntryTextFormatter lets them supply a per-entry formatter.
 */
package com.evbetia.player.model.widget.base.rollingtext;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.text.IFormattedText;
import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.model.widget.base.WidgetModel;

import java.util.List;

/**
 *
 * @param <Model> - model type name to instantiate
 */
public abstract class RollingTextWidgetModel<Model extends RollingTextWidgetModel<Model>> extends WidgetModel<Model> {
    @Expose
    public RollingTextFormatData rollingTextFormat;
    private CharSequence formattedContent= "";

    
    /**
     * rollingTextFormat and the root's screen must be available when entries is non-empty.
     */
    protected void prepareContent(List<TextEntryData> entries, boolean stripHtml) {
        if (entries!=null && !entries.isEmpty()) {
            IFormattedText contentBuilder = IFormattedText.FACTORY.create();
            rollingTextFormat.appendFormatted(
                    entries, contentBuilder, stripHtml,
                    getRoot().getScreen().getFontManager(), getEntryTextFormatter());
            this.formattedContent = contentBuilder;
        }
        else {
            // A null or empty list yields a single space rather than empty content.
            this.formattedContent = " ";
        }
    }
    
    public CharSequence getFormattedContent() {
        return formattedContent;
    }

    protected TextFormatData.IContentFormatter getEntryTextFormatter() {
        // No extra per-entry formatting by default.
        return null;
    }
}
