/*
 * Spannable string whose getSpans remembers each result by start, end and span class, so repeated
 * queries return the stored array instead of scanning again. Queries for SpanWatcher or
 * TextWatcher always get an empty array. The cache and the empty arrays are created on the first
 * query that needs them.
 */
package com.evbetia.player.platform.impl.text;

import android.text.SpanWatcher;
import android.text.SpannableString;
import android.text.TextWatcher;

public class QueryCachingSpannableString extends SpannableString
{
    boolean cacheEnabled = true;
    boolean enableWatchers = false;

    SpanWatcher[] emptySpanWatchers;
    TextWatcher[] emptyTextWatchers;

    QueryCachingSpannableStringBuilder.SpanCache spanCache;

    public QueryCachingSpannableString(CharSequence source)
    {
        super(source);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T[] getSpans(int queryStart, int queryEnd, Class<T> kind)
    {
        T[] result;
        if (kind == SpanWatcher.class)
        {
            if (emptySpanWatchers == null)
            {
                emptySpanWatchers = new SpanWatcher[0];
            }
            result = (T[]) emptySpanWatchers;
        }
        else if (kind == TextWatcher.class)
        {
            if (emptyTextWatchers == null)
            {
                emptyTextWatchers = new TextWatcher[0];
            }
            result = (T[]) emptyTextWatchers;
        }
        else
        {
            if (spanCache == null)
            {
                spanCache = new QueryCachingSpannableStringBuilder.SpanCache();
            }

            // A null here means no entry yet for this exact start, end and kind; the array stored
            // next is the same one returned to every later identical query.
            result = spanCache.get(queryStart, queryEnd, kind);
            if (result == null)
            {
                result = super.getSpans(queryStart, queryEnd, kind);
                spanCache.put(queryStart, queryEnd, kind, result);
            }
        }
        return result;
    }
}
