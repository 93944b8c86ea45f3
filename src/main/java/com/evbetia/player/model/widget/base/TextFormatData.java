/*
 * Holds one set of text formatting values and applies them to ranges of an IFormattedText. Values
 * come from Gson, from copying another instance with assignFrom or assignNonEmptyFrom, or from
 * setDefaults. Bold, italic and right-to-left flags are derived lazily from the string fields and
 * cached until the next clear or assign. appendFormatted cleans a string, formats it and appends
 * it to a buffer, optionally through an IContentFormatter. format styles the whole tail of a
 * buffer, while applyFormat styles regex matches or a range only where this format differs from a
 * given default.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.ModelData;
import com.evbetia.player.model.text.IFormattedText;
import com.evbetia.player.model.widget.base.font.FontManager;
import com.evbetia.util.OsUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * used for plain/span text.
 */
public class TextFormatData extends ModelData implements Cloneable {
    /**
     * Removes every tag except <i>, <b>, <br> and self-closing <li/>, plus any run of <br> tags at
     * the very end. For example, "<p>Hi <b>yo</b></p><br><br>" becomes "Hi <b>yo</b>".
     */
    static final Pattern STRIP_TAGS = Pattern.compile("(<(?!\\/?(i|b|br|li(?=/>))(?=>|\\s.*>|/>))\\/?.*?>)|((<br[^>]*?>)+\\z)");
    public boolean isSingleLine = false;
    /**
     * When set, appendFormatted records a render block over the range of each item it appends.
     */
    public boolean createRenderBlocks = false;

    @Expose(serialize = true, deserialize = true)
    public String fontStyle;
    @Expose(serialize = true, deserialize = true)
    public String textDirection;
    @Expose(serialize = true, deserialize = true)
    public Integer textColor;
    @Expose(serialize = true, deserialize = true)
    public String fontFamily;
    @Expose(serialize = true, deserialize = true)
    public String textAlign;
    @Expose(serialize = true, deserialize = true)
    public String verticalAlign;
    @Expose(serialize = true, deserialize = true)
    public String textDecoration;
    @Expose(serialize = true, deserialize = true)
    public String fontWeight;
    @Expose(serialize = true, deserialize = true)
    public Integer fontSize;

    public Object fontRef;

    /**
     * Cached results of isBold, isItalic and isRTL, where null means not yet computed. Code that
     * assigns fontWeight, fontStyle or textDirection directly must reset them, as clear and the
     * assign methods do, or the old result is returned.
     */
    private Boolean isBoldVal;
    private Boolean isItalicVal;
    private Boolean isRTLVal;


    public void clear() {
        fontStyle = null;
        textDirection = null;
        textColor = null;
        fontFamily = null;
        textAlign = null;
        verticalAlign = null;
        textDecoration = null;
        fontWeight = null;
        fontSize = null;

        isBoldVal = null;
        isItalicVal = null;
        isRTLVal = null;
    }

    /**
     * Copies every value, nulls included, and drops the cached flags so they are recomputed from
     * the new strings.
     */
    public void assignFrom(TextFormatData dataToCopy) {
        fontStyle = dataToCopy.fontStyle;
        textDirection = dataToCopy.textDirection;
        textColor = dataToCopy.textColor;
        fontFamily = dataToCopy.fontFamily;
        textAlign = dataToCopy.textAlign;
        verticalAlign = dataToCopy.verticalAlign;
        textDecoration = dataToCopy.textDecoration;
        fontWeight = dataToCopy.fontWeight;
        fontSize = dataToCopy.fontSize;

        isBoldVal = null;
        isItalicVal = null;
        isRTLVal = null;
    }

    /**
     * Overlays only the values that are set in dataToCopy; a font size of 0 counts as unset, like
     * null.
     */
    public void assignNonEmptyFrom(TextFormatData dataToCopy) {
        if (dataToCopy.fontStyle != null) {
            fontStyle = dataToCopy.fontStyle;
        }
        if (dataToCopy.textDirection != null) {
            textDirection = dataToCopy.textDirection;
        }
        if (dataToCopy.textColor != null) {
            textColor = dataToCopy.textColor;
        }
        if (dataToCopy.fontFamily != null) {
            fontFamily = dataToCopy.fontFamily;
        }
        if (dataToCopy.textAlign != null) {
            textAlign = dataToCopy.textAlign;
        }
        if (dataToCopy.verticalAlign != null) {
            verticalAlign = dataToCopy.verticalAlign;
        }
        if (dataToCopy.textDecoration != null) {
            textDecoration = dataToCopy.textDecoration;
        }
        if (dataToCopy.fontWeight != null) {
            fontWeight = dataToCopy.fontWeight;
        }
        if (dataToCopy.fontSize != null && dataToCopy.fontSize != 0) {
            fontSize = dataToCopy.fontSize;
        }

        isBoldVal = null;
        isItalicVal = null;
        isRTLVal = null;
    }


