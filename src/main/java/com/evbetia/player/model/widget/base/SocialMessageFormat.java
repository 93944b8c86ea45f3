/*
 * Styles URLs, @-mentions and #-tags in message text, then can shorten or replace each URL. apply
 * is the single entry point: it wraps the content in an IFormattedText and runs each configured
 * TextFormatData over the regex matches found in the original string. When stripUrlMode is set, it
 * then rewrites every URL match in place. The format and mode fields are Gson-exposed settings,
 * and isEmpty and hasUrlFormat decide which of these steps run.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.text.IFormattedText;
import com.evbetia.player.model.widget.base.font.FontManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SocialMessageFormat implements TextFormatData.IContentFormatter {

    public static String STRIP_URL_UNCHANGED = null;   // if not one of the options below, the url will be displayed unchanged
    public static String STRIP_URL_DOMAIN = "Domain";   // if 'Domain' the url will be displayed with just the domain name
    public static String STRIP_URL_LAST_PART = "Last Part"; // if 'Last Part' the url will display only the last alpha part of the path
    public static String STRIP_URL_REPLACE = "Replace"; // if 'Replace' the url will be replaced with the value from 'stripUrlReplaceText'

    public static Pattern REGEX_URL_REPLACE_TEXT = Pattern.compile("(https?:\\/\\/[^\\s]*+)", Pattern.CASE_INSENSITIVE);
    public static Pattern REGEX_URL_DOMAIN = Pattern.compile("https?:\\/\\/([^\\s\\/]*+)[^\\s]*+", Pattern.CASE_INSENSITIVE);
    public static Pattern REGEX_URL_LAST_PART = Pattern.compile("https?:\\/\\/(?:[^\\s\\/]*+\\/)*+([^\\s\\?\\.]*+)(?:\\.[^\\s\\?]*+)*+(?:\\?[^\\s]*+)*+", Pattern.CASE_INSENSITIVE);

    public static Pattern REGEX_URL = Pattern.compile("(https?:\\/\\/[^\\s]*+)", Pattern.CASE_INSENSITIVE);
    public static Pattern REGEX_USER = Pattern.compile("((?:^\\.?|[\\s]{1})@[^\\s]+)", Pattern.CASE_INSENSITIVE);
    public static Pattern REGEX_HASHTAG = Pattern.compile("((?:^|[\\s]{1})#[^\\s]+)", Pattern.CASE_INSENSITIVE);

    @Expose(serialize = true, deserialize = true)
    public boolean skipEmptyEntries;

    @Expose(serialize = true, deserialize = true)
    public String stripUrlMode;

    @Expose(serialize = true, deserialize = true)
    protected String stripUrlReplaceText;

    @Expose(serialize = true, deserialize = true)
    public TextFormatData urlFormat;

    @Expose(serialize = true, deserialize = true)
    public TextFormatData userFormat;

    @Expose(serialize = true, deserialize = true)
    public TextFormatData hashtagFormat;


    protected String _urlReplaceText;

    /**
     * True only when no step of apply would change the text; stripUrlReplaceText is not consulted,
     * and resetEmpty leaves it set.
     */
    public boolean isEmpty() {
        return !skipEmptyEntries && stripUrlMode == null &&
                (urlFormat == null || urlFormat.isEmpty()) &&
                (userFormat == null || userFormat.isEmpty()) &&
                (hashtagFormat == null || hashtagFormat.isEmpty());
    }


    public void resetEmpty() {
        skipEmptyEntries = false;
        stripUrlMode = null;
        urlFormat = null;
        userFormat = null;
        hashtagFormat = null;
    }

    /**
     * True when at least one of the URL, mention or hashtag formats will be applied by apply;
     * stripUrlMode on its own does not count.
     */
    public boolean requiresTextFlow() {
        return (!isEmpty() && hasUrlFormat() ||
                (userFormat != null && !userFormat.isEmpty()) ||
                (hashtagFormat != null && !hashtagFormat.isEmpty()));
    }

    /**
     * In Replace mode the URL format applies only when the replace text is non-empty.
     */
    public boolean hasUrlFormat() {
        return urlFormat != null && !urlFormat.isEmpty() &&
                (!STRIP_URL_REPLACE.equals(stripUrlMode) ||
                (STRIP_URL_REPLACE.equals(stripUrlMode) && getStripUrlReplaceText().length() > 0));
    }

    @Override
    public CharSequence apply(final CharSequence content, final TextFormatData defaultFormat, final FontManager fm) {
        if (isEmpty() || content == null) {
            return content;
        }

        IFormattedText str = content instanceof IFormattedText ? (IFormattedText)content : IFormattedText.FACTORY.create(content);
        String contentStr = content.toString();

        // Matches are found in contentStr, the text before any URL stripping, so format ranges are
        // set before the replacements below shift positions.
        if (hasUrlFormat()) {
            urlFormat.applyFormat(REGEX_URL, str, contentStr, defaultFormat, fm);
        }
        if (userFormat != null && !userFormat.isEmpty()) {
            userFormat.applyFormat(REGEX_USER, str, contentStr, defaultFormat, fm);
        }
        if (hashtagFormat != null && !hashtagFormat.isEmpty()) {
            hashtagFormat.applyFormat(REGEX_HASHTAG, str, contentStr, defaultFormat, fm);
        }
        if (stripUrlMode != null) {
            Pattern pattern;
            String replaceStr = null;
            if (stripUrlMode.equals(STRIP_URL_DOMAIN)) {
                //completely remove multipart domain
                pattern = REGEX_URL_DOMAIN;
            } else if (stripUrlMode.equals(STRIP_URL_LAST_PART)) {
                //completely remove multipart domain
                pattern = REGEX_URL_LAST_PART;
            } else {
                // just replace the url prefix w/o affecting anything else.
                pattern = REGEX_URL_REPLACE_TEXT;
                // Inserted literally by replaceAt, so the raw text is used; null gives "".
                replaceStr = stripUrlReplaceText != null ? stripUrlReplaceText : "";
            }

            Matcher matcher = pattern.matcher(contentStr);
            // since text length might change on replace, need to work with the start and end of the found patterns
            int offset = 0;
            while (matcher.find()) {
                // Domain and Last Part keep only capture group 1 of the whole match.
                String replace = replaceStr != null ? replaceStr : matcher.group(1);
                int start = matcher.start(0) + offset;
                int end = matcher.end(0) + offset;
                offset += (replace.length() - (end - start));
                str.replaceAt(start, end, replace);
            }
        }
        return str;
    }

    public String getStripUrlReplaceText() {
        // Computed on the first call and reused afterwards; quoteReplacement escapes backslashes
        // and dollar signs, and a null source becomes an empty string.
        if (_urlReplaceText == null) {
            if (stripUrlReplaceText != null) {
                _urlReplaceText = Matcher.quoteReplacement(stripUrlReplaceText);
            } else {
                _urlReplaceText = "";
            }
        }

        return _urlReplaceText;
    }
}
