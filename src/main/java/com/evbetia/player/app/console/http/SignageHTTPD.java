/*
 * Serves the management console over HTTP on top of NanoHTTPD. serve first checks Basic
 * authentication when a user name or password is set. Paths under /service/ go to invokeService,
 * which picks a ControlCommandRouter command from the "method" parameter, binds the player API and
 * returns the filled map as JSON. Other paths get a simple HTML form page.
 */
package com.evbetia.player.app.console.http;

import com.google.common.io.BaseEncoding;
import com.google.gson.Gson;
import com.evbetia.player.app.api.IPlayerApi;
import com.evbetia.player.app.api.IPlayerApiServiceClient;
import com.evbetia.player.app.console.api.ControlCommandRouter;

import fi.iki.elonen.NanoHTTPD;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class SignageHTTPD extends NanoHTTPD {
	
	Gson gson = new Gson();

	static final String SERVICE_PATH = "/service/";

	private static final Charset UTF8 = Charset.forName("UTF-8");

	IPlayerApiServiceClient apiClient;

	String userName;

	String password;
	
    public SignageHTTPD(IPlayerApiServiceClient apiClient, int port) {
        this(apiClient, port, null, null);
    }

    public SignageHTTPD(IPlayerApiServiceClient apiClient, int port, String userName, String password) {
        super(port);
        this.apiClient = apiClient;
        this.userName = userName;
        this.password = password;
    }

    /**
     * If both credentials are empty or null, every request is allowed. Otherwise a null side
     * counts as "", so user "u" with no password expects base64 of "u:". The scheme prefix is
     * matched case-insensitively, and the lookup uses the lowercase header name, as NanoHTTPD
     * stores header names.
     */
    private boolean isAuthorized(IHTTPSession session) {
        if (StringUtils.isEmpty(userName) && StringUtils.isEmpty(password)) {
            return true;
        }
        Map<String, String> headers = session.getHeaders();
        String header = headers != null ? headers.get("authorization") : null;
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return false;
        }
        String token = header.substring(6).trim();
        String expected = BaseEncoding.base64().encode(
            (StringUtils.defaultString(userName) + ":" + StringUtils.defaultString(password)).getBytes(UTF8));
        // MessageDigest.isEqual compares the full byte arrays instead of stopping at the first
        // differing byte.
        return MessageDigest.isEqual(expected.getBytes(UTF8), token.getBytes(UTF8));
    }

    @Override public Response serve(IHTTPSession session) {
        if (!isAuthorized(session)) {
            Response denied = newFixedLengthResponse(Response.Status.UNAUTHORIZED, "text/plain", "Unauthorized");
            denied.addHeader("WWW-Authenticate", "Basic realm=\"manage-console\"");
            return denied;
        }
        Method method = session.getMethod();
        String uri = session.getUri();
        Map<String, String> params = session.getParms();
        Response response;
        // The text after /service/ is stripped off but not used to pick the command; only the
        // "method" parameter does that.
        if (uri.startsWith(SERVICE_PATH)) {
        	uri = uri.substring(SERVICE_PATH.length());
        	Map<String, Object> result = invokeService(uri, params, session);
        	response = newFixedLengthResponse(Response.Status.OK, "application/json", gson.toJson(result));
        }
        else {
	        System.out.println(method + " '" + uri + "' ");
	        
	        String msg = "<html><body><h1>Hello server</h1>\n";
	        if (params.get("username") == null) {
	            msg += 
	            	"<form action='?' method='get'>\n" +
					"  <p>Your name: <input type='text' name='username'></p>\n" + 
					"</form>\n";
	        }
	        else {
	            // The user-supplied name is HTML-escaped before it goes into the page.
	            msg += "<p>Hello, " + StringEscapeUtils.escapeHtml4(params.get("username")) + "!</p>";
	        }
	        msg += "</body></html>\n";
	        
	        response = newFixedLengthResponse(msg);
        }
        return response;
    }
    
    private Map<String, Object> invokeService(String uri, Map<String, String> params, IHTTPSession session) {
    	Map<String, Object> result = new LinkedHashMap<String, Object>();
    	ControlCommandRouter service = null;
    	try {
    		// valueOf throws for an unknown name, and for a missing parameter (null), so both
    		// become a "not found" error in the JSON.
    		service = ControlCommandRouter.valueOf(params.get("method"));
    	}
    	catch (Exception ex) {
    		setError(result, "command '"+params.get("method")+"'not found");
    	}
    	if (service != null) {
    		try {
    			IPlayerApi api = getPlayerApi();
    			service.invoke(api, params, result);
			} 
    		catch (Throwable ex) {
    			setError(result, "command error: " + ex);
			}
		}
    	return result;
	}

	private void setError(Map<String, Object> result, String errorMsg) {
		result.put("status", "error");
		result.put("detail", errorMsg);
	}

	IPlayerApi getPlayerApi() throws Throwable {
		// Blocks for the bind with a limit of 5000; its exceptions go to invokeService's Throwable
		// handler.
		return apiClient.bindAndWait(5000);
	}
    
}
