/*
 * Keeps the ticker's list of title/text entries and expands any template expressions in them.
 * During init, each entry whose title or text may hold an expression has both fields replaced by
 * their evaluated text, and it gets a change listener per field. When a template later produces
 * new content, its listener writes the new string into that same entry object, re-prepares the
 * rolling content from the whole list, and dispatches a content update. The entry list is the
 * state shared by init and the listeners.
 */
package com.evbetia.player.model.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.google.gson.annotations.Expose;
import com.evbetia.player.model.script.TemplateEngine;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.base.rollingtext.RollingTextWidgetModel;
import com.evbetia.player.model.widget.base.rollingtext.TextEntryData;
import com.evbetia.player.model.widget.base.rollingtext.TextEntryListData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TickerWidgetModel extends RollingTextWidgetModel<TickerWidgetModel> {
	
	private static final String TEXT_KEY_FORMAT = "text_%d";
	private static final String TITLE_KEY_FORMAT = "title_%d";
	@Expose
	TextEntryListData textEntries = new TextEntryListData();
	/**
	 * Holds the template lists handed to evaluateTemplate, keyed "title_<pos>" / "text_<pos>" by
	 * the entry's list position; only entries that may contain an expression get keys.
	 */
	private Map<String, List<TemplateEngine.ITemplate>> templates = new HashMap<String, List<TemplateEngine.ITemplate>>();
	
	public List<TextEntryData> getTickerEntries() {
		// Entries can be absent after deserialization, so a null list is replaced with an empty
		// one and callers never see null.
		if (textEntries == null) {
			textEntries = new TextEntryListData();
		}
		return textEntries.getEntries();
	}
	
	@Override
	public void init(int order) {
		super.init(order);
		
		// A NotifyUpdateHandler is installed only when none exists, so a repeated init keeps the
		// handler already in place.
		if (getUpdateHandler() == null) {
			setUpdateHandler(new NotifyUpdateHandler<TickerWidgetModel>(this));
		}
			
		// Cleared first so a repeated init does not keep lists from the previous pass.
		templates.clear();
		List<TextEntryData> entries = getTickerEntries();
		for(final TextEntryData textEntryData : entries) {
            TemplateEngine te = TemplateEngine.instance();
            if (te.mayHaveExpression(textEntryData.title) || te.mayHaveExpression(textEntryData.text)) {
                // indexOf gives the first position whose entry is equal to this one; that position
                // names the map keys.
                int pos = entries.indexOf(textEntryData);

                List<TemplateEngine.ITemplate> titleTemplate = new ArrayList<TemplateEngine.ITemplate>();
                List<TemplateEngine.ITemplate> textTemplate = new ArrayList<TemplateEngine.ITemplate>();
                templates.put(String.format(TITLE_KEY_FORMAT, pos), titleTemplate);
                templates.put(String.format(TEXT_KEY_FORMAT, pos), textTemplate);

                // The expanded text overwrites the stored field, so after this pass the entry
                // holds the result rather than the expression text.
                textEntryData.title = evaluateTemplate(textEntryData.title, getTitleListener(textEntryData), titleTemplate).toString();
                textEntryData.text = evaluateTemplate(textEntryData.text, getTextListener(textEntryData), textTemplate).toString();
            }
		}
		
		// Runs once, after every entry has been expanded, so the first prepared content already
		// holds evaluated text.
		prepareContent(getTickerEntries(), false);
	}
	
	private TemplateEngine.ITemplateListener getTitleListener(final TextEntryData textEntryData) {
		return new WidgetModel<TickerWidgetModel>.TemplateChangeListener() {

			@Override
			protected void onContentChange( CharSequence content) {
				textEntryData.title = content.toString();
				prepareContent(getTickerEntries(), false);
				dispatchUpdate(ModelUpdateInfo.UPDATE_CONTENT);
			}
			
		};
		
	}
	
	private TemplateEngine.ITemplateListener getTextListener(final TextEntryData textEntryData) {
		return new WidgetModel<TickerWidgetModel>.TemplateChangeListener() {

			@Override
			protected void onContentChange(CharSequence content) {
				textEntryData.text = content.toString();
				prepareContent(getTickerEntries(), false);
				dispatchUpdate(ModelUpdateInfo.UPDATE_CONTENT);
			}
			
		};
	}
	
}
