package com.evbetia.player.model.update;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Custom handling of the connections opened by the http loader
 */
public interface IHttpConnHandler {

    /**
     * Called before the connection is opened, e.g. to add request headers.
     */
    void initConnection(HttpURLConnection connection) throws IOException;

    /**
     * Called with the connected response, e.g. to read response headers.
     */
    boolean onResponse(HttpURLConnection connection) throws IOException;
}
