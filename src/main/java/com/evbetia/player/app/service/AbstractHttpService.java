/*
 * Runs each HTTPS request on a new thread and reports its outcome to a result handler; the caller
 * at once gets a token that holds that thread. The params are written as a UTF-8 query string into
 * the request body for both GET and POST, and the full response body is read as UTF-8 text. Each
 * kind of exception is mapped to a readable message for onError. A handler failure after onResult
 * is only logged, so a request does not get onError after onResult.
 */
package com.evbetia.player.app.service;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.util.Strings;
import com.evbetia.util.OsUtil;

import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;

import org.apache.commons.io.IOUtils;

/**
 * Base class for http data services
 *
 * This class force using HTTPS, if you need HTTP support, extract dedicated http class
 *
 */
public class AbstractHttpService extends Loggable {

    private static final String CLIENT_KEY = "CLIENT_KEY_PLACEHOLDER";
    protected IAppContext appContext;

    public AbstractHttpService(IAppContext appContext) {
        this.appContext = appContext;
    }

    protected AsyncRequestToken httpsPost(String url, Map<String, String> params, IResultHandler resultHandler) {
        return httpsRequest(url, "POST", params, resultHandler);
    }

    protected AsyncRequestToken httpsGet(String url, Map<String, String> params, IResultHandler resultHandler) {
        return httpsRequest(url, "GET", params, resultHandler);
    }

    protected AsyncRequestToken httpsRequest(final String url, final String method, final Map<String, String> params, final IResultHandler resultHandler) {
        final AsyncRequestToken request = new AsyncRequestToken();


        // One thread per request, with no pooling or limit on concurrent requests.
        Thread localThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean resultHandled = false;

                try {

                    if (isLogDebug()) {
                        logDebug("https " + method + " " + url);
                    }

                    URL connectionUrl = new URL(url);

                    // A non-HTTPS URL fails this cast; the ClassCastException reaches the generic
                    // catch and is reported as "Error: ...".
                    HttpsURLConnection connection = (HttpsURLConnection) connectionUrl.openConnection();
                    try {

                    // Both timeouts come from the context and are in milliseconds.
                    connection.setConnectTimeout(appContext.getConnectionTimeout());
                    connection.setReadTimeout(appContext.getReadTimeout());
                    connection.setRequestMethod(method);
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setInstanceFollowRedirects(true);

                    // Must come before connect, since the verifier and request properties have to
                    // be set before the connection opens.
                    setupSslConnection(connection);

                    connection.connect();

                    // set params
                    OutputStream outputStream = connection.getOutputStream();
                    try {
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                        String queryString = Strings.buildQueryString(params).toString();
                        writer.write(queryString);
                        writer.flush();
                        writer.close();
                    } finally {
                        outputStream.close();
                    }

                    // read result
                        // HttpURLConnection throws here for HTTP error statuses, so those reach
                        // the catch blocks below rather than onResult.
                        InputStream inputStream = connection.getInputStream();
                        String resultData;
                        try {
                            StringWriter writer = new StringWriter();
                            IOUtils.copy(inputStream, writer, Strings.UTF8);
                            resultData = writer.toString();
                        } finally {
                            inputStream.close();
                        }
                        // Set only after the whole body has been read, so any failure up to this
                        // point still ends in onError.
                        resultHandled = true;
                        resultHandler.onResult(request, resultData, connection);
                    } finally {
                        connection.disconnect();
                    }
                } catch (SSLHandshakeException ex) {
                    resultHandler.onError(request, ex, "HTTPS error: invalid or expired certificate");
                } catch (FileNotFoundException ex) { // handle server resp 404
                    resultHandler.onError(request, ex, "Service is not available");
                } catch (EOFException ex) {
                    resultHandler.onError(request, ex, "Connection closed");
                } catch (IOException ex) { // handle all IO exceptions
                    // A null exception message falls back to the exception's string form.
                    String msg = ex.getMessage();
                    if (msg == null) {
                        msg = "" + ex;
                    }
                    resultHandler.onError(request, ex, "Connection error: " + msg);
                } catch (Exception ex) {
                    if (resultHandled) {
                        // onResult already ran; onError must not follow for the same request
                        logError("result handler failed", ex);
                        return;
                    }
                    String msg = ex.getMessage();
                    if (msg == null) {
                        msg = "" + ex;
                    }
                    resultHandler.onError(request, ex, "Error: " + msg);
                }
            }
        });

        // Stored before start, so the token is complete when it is returned.
        request.thread = localThread;
        localThread.start();

        return request;
    }

    /**
     * For hosts that AppContext marks as bypass hosts, a verifier is installed that accepts only a
     * name equal to the URL's host. Otherwise, on Android with a system HTTP proxy set, the
     * request asks for the connection to be closed afterwards.
     */
    static public void setupSslConnection(HttpsURLConnection connection) {
        URL url = connection.getURL();

        if(AppContext.isBypassSSLHost(url)) {
            connection.setHostnameVerifier(new BypassHostVerifier(url));
        } else {
            if(OsUtil.isAndroid() && System.getProperty("http.proxyHost") != null) {
                connection.setRequestProperty("connection", "close");
            }
        }

    }

    protected String getClientKey() {
        return CLIENT_KEY;
    }

    public static interface IResultHandler {
        /**
         * @param result result data as defined by request type, manual processing is needed
         */
        void onResult(AsyncRequestToken request, String result, HttpURLConnection connection);
        void onError(AsyncRequestToken request, Exception errorException, String errorMessage);
    }

    public static class AsyncRequestToken {
        protected Thread thread;
    }

    protected static class ResultEntity {
        @Expose
        String result;
        @Expose
        String message;

        /**
         * Any casing of "OK" counts as success; a null result does not.
         */
        public boolean isSuccessful() {
            return result != null && ("OK".equals(result.toUpperCase()));
        }

        public String getMessage(String prefixMessage) {
            // Example: prefix "Failed" with message "x" gives "Failed  (x)"; with a null message
            // the result is "Failed" followed by two spaces.
            return prefixMessage + "  " + (message!=null ? "(" + message + ")" : "");
        }

    }

    protected static class BypassHostVerifier implements HostnameVerifier {
        URL url;

        BypassHostVerifier(URL url) {
            this.url = url;
        }

        @Override
        public boolean verify(String s, SSLSession sslSession) {
            // An exact, case-sensitive match of the handshake host name against the URL host.
            return s.equals(url.getHost());
        }
    }



}
