/*
 * Turns a direction string into a cached DirectionType and appends a list of entries to formatted
 * text. Each entry is its title and text, with interSpacer between them and entrySpacer after. The
 * first append, and the first one after setDirection, reads the shared accelerated setting,
 * adjusts both formats and builds the spacers from spacing. A titlePlacement of "after" puts the
 * text before the title.
 */
package com.evbetia.player.model.widget.base.rollingtext;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.base.ModelData;
import com.evbetia.player.model.text.IFormattedText;
import com.evbetia.player.model.widget.base.DirectionType;
import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.model.widget.base.font.FontManager;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TextListFormatData extends ModelData {

    @Expose
    private TextFormatData titleFormat;
    @Expose
    private TextFormatData textFormat;
    @Expose
    private String titlePlacement;
    @Expose
    private String direction;
    @Expose
    private int spacing;

    /**
     * Cached parse of direction; null means it must be parsed on the next getDirection call.
     */
    private DirectionType directionValue=null;
    /**
     * False until appendFormatted has adjusted the formats and built the spacers.
     */
    boolean isInitialized=false;
    boolean isAccelerated=false;

    /**
     * entrySpacer follows each entry and interSpacer separates title from text; both are built by
     * initSpacers.
     */
    String  entrySpacer;
    String  interSpacer;
    

    /**
     * Parsed once and cached until setDirection. Any value other than "down", "right" or "left"
     * gives UP. The direction must be non-null on the first call.
     */
    public DirectionType getDirection() {
        if (directionValue == null) {
            if (direction.equals("down")) {
                directionValue = DirectionType.DOWN;
            }
            else if (direction.equals("right")) {
                directionValue = DirectionType.RIGHT;
            }
            else if (direction.equals("left")) {
                directionValue = DirectionType.LEFT;
            }
            else {
                directionValue = DirectionType.UP;
            }
        }
        return (directionValue);
    }

    public boolean isVertical() {
        final DirectionType dir = getDirection();
        return (dir.equals(DirectionType.UP) || dir.equals(DirectionType.DOWN));
    }

    public boolean isHorizontal() {
        return !isVertical();
    }

    /**
     * True for RIGHT and DOWN.
     */
    public boolean isPositiveDirection() {
        final DirectionType dir = getDirection();
        return (dir.equals(DirectionType.RIGHT) || dir.equals(DirectionType.DOWN));
    }                          

    public TextFormatData getTitleFormat() {
        return titleFormat;
    }

    public void setTitleFormat(TextFormatData titleFormat) {
        this.titleFormat = titleFormat;
    }

    public TextFormatData getTextFormat() {
        return textFormat;
    }

    public void setTextFormat(TextFormatData textFormat) {
        this.textFormat = textFormat;
    }

    public String getTitlePlacement() {
        return titlePlacement;
    }

    public void setTitlePlacement(String titlePlacement) {
        this.titlePlacement = titlePlacement;
    }
    
    public void setDirection(String direction) {
        this.direction=direction;
        // Both resets make the next getDirection re-parse and the next append rebuild the spacers
        // for the new direction.
        this.directionValue=null;
        this.isInitialized=false;
    }

    public int getSpacing() {
        return spacing;
    }

    /**
     * Spacers already built are kept, so a new spacing only takes effect after initialization runs
     * again.
     */
    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public void appendFormatted(List<TextEntryData> entries, IFormattedText content, boolean stripHtml,
            FontManager fontManager, TextFormatData.IContentFormatter entryTextFormatter) {
        boolean isVertical = isVertical();
        // Runs on the first call and again after setDirection: it reads the accelerated setting,
        // adjusts both formats and builds the spacers. Both titleFormat and textFormat must be
        // non-null.
        if (! isInitialized) {
            isAccelerated = AppContext.getInstance().getSharedStore().isRollingTextAccelerated();
            // text alignment is not supported for horizontal rolling
            if (isAccelerated) {
                if (! isVertical) {
                    titleFormat.textAlign = null;
                    textFormat.textAlign = null;
                }
                titleFormat.createRenderBlocks = true;
                textFormat.createRenderBlocks = true;
            }
            initSpacers();
            isInitialized=true;
        }
        // entries must be non-null.
        int count = entries.size();
        for (int i = 0; i < count; i++) {
            final TextEntryData entry = entries.get(i);
            // In horizontal mode the last entry gets an empty entry spacer, so no gap trails the
            // line; vertical mode keeps a trailing newline.
            appendFormatted(content, entry.title, entry.text, interSpacer, ( !isVertical && i == count-1) ? "" : entrySpacer, stripHtml, fontManager, entryTextFormatter);
        }
    }

    private void initSpacers() {
        final boolean isVertical = isVertical();
        interSpacer = isVertical ? "\n" : " ";
        final String entrySpacerChar;
        if (isVertical) {
            entrySpacerChar = "\n";
        }
        else {
            // Horizontal entries are separated by two U+2005 characters per spacing unit.
            entrySpacerChar = '\u2005'+"\u2005";
        }
        final StringBuilder entrySpacerBuilder = new StringBuilder();
        // The loop runs spacing + 1 times: spacing 2 gives three newlines vertically or six U+2005
        // characters horizontally, and a negative spacing gives an empty spacer.
        for (int i=0; i<=spacing; i++) {
            entrySpacerBuilder.append(entrySpacerChar);
        }
        this.entrySpacer =  entrySpacerBuilder.toString();
    }

    private void appendFormatted(IFormattedText content,String title, String text,String interSpacer, String entrySpacer, boolean stripHtml, FontManager fontManager,
            TextFormatData.IContentFormatter entryTextFormatter) {
        // Any placement other than "after", including null, puts the title first.
        final boolean isBefore = !"after".equals(this.titlePlacement);
        if (isBefore){
            titleFormat.appendFormatted(content,  title,interSpacer, stripHtml, isHorizontal(), fontManager);
            // A null or empty text is replaced by a single space, which is appended together with
            // the entry spacer.
            if (! StringUtils.isEmpty(text)) {
                textFormat.appendFormatted(content,  text,entrySpacer, stripHtml, isHorizontal(), fontManager, entryTextFormatter);
            }
            else {
                textFormat.appendFormatted(content, " ", entrySpacer, stripHtml, isHorizontal(), fontManager, entryTextFormatter);
            }
        } else {
            // In "after" mode the text is passed as it is even when empty; only a missing title is
            // replaced by a space.
            textFormat.appendFormatted(content,  text,interSpacer, stripHtml, isHorizontal(), fontManager, entryTextFormatter);
            if (! StringUtils.isEmpty(title)) {
                titleFormat.appendFormatted(content,  title,entrySpacer, stripHtml, isHorizontal(), fontManager);
            }
            else {
                titleFormat.appendFormatted(content, " ", entrySpacer, stripHtml, isHorizontal(), fontManager);
            }
        }
    }
}
