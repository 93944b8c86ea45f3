/*
 * Spannable builder with the same span-query caching as QueryCachingSpannableString, except that
 * its cache and empty watcher arrays are created in each constructor. SpanCache, defined here, is
 * the store both classes use: a lookup by query start, then query end, then span class. Queries
 * for SpanWatcher or TextWatcher always return an empty array. A query matches only on its exact
 * start and end, so (0, 10) and (0, 9) are separate entries.
 */
package com.evbetia.player.platform.impl.text;

import android.text.SpanWatcher;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

public class QueryCachingSpannableStringBuilder extends SpannableStringBuilder
{
    SpanCache spanCache = new SpanCache();
    boolean cacheEnabled = true;
    boolean enableWatchers = false;

    TextWatcher[] emptyTextWatchers;
    SpanWatcher[] emptySpanWatchers;

    public QueryCachingSpannableStringBuilder()
    {
        super();
        emptySpanWatchers = new SpanWatcher[0];
        emptyTextWatchers = new TextWatcher[0];
    }

    public QueryCachingSpannableStringBuilder(CharSequence text, int start, int end)
    {
        super(text, start, end);
        emptySpanWatchers = new SpanWatcher[0];
        emptyTextWatchers = new TextWatcher[0];
    }

    public QueryCachingSpannableStringBuilder(CharSequence text)
    {
        super(text);
        emptySpanWatchers = new SpanWatcher[0];
        emptyTextWatchers = new TextWatcher[0];
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T[] getSpans(int queryStart, int queryEnd, Class<T> kind)
    {
        T[] result;
        if (kind == SpanWatcher.class)
        {
            result = (T[])emptySpanWatchers;
        }
        else if (kind == TextWatcher.class)
        {
            result = (T[])emptyTextWatchers;
        }
        else
        {
            result = spanCache.get(queryStart, queryEnd, kind);
            if (result == null)
            {
                result = super.getSpans(queryStart, queryEnd, kind);
                spanCache.put(queryStart, queryEnd, kind, result);
            }
        }
        return result;
    }

    public static class SpanCache
    {
        /**
         * The outer key is the query start and the inner key is the query end; each innermost map
         * takes a span class to its stored array.
         */
        SparseArray<SparseArray<Map<Class<?>, Object>>> queryCache = new SparseArray<SparseArray<Map<Class<?>, Object>>>();

        /**
         * Creates missing levels on demand and replaces any array already stored for the same
         * start, end and kind; 10 and 5 are only initial capacities.
         */
        public <T> void put(int queryStart, int queryEnd, Class<T> kind, T[] value)
        {
            SparseArray<Map<Class<?>, Object>> toMap = queryCache.get(queryStart);
            if (toMap == null)
            {
                toMap = new SparseArray<Map<Class<?>, Object>>(10);
                queryCache.put(queryStart, toMap);
            }
            Map<Class<?>, Object> spanMap = toMap.get(queryEnd);
            if (spanMap == null)
            {
                spanMap = new HashMap<Class<?>, Object>(5);
                toMap.put(queryEnd, spanMap);
            }
            spanMap.put(kind, value);
        }

        /**
         * Returns null when any level is missing. The unchecked cast holds because put stores a
         * T[] under Class<T>.
         */
        @SuppressWarnings("unchecked")
        public <T> T[] get(int queryStart, int queryEnd, Class<T> kind)
        {
            SparseArray<Map<Class<?>, Object>> toMap = queryCache.get(queryStart);
            if (toMap != null)
            {
                Map<Class<?>, Object> spanMap = toMap.get(queryEnd);
                if (spanMap != null)
                {
                    return (T[])spanMap.get(kind);
                }
            }
            return null;
        }
    }
}
