/*
 * Creates the Android-backed formatted text objects: growable ones as FormattedTextImpl and
 * fixed-text ones as its nested FormattedStringImpl. htmlToText parses markup with Html.fromHtml
 * and keeps only the plain characters.
 */
package com.evbetia.player.platform.impl.text;

import android.text.Html;

import com.evbetia.player.model.text.IFormattedString;
import com.evbetia.player.model.text.IFormattedText;

public class FormattedTextFactoryImpl implements IFormattedText.TextFactory
{
    @Override
    public IFormattedText create()
    {
        return new FormattedTextImpl();
    }

    @Override
    public IFormattedText create(CharSequence source)
    {
        return new FormattedTextImpl(source);
    }

    @Override
    public IFormattedString createString(CharSequence source)
    {
        return new FormattedTextImpl.FormattedStringImpl(source);
    }

    @Override
    public String htmlToText(String value)
    {
        return Html.fromHtml(value).toString();
    }
}
