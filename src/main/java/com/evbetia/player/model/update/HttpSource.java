/*
 * Pairs a url with an optional connection handler and delegates both handler calls to it. With a
 * null handler initConnection does nothing and onResponse returns false. The CharSequence methods,
 * toString, equals and hashCode all use only the url.
 */
package com.evbetia.player.model.update;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * A url together with the connection handler its requests need. It stands for the url string
 * (toString, equality, CharSequence) wherever urls are passed and compared.
 */
public class HttpSource implements CharSequence, IHttpConnHandler {

    private final String url;
    private final IHttpConnHandler connInitializer;

    public HttpSource(String url, IHttpConnHandler connInitializer) {
        this.url = url;
        this.connInitializer = connInitializer;
    }

    @Override
    public void initConnection(HttpURLConnection connection) throws IOException {
        if (connInitializer != null) {
            connInitializer.initConnection(connection);
        }
    }

    @Override
    public boolean onResponse(HttpURLConnection connection) throws IOException {
        // False when there is no handler; otherwise the handler's own answer.
        return connInitializer != null && connInitializer.onResponse(connection);
    }

    @Override
    public int length() {
        return url.length();
    }

    @Override
    public char charAt(int index) {
        return url.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return url.subSequence(start, end);
    }

    @Override
    public String toString() {
        return url;
    }

    /**
     * Handlers are ignored, so two sources with the same url but different handlers are equal and
     * act as one key in maps and sets.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof HttpSource && url.equals(((HttpSource) o).url);
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }
}
