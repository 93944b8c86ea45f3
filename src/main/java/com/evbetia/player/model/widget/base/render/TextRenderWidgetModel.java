/*
 * A text widget that displays the string passed as render data, while the inherited text field
 * serves as the pattern. Padding and line adjustment are switched off in the constructor.
 */
package com.evbetia.player.model.widget.base.render;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.widget.TextWidgetModel;
import com.evbetia.player.model.widget.base.IRenderTargetModel;
import com.evbetia.player.model.widget.base.SocialMessageFormat;

public class TextRenderWidgetModel extends TextWidgetModel implements IRenderTargetModel {
    
    @Expose
    SocialMessageFormat messageFormat;
    String renderText;
   
    
    public TextRenderWidgetModel() {
        super();
        disablePadding=true;
        enableLineAdjustment=false;
    }
    
    @Override
    public void setRenderData(Object data, String displayLabel, String cachePrefix, String id) {
        // data must be a String or null, otherwise the cast throws ClassCastException.
        renderText=(String)data;
    }
    
    @Override
    protected CharSequence applyExtendedFormat(CharSequence formattedText) {
        // messageFormat is applied only when it is set and non-empty and the text is non-empty; in
        // every other case the text is returned unchanged.
        return messageFormat!=null && !messageFormat.isEmpty() && formattedText!=null && formattedText.length()>0 ?
                messageFormat.apply(formattedText,textFormat,getRoot().getScreen().getFontManager() ) :
                formattedText;
    }
    
    public String getPattern() {
        return text;
    }
    
    @Override
    public String getText(){
        // Before any render data arrives, the widget shows an empty string.
        return renderText!=null ? renderText : "";
    }
}