    /**
     * Leaves verticalAlign unchanged.
     */
    public void setDefaults() {
        fontStyle = "normal";
        textDirection = "ltr";
        fontFamily = "Arial";
        textColor = 0;
        textAlign = "left";
        textDecoration = "none";
        fontWeight = "normal";
        fontSize = 28;

        isBoldVal = null;
        isItalicVal = null;
        isRTLVal = null;
    }

    /**
     * A text color of -1 counts as unset, matching format and applyFormat, which both skip it.
     */
    public boolean isEmpty() {
        return fontWeight == null &&
                fontStyle == null &&
                fontFamily == null &&
                fontSize == null &&
                (textColor == null || textColor == -1) &&
                textDecoration == null &&
                textAlign == null &&
                textDirection == null &&
                verticalAlign == null;
    }

    public boolean isBold() {
        if (isBoldVal == null) {
            isBoldVal = StringUtils.equals(fontWeight, "bold");
        }
        return isBoldVal;
    }

    /**
     * The override lasts until clear, an assign method or setDefaults resets the cache; setItalic
     * behaves the same way.
     */
    public void setBold(boolean isBold) {
        isBoldVal = isBold;
    }

    public boolean isItalic() {
        if (isItalicVal == null) {
            isItalicVal = StringUtils.equals(fontStyle, "italic");
        }
        return isItalicVal;
    }

    public void setItalic(boolean isItalic) {
        isItalicVal = isItalic;
    }


    public boolean isRTL() {
        if (isRTLVal == null) {
            isRTLVal = "rtl".equals(textDirection);
        }
        return isRTLVal;
    }

    public void appendFormatted(IFormattedText buffer, String text, String separator, boolean multiline, boolean isTextContainer, FontManager fm) {
        appendFormatted(buffer, text, separator, multiline, isTextContainer, fm, null);
    }

    /**
     * The separator must be non-null. Empty or null text appends nothing, not even the separator.
     */
    public void appendFormatted(IFormattedText buffer, String text, String separator, boolean multiline, boolean isTextContainer, FontManager fm, IContentFormatter contentFormatter) {
        if (text == null || text.length() == 0) return;
        int start = buffer.length();

        if (multiline) {
            // we've got text/html. Need to reset breaks with empty lines, and strip the tags.
            text = STRIP_TAGS.matcher(text).replaceAll("");
            text = BULLET_TAGS.matcher(text).replaceAll(" \u2022 ");
            text = new String(IFormattedText.FACTORY.htmlToText(text));
        }

        if (isTextContainer) {
            // Single-line containers get their newlines turned into spaces.
            text = text.replace('\n', ' ');
        }

        if (text.length() > 0 && (Character.isWhitespace(text.charAt(text.length() - 1)) || Character.isWhitespace(text.charAt(0)))) {
            text = text.trim(); // trimmed to avoid having unused spaces in beginning or end
        }

        boolean addSeparatorLater = false;
        // A separator that is non-empty and does not start with a newline is held back when the
        // text contains any right-to-left character, and is later appended as its own formatted
        // item. Hebrew text with separator " | " yields two items, while "Hello" yields the single
        // item "Hello | ".
        if (!separator.startsWith("\n") && separator.length() > 0) {
            int len = text.length();
            for (int i = 0; i < len; ++i) {
                byte dir = Character.getDirectionality(text.charAt(i));
                if (dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
                        dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC ||
                        dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING ||
                        dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE) {
                    addSeparatorLater = true;
                    break;
                }
            }
        }

        IFormattedText item = IFormattedText.FACTORY.create(text);
        if (!addSeparatorLater) {
            item.append(separator);
        }

        format(item, 0, fm);

        if (contentFormatter == null) {
            buffer.append(item);
        } else {
            // The cast holds for SocialMessageFormat, whose apply returns either its input or an
            // IFormattedText.
            item = (IFormattedText)contentFormatter.apply(item, this, fm);
            buffer.append(item);
        }

        if (createRenderBlocks) {
            buffer.createRenderBlock(item, start, buffer.length());
        }

        if (addSeparatorLater) {
            start = buffer.length();
            item = IFormattedText.FACTORY.create(separator);
            format(item, 0, fm);
            buffer.append(item);
            if (createRenderBlocks) {
                buffer.createRenderBlock(item, start, buffer.length());
            }
        }
    }

