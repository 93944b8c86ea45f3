/*
 * Declares how content fetch requests are signed, either without a key or for one creative key, as
 * a query string, a header map, or headers set on an open connection.
 */
package com.evbetia.player.app.service.user;

import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Signs content fetch requests, as query parameters or as headers.
 */
public interface IAccessService {

    String getFetchParams();

    String getFetchParams(String creativeKey);

    Map<String, String> getFetchHeaders(Map<String, String> headers);

    Map<String, String> getFetchHeaders(String creativeKey, Map<String, String> headers);

    void setFetchHeaders(HttpURLConnection connection);

    void setFetchHeaders(String creativeKey, HttpURLConnection connection);
}
