/*
 * Fetches a list of event strings over HTTP from a host taken from the shared store and passes
 * them to the EventsHandler singleton. Each run re-reads the enable flag and the host, so changes
 * apply from the next run, and a disabled transmitter makes run return before any connection is
 * opened. Only a 200 response is parsed; other codes are logged at debug level and nothing is
 * forwarded. Every exception and error is logged and swallowed, and the finally block releases the
 * stream and the connection on each path.
 */
package com.evbetia.player.app.event.custom;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.log.ILogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class CustomEventsProvider implements Runnable {
    private static final String PAGE_LOCATION = "/events";
    private static final String PROTOCOL = "http://";
    private static final int CONNECTION_TIMEOUT = 3000; //ms
    /**
     * Static, so one parser is used by every instance and every run.
     */
    private static final CustomEventParser parser = new CustomEventParser();

    @Override
    public void run() {
        List<String> events = null;
        ILogger logger = AppContext.getInstance().getLogger();
        InputStream in = null;
        HttpURLConnection connection = null;
        try {
            if (!AppContext.getInstance().getSharedStore().isUseCustomExternalEventsTransmitter()) {
                // custom external events transmitter is disabled
                return;
            }
            String host = AppContext.getInstance().getSharedStore().getExternalEventTransmitterIP();
            String url = PROTOCOL + host + PAGE_LOCATION;
            logger.info(this, "CustomEventsProvider -  url: '" + url + "'");
            URL u = new URL(url);
            connection = (HttpURLConnection) u.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoOutput(false);
            connection.setInstanceFollowRedirects(true);
            // Bounds the connect step and each read, at 3000 ms.
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.setReadTimeout(CONNECTION_TIMEOUT);
            connection.connect();

            int responseCode = connection.getResponseCode();
            // Other success codes such as 204 get the same handling as error codes: the body is
            // not read and events stays null.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                in = connection.getInputStream();
                events = parser.parse(in);
                logger.info(this, "CustomEventsProvider - success - events: '" + events + "'");
            } else if (logger.isDebug(this)) {
                logger.debug(this, "response code: " + responseCode);
            }
            // A list the parser returns empty is still forwarded; only null is skipped.
            if (events != null) {
                EventsHandler.getInstance().onEvent(events);
            } else if (logger.isDebug(this)) {
                logger.debug(this, "no events were sent by custom provider");

            }
        } catch (final MalformedURLException e) {
            logger.error(this, "Cannot get custom events. Invalid URL", e);
        } catch (final IOException e) {
            logger.error(this, "Error reading custom events", e);
        } catch (final IllegalStateException e) {
            logger.error(this, "Error while parsing custom events", e);
        } catch (final Throwable t) {
            logger.error(this, "Error while parsing custom events", t);
        } finally {
            // closeQuietly accepts null, so this is harmless on the paths that never opened the
            // stream.
            IOUtils.closeQuietly(in);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
