/*
 * Span that applies a chosen typeface to the text it covers whenever Android measures or draws
 * that text. The typeface is either given directly or looked up from a FontHolder through
 * PlatformImpl each time it is needed. The measure and draw callbacks both go through the same
 * apply step, so text width and painted glyphs match. Bold or italic that the paint already
 * carries, but that the new typeface lacks, is simulated.
 */
package com.evbetia.player.platform.impl.text;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.widget.base.font.FontHolder;
import com.evbetia.player.platform.PlatformImpl;

public class CustomTypefaceSpan extends MetricAffectingSpan
{
    /**
     * Only one of these two fields is set, by whichever constructor ran; the other stays null.
     */
    private Typeface typeface;
    private FontHolder typefaceHolder;

    public CustomTypefaceSpan(Typeface typeface)
    {
        this.typeface = typeface;
    }

    public CustomTypefaceSpan(FontHolder typefaceHolder)
    {
        this.typefaceHolder = typefaceHolder;
    }

    @Override
    public void updateDrawState(TextPaint ds)
    {
        apply(ds);
    }

    @Override
    public void updateMeasureState(TextPaint paint)
    {
        apply(paint);
    }

    private void apply(Paint paint)
    {
        paint.setSubpixelText(true);
        paint.setHinting(Paint.HINTING_ON);
        paint.setDither(true);
        paint.setLinearText(true);
        paint.setAntiAlias(true);

        Typeface tf = getTypeface();
        if (tf != null)
        {
            int oldStyle;
            Typeface old = paint.getTypeface();
            if (old == null)
            {
                oldStyle = 0;
            }
            else
            {
                oldStyle = old.getStyle();
            }

            // Styles requested by the old typeface that the new one lacks are simulated
            int fake = oldStyle & ~tf.getStyle();

            // Example: old style BOLD_ITALIC (3) and new style ITALIC (2) give fake = 3 & ~2 = 1,
            // so only bold is simulated.
            if ((fake & Typeface.BOLD) != 0)
            {
                paint.setFakeBoldText(true);
            }

            if ((fake & Typeface.ITALIC) != 0)
            {
                paint.setTextSkewX(-0.25f);
            }

            paint.setTypeface(tf);
        }
        else
        {
            // With no typeface the paint keeps its current one; the warning appears only when
            // debug logging is on for this span.
            if (AppContext.logger().isDebug(this))
            {
                if (typefaceHolder == null)
                {
                    AppContext.logger().warn(this, "no typeface loaded for span, using default");
                }
                else
                {
                    AppContext.logger().warn(this, "no typeface '" + typefaceHolder.getFamilyName() + "' loaded for span, using default");
                }
            }
        }
    }


    /**
     * A direct typeface wins; otherwise the holder is resolved anew on every call, and the result
     * is null when neither yields one.
     */
    public Typeface getTypeface()
    {
        return typeface == null
            ? (typefaceHolder != null
            ? (PlatformImpl.getTypeface(typefaceHolder))
            : null)
            : typeface;

    }

    public FontHolder getTypefaceHolder()
    {
        return typefaceHolder;
    }
}
