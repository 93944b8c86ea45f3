package com.evbetia.stubs.server;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLServerSocketFactory;

import fi.iki.elonen.NanoHTTPD;

/**
 * Base of the HTTPS stand-ins (app server, bug-report server): NanoHTTPD on 127.0.0.1 with the
 * stand-in certificate (StandInTls), logging each request and its status. NanoHTTPD rather than the
 * JDK's HttpsServer because the app looks its session cookie up as "Set-Cookie" in
 * getHeaderFields(), whose keys are case-sensitive, and the JDK server writes the name as
 * "Set-cookie".
 */
public abstract class HttpsStandIn extends NanoHTTPD {

	final Logger logger = Logger.getLogger(getClass().getName());

	protected HttpsStandIn(int port, SSLServerSocketFactory sslFactory) {
		super("127.0.0.1", port);
		makeSecure(sslFactory, null);
	}

	@Override
	public Response serve(IHTTPSession session) {
		Response response;
		try {
			Map<String, String> files = new HashMap<>();
			if (Method.POST.equals(session.getMethod())) {
				session.parseBody(files);
			}
			response = answer(session, files);
		} catch (Exception ex) {
			logger.log(Level.WARNING, "bad request " + session.getUri(), ex);
			response = newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, String.valueOf(ex));
		}
		logger.info(session.getMethod() + " " + session.getUri() + " -> " + response.getStatus().getRequestStatus());
		return response;
	}

	/**
	 * Answers the request. A POST body has been read: form fields are in getParms() with the query's,
	 * and files holds any other body as "postData" and each uploaded part as its temporary file.
	 */
	protected abstract Response answer(IHTTPSession session, Map<String, String> files) throws Exception;

	protected static Response notFound() {
		return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
	}
}
