/*
 * Text widget that turns its configured content into the formatted text used for display. init
 * takes one of two sources: base64-decoded text-flow XML from textFormatSettings, or the plain
 * text with default font settings and platform line endings. The source goes through the template
 * engine. apply then either parses the XML with TextFlowHandler or underlines the plain text where
 * needed and passes it to the applyExtendedFormat hook. When a template's content changes later,
 * changeListener reapplies it without resetting the format and dispatches a content update.
 */
package com.evbetia.player.model.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.google.gson.annotations.Expose;
import com.evbetia.player.model.script.TemplateEngine;
import com.evbetia.player.model.text.IFormattedString;
import com.evbetia.player.model.text.IFormattedText;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.widget.base.TextFlowHandler;
import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.model.widget.base.TextFormatWidgetModel;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.util.Strings;
import com.evbetia.util.OsUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.input.CharSequenceReader;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class TextWidgetModel extends TextFormatWidgetModel<TextWidgetModel> {
  @Expose protected String text;
  @Expose protected TextFormatData textFormat;
  @Expose protected String textFormatSettings;
  protected boolean disablePadding = false;
  private CharSequence formattedText;
  protected boolean enableLineAdjustment = true;

  private List<TemplateEngine.ITemplate> templates = new ArrayList<>(1);
  /**
   * Fired by the templates registered in init; passing false for isInit keeps the default format
   * that the text flow chose during init.
   */
  WidgetModel<TextWidgetModel>.TemplateChangeListener changeListener = new WidgetModel<TextWidgetModel>.TemplateChangeListener() {
    @Override
    protected void onContentChange(CharSequence content) {
      apply(content, false);
      dispatchUpdate(ModelUpdateInfo.UPDATE_CONTENT);
    }
  };

  public void setTextFormat(TextFormatData textFormat) {
    this.textFormat = textFormat;
  }

  public TextFormatData getTextFormat() {
    // Never null, but a default built here is not stored, so changes made to it are lost.
    return textFormat != null ? textFormat : new TextFormatData();
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public CharSequence getFormattedText() {
    return formattedText != null ? formattedText : "";
  }

  public void setFormattedText(CharSequence formattedText) {
    // Null is stored as an empty string, so getFormattedText never returns null.
    this.formattedText = formattedText == null ? "" : formattedText;
  }

  public boolean hasTextFlow() {
    return textFormatSettings != null;
  }

  public void init(int order) {
    super.init(order);

    try {
      String source;
      if (this.textFormatSettings != null) {
        source = new String(Strings.base64Decode(this.textFormatSettings), Strings.UTF8);
      } else {
        // Defaults apply only when no family is set: an empty family with a null size becomes
        // Arial 36, an empty family with size 20 becomes Arial 20, and a set family keeps a null
        // size.
        if(StringUtils.isEmpty(this.textFormat.fontFamily)) {
          this.textFormat.fontFamily = "Arial";
          if(this.textFormat.fontSize == null) {
            this.textFormat.fontSize = 36;
          }
        }

        // Line breaks are normalised: "a\r\nb" becomes "a\nb", then the platform line separator
        // replaces each "\n".
        source = getText().replace("\r", "");
        source = source.replace("\n", System.getProperty("line.separator"));
      }

      // A notify handler is installed only if none exists; a subclass may replace it after this
      // init returns.
      if(getUpdateHandler() == null) {
        setUpdateHandler(new NotifyUpdateHandler<>(this));
      }

      CharSequence content = evaluateTemplate(source, changeListener, templates);
      apply(content, true);

    } catch (Exception ex) {
      // A failure in decoding or templating is logged and shown as the widget's error text instead
      // of propagating.
      logError("error parsing text", ex);
      setErrorText("error parsing text " + ex);
    }
  }

  private void apply(CharSequence source, boolean isInit) {
    try {
      if (this.textFormatSettings != null) {
        applyTextFlow(source, isInit);
      } else {
        applyText(source, isInit);
      }
    } catch (Exception ex) {
      logError("error parsing text", ex);
      setErrorText("error parsing text " + ex);
    }
  }

  private void applyText(CharSequence text, boolean isInit) throws Exception {
    CharSequence formattedText;
    // Underline is added as a span only on Android, and only when textDecoration is exactly
    // "underline".
    if (OsUtil.isAndroid() && ObjectUtils.equals(getTextFormat().textDecoration, "underline")) {
      IFormattedString content = IFormattedText.FACTORY.createString(text);
      content.setUnderline(0, content.length());
      formattedText = content;
    } else {
      formattedText = text;
    }

    formattedText = applyExtendedFormat(formattedText);
    setFormattedText(formattedText);
  }


  private void applyTextFlow(CharSequence textFlow, boolean isInit) throws Exception {
    // Fonts named in the markup are resolved through the root's screen font manager, so the root
    // must have had setup called.
    TextFlowHandler handler = new TextFlowHandler(getRoot().getScreen().getFontManager());
    SAXParserFactory factory = SAXParserFactory.newInstance();
    SAXParser parser = factory.newSAXParser();
    XMLReader reader = parser.getXMLReader();
    reader.setContentHandler(handler);
    // external entities are never loaded from the text flow markup
    reader.setEntityResolver(new EntityResolver() {
      @Override
      public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
      }
    });
    InputSource input = new InputSource(new CharSequenceReader(textFlow));
    reader.parse(input);

    // Only the first application takes the markup's default format; later template changes replace
    // the content but keep that format.
    if (isInit) {
      textFormat = handler.getDefaultFormat();
      if(textFormat.fontFamily == null) {
        textFormat.fontFamily = "Arial";
      }
      if(textFormat.verticalAlign == null) {
        textFormat.verticalAlign = "top";
      }
    }

    setFormattedText(handler.getContent());
  }

  public void markAccessed() {
    super.markAccessed();
  }

  /**
   * Hook for subclasses, used only on the plain-text path; here it returns the text unchanged.
   */
  protected CharSequence applyExtendedFormat(CharSequence formattedText) {
    return formattedText;
  }

  public boolean isDisablePadding() {
    return disablePadding;
  }

  public boolean isEnableLineAdjustment() {
    return enableLineAdjustment;
  }

  /**
   * Empty here; QueueWidgetModel overrides it to reload its number.
   */
  public void updateText() {
  }
}
