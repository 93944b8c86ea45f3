/*
 * Requests one remote event from a configured HTTP API and dispatches it. The constructor
 * snapshots the event type, company key, screen key, integration flag, API URL and key, and the
 * properties store from the application context. setRemoteApiParams can then replace all of these
 * except the screen key and the store, and only has effect if called before run. run checks the
 * required values, sends a GET with the key in an Api-Key header, and parses a 200 body as JSON
 * into RemoteEventDto. It then stores the dto's event data map and passes its event string on as a
 * one-element list. Failures are logged, never thrown.
 */
package com.evbetia.player.app.event.remote;

import com.google.gson.Gson;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.event.remote.dto.RemoteEventDto;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.service.user.User;
import com.evbetia.player.model.propstore.RemoteEventPropertiesStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class RemoteEventsProvider implements Runnable {

	/**
	 * The request of this provider, read from the settings when it is made, so events queued one
	 * after the other each keep their own.
	 */
	private String screenKey = null;
	private String companyKey = null;
	private String remoteApiUrl = null;
	private String remoteApiKey = null;
	private boolean isRemoteIntegrationEnabled = false;
	private String remoteEventType = null;
	private static final int CONNECTION_TIMEOUT = 3000; //ms
	private static final Gson gson = new Gson();
	
	private RemoteEventPropertiesStore eventPropsStore;
	
	public RemoteEventsProvider(String eventType) {
		remoteEventType = eventType;
		final IAppContext appCtx = AppContext.getInstance();
		final User user = appCtx.getUserService().getUser();
		// No signed-in user leaves companyKey null, which makes run stop at its parameter check.
		companyKey = user != null ? user.companyKey : null;
		screenKey = appCtx.getSharedStore().getScreenKey();
		isRemoteIntegrationEnabled = appCtx.getSharedStore()
				.isPrefUseRemoteEventsIntegration();
		remoteApiUrl = appCtx.getSharedStore().getPrefRemoteEventsApiUrl();
		remoteApiKey = appCtx.getSharedStore().getPrefRemoteEventsApiKey();
		eventPropsStore = appCtx.getRemoteEventPropertiesStore();
	}
	
	/**
	 * Leaves screenKey as the constructor set it.
	 */
	public void setRemoteApiParams(String eventType, String ck, boolean isIntegrationEnabled, String apiUrl, String apiKey) {
		remoteEventType = eventType;
		companyKey = ck;
		isRemoteIntegrationEnabled = isIntegrationEnabled;	
		remoteApiUrl = apiUrl;
		remoteApiKey = apiKey;
	}
	
	@Override
	public void run() {
		ILogger logger = AppContext.getInstance().getLogger();
		InputStream in = null;
		HttpURLConnection connection = null;
		logger.info(this, "RemoteEventsProvider - run");
		try {
			// StringUtils.isEmpty is true for both null and "", so each of the four strings must
			// have at least one character.
			if (isRemoteIntegrationEnabled &&
					!StringUtils.isEmpty(remoteApiUrl) &&
					!StringUtils.isEmpty(remoteApiKey) &&
					!StringUtils.isEmpty(companyKey) &&
					!StringUtils.isEmpty(remoteEventType)) {
		        // Gives a query such as "?code=X&company_key=Y&screen_key=Z", with the values
		        // URL-encoded; screenKey is not checked and may be sent as "null".
		        String apiParams = "?code=" + URLEncoder.encode(remoteEventType, "UTF-8") + "&company_key="
		        		+ URLEncoder.encode(companyKey, "UTF-8");
		        apiParams += "&screen_key=" + URLEncoder.encode(String.valueOf(screenKey), "UTF-8");
				// The query is appended to the field itself, so after this line remoteApiUrl holds
				// the full request URL rather than the configured base.
				remoteApiUrl +=  apiParams;
				logger.info(this, "RemoteEventsProvider -  url: '" + remoteApiUrl + "'");
				URL u = new URL(remoteApiUrl);
	            connection = (HttpURLConnection) u.openConnection();
	            connection.setRequestMethod("GET");
	            connection.setDoOutput(false);
	            connection.setInstanceFollowRedirects(true);
	            connection.setConnectTimeout(CONNECTION_TIMEOUT);
	            connection.setReadTimeout(CONNECTION_TIMEOUT);
	            // The key travels only in this header, so the URL logged above does not contain
	            // it.
	            connection.setRequestProperty("Api-Key", remoteApiKey);
	            connection.connect();
			} else {
				// Logs whether each value is empty (true means empty), not the values themselves;
				// the finally block still runs after the return, with nothing to close.
				logger.error(this, "Integration params are missing - "
						+ "isRemoteIntegrationEnabled: " + isRemoteIntegrationEnabled
						+ ", remoteApiUrl: " + StringUtils.isEmpty(remoteApiUrl)
						+ ", remoteApiKey: " + StringUtils.isEmpty(remoteApiKey)
						+ ", companyKey: " + StringUtils.isEmpty(companyKey)
						+ ", remoteEventType: " + StringUtils.isEmpty(remoteEventType));
				return;
			}
            // Reached only through the branch that opened the connection, so connection is not
            // null here.
            int responseCode = connection.getResponseCode();
            logger.info(this, "RemoteEventsProvider - responce code: '" + responseCode + "'");
            if (responseCode == HttpURLConnection.HTTP_OK) {
                in = connection.getInputStream();
                // No charset is given, so the platform default decodes the body.
                InputStreamReader isReader = new InputStreamReader(in);
                RemoteEventDto dto = gson.fromJson(isReader, RemoteEventDto.class);
                // The event data map reaches the properties store before the event is dispatched.
                // A null anywhere in the dto chain throws here or on the next lines and ends in
                // the Throwable handler, skipping the dispatch.
                eventPropsStore.onRemoteEventReceived(dto.getData().getEventData());
                List<String> events = new ArrayList<String>();
                events.add(dto.getData().getEvent());
                EventsHandler.getInstance().onEvent(events);
                logger.info(this, "RemoteEventsProvider - success - events: '" + dto + "'");
                isReader.close();
            } else if (logger.isDebug(this)) {
            	// getErrorStream returns null when the server sent no error body; the reader then
            	// fails and the Throwable handler logs it. With debug off, a non-200 response
            	// shows only in the info line above.
            	BufferedReader br = new BufferedReader(
            			new InputStreamReader(connection.getErrorStream()));
    			String line;
    			StringBuilder sb = new StringBuilder();
    			while ((line = br.readLine()) != null) {
    				sb.append(line).append("\n");
    			}
    			br.close();
                logger.debug(this, "response code: " + responseCode);
                logger.debug(this, "response object: " + sb.toString());
                return;
            }
		} catch (final MalformedURLException e) {
            // MalformedURLException extends IOException, so it has to be caught before the broader
            // handler.
            logger.error(this, "Cannot get custom events. Invalid URL", e);
        } catch (final IOException e) {
            logger.error(this, "Error reading custom events", e);
        } catch (final Throwable t) {
            logger.error(this, "Error while parsing custom events", t);
        } finally {
            IOUtils.closeQuietly(in);
            if (connection != null) {
                connection.disconnect();
            }
        }
	}
	
}
