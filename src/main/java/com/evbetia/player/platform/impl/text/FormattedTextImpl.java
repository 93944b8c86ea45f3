/*
 * Android implementation of the app's formatted text: a growable spannable builder whose setters
 * attach color, size, font, style, underline and alignment spans over character ranges, plus a
 * nested fixed-text variant with the same setters. Font family requests go through
 * createTypefaceSpan, which prefers a font known to the FontManager. Failing that, it loads a .ttf
 * from the app's cache directory or falls back to a system font. Loaded typefaces are shared
 * through a static cache keyed by family and style. Render blocks are spans carrying their own
 * text, later collected with getRenderBlocks.
 */
package com.evbetia.player.platform.impl.text;

import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.graphics.GraphicsUtil;
import com.evbetia.player.model.text.IFormattedString;
import com.evbetia.player.model.text.IFormattedText;
import com.evbetia.player.model.widget.base.font.FontElement;
import com.evbetia.player.model.widget.base.font.FontManager;
import com.evbetia.player.platform.PlatformImpl;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FormattedTextImpl extends SpannableStringBuilder implements IFormattedText
{
    /**
     * Alignment names accepted by setAlign; any other value, including null, adds no alignment
     * span.
     */
    public static final String ALIGN_LEFT = "left";
    public static final String ALIGN_CENTER = "center";
    public static final String ALIGN_RIGHT = "right";
    public static final String ALIGN_JUSTIFY = "justify";

    /**
     * Maps a font family name and style to its shared loaded typeface. It is static, so it is shared
     * by all threads and all instances and is never cleared. An entry is stored under both the exact
     * name and the lower-case name.
     */
    private static Map<String, TypefaceEntry> typefaceCache = new HashMap<String, TypefaceEntry>();

    /** Constructors */

    public FormattedTextImpl()
    {
        super();
    }

    public FormattedTextImpl(CharSequence source)
    {
        super(source);
    }

    /** IFormattedText */
    @Override
    public IFormattedText insertAt(int where, CharSequence tb)
    {
        // Returns this so calls can be chained.
        super.insert(where, tb);
        return this;
    }

    @Override
    public IFormattedText replaceAt(int start, int end, CharSequence tb)
    {
        super.replace(start, end, tb);
        return this;
    }

    @Override
    public void setTextColor(int color, int start, int end)
    {
        // Alpha 1f yields a fully opaque color; the exclusive-exclusive flag keeps text later
        // inserted at either edge outside the span.
        setSpan(new ForegroundColorSpan(GraphicsUtil.getColorValue(color, 1f)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public void setTextColor(int color, float alpha, int start, int end)
    {
        setSpan(new ForegroundColorSpan(GraphicsUtil.getColorValue(color, alpha)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public void setFontSize(int sizePt, int start, int end)
    {
        // The false flag makes Android read the size as pixels, not density-independent units.
        setSpan(new AbsoluteSizeSpan(sizePt, false), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public void setFontFamily(String family, boolean bold, boolean italic, FontManager manager, int start, int end)
    {
        // The span comes from createTypefaceSpan, so the same family and style choice applies here
        // and in FormattedStringImpl.
        MetricAffectingSpan span = createTypefaceSpan(family, bold, italic, manager);
        setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public void setUnderline(int start, int end)
    {
        setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public void setTextStyle(boolean isBold, boolean isItalic, int start, int end)
    {
        int style = getTypefaceFontStyle(isBold, isItalic);
        setSpan(new StyleSpan(style), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public void setAlign(String align, boolean isRTL, int start, int end)
    {
        setAlign(this, align, isRTL, start, end);
    }

    @Override
    public IFormattedString.FormatRenderBlock createRenderBlock(CharSequence text, int start, int end)
    {
        // The block keeps its text as a span-query caching string; the block itself is then
        // attached as a span from start to end so getRenderBlocks can find it.
        CharSequence cs = new QueryCachingSpannableString(text);
        IFormattedString.FormatRenderBlock block = new IFormattedString.FormatRenderBlock(cs, start, end);
        setSpan(block, start, end, 0);
        return block;
    }

    @Override
    public IFormattedString.FormatRenderBlock[] getRenderBlocks()
    {
        // Collects every render block overlapping the whole text, in the order getSpans returns
        // them.
        return getSpans(0, length(), IFormattedString.FormatRenderBlock.class);
    }

    public IFormattedString createString()
    {
        return new FormattedStringImpl(this);
    }

    /**
     * Maps left and right onto layout start and end, which depend on text direction. Example: left
     * with isRTL true is the opposite edge, so ALIGN_OPPOSITE; right with isRTL true is the start,
     * so ALIGN_NORMAL. Justify is rendered as start alignment. The constants are compared first,
     * so a null align matches nothing.
     */
    protected static void setAlign(Spannable s, String align, boolean isRTL, int start, int end)
    {
        if (ALIGN_CENTER.equals(align))
        {
            s.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        else if ((ALIGN_LEFT.equals(align) && isRTL == false) || (ALIGN_RIGHT.equals(align) && isRTL))
        {
            s.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        else if ((ALIGN_RIGHT.equals(align) && isRTL == false) || (ALIGN_LEFT.equals(align) && isRTL))
        {
            s.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        else if (ALIGN_JUSTIFY.equals(align))
        {
            s.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }


    /** Helper */

    private static int getTypefaceFontStyle(boolean isBold, boolean isItalic)
    {
        // Yields NORMAL, BOLD, ITALIC or BOLD_ITALIC, the values both Typeface.create and
        // StyleSpan take.
        int style = Typeface.NORMAL;
        if (isBold)
        {
            if (isItalic)
            {
                style = Typeface.BOLD_ITALIC;
            }
            else
            {
                style = Typeface.BOLD;
            }
        }
        else if (isItalic)
        {
            style = Typeface.ITALIC;
        }
        return style;
    }

    /**
     * Returns one typeface per family and style, shared by all callers. The map lock is held only
     * to find or add the entry. Loading happens under the entry's own lock, so two families load
     * in parallel while concurrent calls for the same family wait and reuse the first result.
     */
    private static Typeface createCustomTypeface(String familyName, boolean isBold, boolean isItalic)
    {
        TypefaceEntry tfEntry;
        int style = getTypefaceFontStyle(isBold, isItalic);
        // Example: family Arial with bold only gives key Arial/1, also stored as arial/1, so a
        // later call with arial and bold reuses the entry.
        String key = familyName + "/" + style;
        synchronized (typefaceCache)
        {
            tfEntry = typefaceCache.get(key);
            if (tfEntry == null)
            {
                tfEntry = new TypefaceEntry();
                typefaceCache.put(key, tfEntry);
                typefaceCache.put(key.toLowerCase(Locale.ENGLISH), tfEntry);
            }
        }

        Typeface typeface;
        // Compute only once. We can use one instance of typeface for all the places where it is used
        synchronized (tfEntry)
        {
            // Once set, the entry is never reloaded, even when it holds the system fallback.
            if (tfEntry.getTypeface() == null)
            {
                // Tries the cached file under the exact family name, then under the lower-case
                // name.
                File fontFile = AppContext.getInstance().getCacheManager().getCachedFile("font/" + familyName + ".ttf");
                AppContext.logger().info(FormattedTextImpl.class, "trying font " + familyName + " in " + fontFile);
                if (fontFile.exists() == false)
                {
                    fontFile = AppContext.getInstance().getCacheManager().getCachedFile("font/" + familyName.toLowerCase(Locale.ENGLISH) + ".ttf");
                    AppContext.logger().info(FormattedTextImpl.class, "trying font " + familyName + " in " + fontFile);
                }
                if (fontFile.exists())
                {
                    AppContext.logger().info(FormattedTextImpl.class, "loading custom font file " + fontFile + " for font " + familyName);
                    // A typeface from a file keeps the file's own style; the requested style only
                    // shapes the cache key and the fallback below.
                    Typeface tf = Typeface.createFromFile(fontFile);
                    tfEntry.setTypeface(tf);
                }
                else
                {
                    AppContext.logger().error(FormattedTextImpl.class, "no custom font file for font " + familyName);
                    // No file was found, so the system is asked for a typeface by name and style.
                    Typeface stf = Typeface.create(familyName, style);
                    tfEntry.setTypeface(stf);
                }
            }
            typeface = tfEntry.getTypeface();
        }
        return typeface;
    }

    /**
     * The argument order here puts italic before bold. A font element from the FontManager is
     * tried first; if there is none, or PlatformImpl yields no typeface for it, the cache-backed
     * loader is used. fontManager is dereferenced without a check, so it must not be null. A null
     * family becomes Arial.
     */
    public static Typeface createTypeface(String family, boolean italic, boolean bold, FontManager fontManager)
    {
        if (family == null)
        {
            family = "Arial";
        }
        
        FontElement elem = fontManager.getFont(family, bold, italic);
        if (elem != null)
        {
            Typeface tf = PlatformImpl.getTypeface(elem.getFont());
            if (tf != null)
            {
                return tf;
            }

            AppContext.logger().warn(FormattedTextImpl.class, "no typeface loaded for font " + elem.getFont().getFamilyName());
        }
        else
        {
            AppContext.logger().warn(FormattedTextImpl.class, "no font element for font " + family);
        }

        Typeface tf = createCustomTypeface(family, bold, italic);
        return tf;
    }

    /**
     * A FontManager element gives a CustomTypefaceSpan holding the FontHolder, which is resolved
     * only when text is measured or drawn. Otherwise the typeface is loaded now, and a plain
     * TypefaceSpan by name is used if that load returns null.
     */
    private static MetricAffectingSpan createTypefaceSpan(String family, boolean bold, boolean italic, FontManager fontManager)
    {
        if (family == null)
        {
            family = "Arial";
        }

        MetricAffectingSpan span;

        FontElement elem = fontManager.getFont(family, bold, italic);
        if (elem != null)
        {
            span = new CustomTypefaceSpan(elem.getFont());
        }
        else
        {
            Typeface tf = createCustomTypeface(family, bold, italic);
            if (tf == null)
            {
                span = new TypefaceSpan(family);
            }
            else
            {
                span = new CustomTypefaceSpan(tf);
            }
        }
        return span;
    }

    /**
     * Class for caching font at all the places where it is used
     */
    private static class TypefaceEntry
    {
        /**
         * Read and written only under this entry's own lock in createCustomTypeface; stays null
         * until the first load.
         */
        private Typeface typeface;

        public Typeface getTypeface()
        {
            return typeface;
        }

        public void setTypeface(Typeface typeface)
        {
            this.typeface = typeface;
        }
    }

    /**
     * Formatted string backed by a span-query caching spannable string
     */
    static class FormattedStringImpl extends QueryCachingSpannableString implements IFormattedString
    {
        /** Constructors */

        public FormattedStringImpl(CharSequence source)
        {
            // Characters are fixed at construction and only spans change afterwards. Span queries
            // go through the inherited cache, so a query repeated for the same range and kind
            // returns the array stored the first time.
            super(source);
        }

        /** IFormattedString */

        @Override
        public void setTextColor(int color, int start, int end)
        {
            setSpan(new ForegroundColorSpan(GraphicsUtil.getColorValue(color, 1f)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        @Override
        public void setTextColor(int color, float alpha, int start, int end)
        {
            setSpan(new ForegroundColorSpan(GraphicsUtil.getColorValue(color, alpha)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        @Override
        public void setFontSize(int sizePt, int start, int end)
        {
            setSpan(new AbsoluteSizeSpan(sizePt, false), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        @Override
        public void setFontFamily(String family, boolean bold, boolean italic, FontManager manager, int start, int end)
        {
            MetricAffectingSpan span = FormattedTextImpl.createTypefaceSpan(family, bold, italic, manager);
            setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        @Override
        public void setUnderline(int start, int end)
        {
            setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        @Override
        public void setTextStyle(boolean isBold, boolean isItalic, int start, int end)
        {
            int style = getTypefaceFontStyle(isBold, isItalic);
            setSpan(new StyleSpan(style), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        @Override
        public void setAlign(String align, boolean isRTL, int start, int end)
        {
            FormattedTextImpl.setAlign(this, align, isRTL, start, end);
        }

        @Override
        public IFormattedString.FormatRenderBlock[] getRenderBlocks()
        {
            // Same lookup as the builder's, but answered through the inherited span-query cache.
            return getSpans(0, length(), IFormattedString.FormatRenderBlock.class);
        }

        @Override
        public IFormattedString.FormatRenderBlock createRenderBlock(CharSequence text, int start, int end)
        {
            CharSequence cs = new QueryCachingSpannableString(text);
            IFormattedString.FormatRenderBlock block = new IFormattedString.FormatRenderBlock(cs, start, end);
            setSpan(block, start, end, 0);
            return block;
        }
    }
}
