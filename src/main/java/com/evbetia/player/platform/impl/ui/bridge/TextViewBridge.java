/*
 * Adapts an Android TextView to the player's ITextView interface, forwarding plain setters
 * straight to the widget and inheriting position, size, visibility and touch handling from
 * ViewBridge. setTextFormat is the main path: it turns a TextFormatData record into text size,
 * line spacing, typeface with fake italic or bold fallbacks, gravity, padding and color, in that
 * order. Its spacing and padding choices can be overwritten afterwards by setLineSpacing,
 * setLineSpacingExtra and setPadding, and it can overwrite theirs in turn.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.model.widget.base.font.FontManager;
import com.evbetia.player.platform.impl.text.FormattedTextImpl;
import com.evbetia.player.ui.graphics.Color;
import com.evbetia.player.ui.view.ITextView;

class TextViewBridge extends ViewBridge implements ITextView {

    /**
     * The same object the superclass holds as its view, kept with its TextView type so text calls
     * need no cast.
     */
    TextView textView;

    public TextViewBridge(TextView textView) {
        super(textView);

        this.textView = textView;
    }

    @Override
    public void setContent(CharSequence content) {

        textView.setText(content);
    }

    @Override
    public void setTextSize(float size) {

        textView.setTextSize(size);
    }

    @Override
    public void setTextColor(int color) {

        textView.setTextColor(color);
    }

    @Override
    public void setTextAlign(TextAlignment textAlign) {

        textView.setGravity(textAlignToGravity(textAlign));
    }

    /**
     * Null maps to 0 (no gravity bits), LEFT and RIGHT to their absolute gravities, CENTER and
     * JUSTIFY keep the starting Gravity.CENTER, and any other constant falls to 0.
     */
    public static int textAlignToGravity(TextAlignment alignment) {
        int gravity = Gravity.CENTER;

        if (Alignment.CENTER.equals(alignment));
        else if (null == alignment)
            gravity = 0;
        else switch (alignment) {
            case LEFT:
                gravity = Gravity.LEFT;
                break;
            case CENTER:
                break;
            case RIGHT:
                gravity = Gravity.RIGHT;
                break;
            case JUSTIFY:
                break;
            default:
                gravity = 0;
                break;
        }

        return gravity;
    }

    @Override
    public void setTextFormat(FontManager fontManager, TextFormatData textFormat, boolean enableFontSupport, boolean isDisablePadding, boolean enableLineAdjustment) {
        // Without a font size both the size and the line spacing stay as they were.
        if (null != textFormat.fontSize) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textFormat.fontSize);

            if(enableFontSupport
                    && enableLineAdjustment) {
                // Multiplier 0 with an extra of 1.2 times the size makes each line exactly that
                // tall whatever the font metrics say, e.g. a 20 px size gives 24 px lines.
                textView.setLineSpacing(textFormat.fontSize * 1.2f, 0);
            } else {
                // Extra 0 and multiplier 1 put back the TextView's default spacing.
                textView.setLineSpacing(0, 1);
            }

        }

        //we set always a typeface, when no typeface is specified a default is created
        String fontFamily = (null != textFormat.fontFamily)? textFormat.fontFamily : "Arial";
        Typeface font = FormattedTextImpl.createTypeface(fontFamily, textFormat.isItalic(), textFormat.isBold(), fontManager);
        if (null != font) {
            textView.setTypeface(font);
        }

        // When no typeface could be made, or the one made has no italic style, italic is imitated
        // by skewing the glyphs; the bold check below uses fake bold the same way.
        if (textFormat.isItalic() && (null == font || (font.getStyle() & Typeface.ITALIC) == 0)) {
            textView.getPaint().setTextSkewX(-0.25f);
        }

        if (textFormat.isBold() && (null == font || (font.getStyle() & Typeface.BOLD) == 0)) {
            textView.getPaint().setFakeBoldText(true);
        }

        // Null or "left" gives LEFT, "center" and "right" set their bit, and any other string adds
        // no horizontal bit; vertically null or "middle" gives CENTER_VERTICAL. For example
        // "right" with no vertical value gives RIGHT | CENTER_VERTICAL.
        int gravity = 0;
        if (null != textFormat.textAlign && !textFormat.textAlign.equals("left")) {
            if (textFormat.textAlign.equals("center")) {
                gravity |= Gravity.CENTER_HORIZONTAL;
            } else if (textFormat.textAlign.equals("right")) {
                gravity |= Gravity.RIGHT;
            }
        } else {
            gravity |= Gravity.LEFT;
        }

        if (null != textFormat.verticalAlign && !textFormat.verticalAlign.equals("middle")) {
            if(textFormat.verticalAlign.equals("top")) {
                gravity |= Gravity.TOP;
            } else if(textFormat.verticalAlign.equals("bottom")) {
                gravity |= Gravity.BOTTOM;
            }
        } else {
            gravity |= Gravity.CENTER_VERTICAL;
        }

        textView.setGravity(gravity);

        if(enableFontSupport) {
            //removes transparent top and bottom lines in fonts
            textView.setIncludeFontPadding(false);
        }

        // These pixel paddings replace whatever setPadding set before.
        if(!isDisablePadding) {
            textView.setPadding(8,5,8,5);
        } else {
            textView.setPadding(4,0,4,0);
            textView.setIncludeFontPadding(false);
        }

        if (null != textFormat.textColor) {
            // With no color in the format the previous text color stays.
            textView.setTextColor(Color.getColor(textFormat.textColor, 1));
        }

    }

    @Override
    public void setSingleLine(boolean singleLine) {
        textView.setSingleLine(singleLine);
    }

    @Override
    public void setPadding(float left, float top, float right, float bottom) {
        textView.setPadding(
                Math.round(left),
                Math.round(top),
                Math.round(right),
                Math.round(bottom)
        );
    }

    @Override
    public void setLineSpacing(float mul) {
        // Keeps the current extra spacing and changes only the multiplier.
        textView.setLineSpacing(textView.getLineSpacingExtra(), mul);
    }

    @Override
    public void setLineSpacingExtra(float add) {
        // A multiplier of 0, as left by setTextFormat's line adjustment, is replaced by 1, so a
        // new extra here undoes that fixed line height.
        float multiplier = (0 != textView.getLineSpacingMultiplier()) ? textView.getLineSpacingMultiplier() : 1;
        textView.setLineSpacing(add, multiplier);
    }

    @Override
    public void setRenderDimensions(float width, float height) {
        //nothing
    }

    @Override
    public void updateRenderScale(float rootScaleX, float rootScaleY) {
        //nothing
    }

}