    /**
     * Styles from start to the current end of items, and a start equal to the length does nothing.
     * needPad records whether any color, size, bold, italic, family or underline was applied.
     */
    public void format(IFormattedText items, int start, FontManager fm) {
        if (start == items.length()) return;
        boolean needPad = false;

        int end = items.length();
        if (textColor != null && textColor != -1) {
            needPad = true;
            items.setTextColor(textColor, start, end);
        }

        if (fontSize != null) {
            needPad = true;
            items.setFontSize(fontSize, start, end);
        }

        boolean isItalic = isItalic();
        boolean isBold = isBold();
        needPad = needPad || isBold || isItalic;
        // Called even when both flags are false, so plain style is set explicitly on the range.
        items.setTextStyle(isBold, isItalic, start, end);

        if (!StringUtils.isEmpty(fontFamily)) {
            needPad = true;
            items.setFontFamily(fontFamily, isBold, isItalic, fm, start, end);
        }

        if ("underline".equals(textDecoration)) {
            needPad = true;
            items.setUnderline(start, end);
        }

        items.setAlign(textAlign, isRTL(), start, end);

        // On Android, a right-to-left range longer than one character that ends with a newline
        // gets a right-to-left mark inserted before that newline, shrunk to font size 1.
        if (isRTL() && OsUtil.isAndroid() && items.charAt(items.length() - 1) == '\n' &&
                items.length() - start > 1) {
            
            items.insertAt(items.length() - 1, ("\u200F")); //  we need to insert a character before last to work around some bugs in RTL getTextRunCursor
            items.setFontSize(1, items.length() - 2, items.length() - 1);
        }

        // The padding space goes before the final character and is set to size 1, so "Hello"
        // becomes "Hell o" with a tiny space at index 4. A trailing whitespace character skips
        // this step, so a range ending in a newline is never padded.
        if (needPad && OsUtil.isAndroid() && !Character.isWhitespace(items.charAt(items.length() - 1))) {
            // need to indent the span, otherwise text spans from beginning of line to beginning of line and gravity is not used.
            // Hack break word wrapping using spaces, and adding spaces with small font size. Not needed on HTML since the div does not
            //  span text to entire width
            items.insertAt(items.length() - 1, " ");
            items.setFontSize(1, items.length() - 2, items.length() - 1);
        }
    }

    /**
     * Positions found in srcText are applied to buffer, so both must hold the same characters at
     * the same indexes; a null srcText searches the buffer's own text. Returns true if any match
     * received a format counted by the range overload.
     */
    public boolean applyFormat(Pattern regex, IFormattedText buffer, String srcText, TextFormatData defaultFormat, FontManager fontManager) {
        boolean hasFormat = false;
        Matcher matcher = regex.matcher(srcText == null ? buffer.toString() : srcText);
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            boolean hasFmt = applyFormat(buffer, start, end, defaultFormat, fontManager);
            hasFormat = hasFormat || hasFmt;
        }
        return hasFormat;
    }

    /**
     * Applies only the values that are set here and differ from defaultFormat, which must be
     * non-null. Only color, size, font family and underline set the return value; style and
     * alignment changes do not.
     */
    public boolean applyFormat(IFormattedText buffer, int start, int end, TextFormatData defaultFormat, FontManager fontManager) {
        boolean hasFormat = false;
        if (textColor != null && textColor != -1 && !ObjectUtils.equals(textColor, defaultFormat.textColor)) {
            hasFormat = true;
            buffer.setTextColor(textColor, start, end);
        }

        if (fontSize != null && !ObjectUtils.equals(fontSize, defaultFormat.fontSize)) {
            hasFormat = true;
            buffer.setFontSize(fontSize, start, end);
        }

        boolean isItalic = isItalic();
        boolean isBold = isBold();
        // When bold or italic differs, an unset weight or style takes the default's flag, so a
        // bold weight with no style over an italic default gives bold italic.
        if (isBold != defaultFormat.isBold() || isItalic != defaultFormat.isItalic()) {
            if (StringUtils.isEmpty(fontStyle)) {
                isItalic = defaultFormat.isItalic();
            }
            if (StringUtils.isEmpty(fontWeight)) {
                isBold = defaultFormat.isBold();
            }
            buffer.setTextStyle(isBold, isItalic, start, end);
        }


        // Uses the bold and italic flags resolved above, so the chosen face matches the style just
        // set.
        if (!StringUtils.isEmpty(fontFamily) && !ObjectUtils.equals(fontFamily, defaultFormat.fontFamily)) {
            hasFormat = true;
            buffer.setFontFamily(fontFamily, isBold, isItalic, fontManager, start, end);
        }

        if ("underline".equals(textDecoration) && !ObjectUtils.equals(textDecoration, defaultFormat.textDecoration)) {
            hasFormat = true;
            buffer.setUnderline(start, end);
        }

        // Alignment is reapplied when either the alignment or the direction differs, passing this
        // format's alignment even if it is null.
        if ((textAlign != null && !ObjectUtils.equals(textAlign, defaultFormat.textAlign)) || (textDirection != null && !ObjectUtils.equals(textDirection, defaultFormat.textDirection))) {
            buffer.setAlign(textAlign, isRTL(), start, end);
        }

        return hasFormat;
    }

    /**
     * Replaced with a spaced bullet after STRIP_TAGS has kept the <li/> tags.
     */
    final Pattern BULLET_TAGS = Pattern.compile("<li/>");

    /**
     * Post-processes an already formatted item; appendFormatted passes the format that the item
     * was styled with as defaultFormat.
     */
    public interface IContentFormatter {
        CharSequence apply(CharSequence text, TextFormatData defaultFormat, FontManager fm);
    }
}
