/*
 * Base for HTTP download validators: the three hooks do nothing until overridden, and subclasses
 * call validateContentType to check the response header.
 */
package com.evbetia.player.model.update.validators;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;

public abstract class HttpResponseValidatorBase implements IHttpResponseValidator {

	@Override
    public void validateBeforeConnect(String cacheName, String sizeCacheName) throws IOException {
    }

	@Override
    public void validateAfterConnect(HttpURLConnection connection, String cacheName, String sizeCacheName) throws IOException {
    }

	@Override
	public void validateBeforeCommit(File tmpFile) throws IOException {
	}

	protected void validateContentType(HttpURLConnection connection, String... allowedPrefixes) throws IOException {
		String contentType = connection.getContentType();
		// A missing header fails rather than passing.
		if (contentType == null) {
			throw new IOException("'content-type' header is not found");
		}
		else {
			for (String prefix : allowedPrefixes) {
				// Case-insensitive prefix match, so "Application/JSON; charset=UTF-8" passes for
				// "application/json"; when no prefixes are given, any header that is present
				// fails.
				if (contentType.toLowerCase().startsWith(prefix.toLowerCase())) {
					return;
				}
			}
			
			throw new IOException("'content-type' header is incorrect: " + contentType + " doesn't start with one of " + Arrays.toString(allowedPrefixes));
		}
	}
}
