package com.evbetia.player.model.update.validators;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Checks a download at its stages; any stage throws to reject the response.
 */
public interface IHttpResponseValidator {

	/**
	 * Called before the connection is opened.
	 */
	void validateBeforeConnect(String cacheName, String sizeCacheName) throws IOException;

	/**
	 * Called with the connected response, before its body is read.
	 */
	void validateAfterConnect(HttpURLConnection connection, String cacheName, String sizeCacheName) throws IOException;

	/**
	 * Called with the downloaded body, before it replaces the cached file.
	 */
	void validateBeforeCommit(File tmpFile) throws IOException;
}
