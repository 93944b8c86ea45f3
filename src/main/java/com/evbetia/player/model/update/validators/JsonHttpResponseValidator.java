/*
 * Accepts a downloaded JSON body only if its content type is JSON or text and, when a required
 * element name is set, the file's root is an object with a top-level field of that name. The temp
 * file is streamed with Jackson token by token, so nested values are skipped instead of loaded.
 */
package com.evbetia.player.model.update.validators;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

public class JsonHttpResponseValidator extends HttpResponseValidatorBase {

	JsonFactory JSON_FACTORY = new JsonFactory();
	final String requiredElement;
	
	public JsonHttpResponseValidator(String requiredElement) {
		this.requiredElement = requiredElement;
	}

    @Override
    public void validateAfterConnect(HttpURLConnection connection, String cacheName, String sizeCacheName) throws IOException {
    	validateContentType(connection, "application/json", "application/text");
    }
    
	@Override
	public void validateBeforeCommit(File tmpFile) throws IOException {
		JsonParser parser = null;
		try {
			parser = JSON_FACTORY.createParser(tmpFile);
			JsonToken current = parser.nextToken();
			// An empty file gives a null token and also fails here when an element is required.
			if (requiredElement != null && current != JsonToken.START_OBJECT) {
			      throw new InvalidResponseException("JSON root element must be JSON object");
			}

			boolean found = false;
			// At the top level each step lands on a field name or on its value; skipChildren jumps
			// over nested objects and arrays, so only root fields are checked, and the loop stops
			// at the root's end.
			while ((current = parser.nextToken()) != null && current != JsonToken.END_OBJECT && current != JsonToken.END_ARRAY) {
				// getCurrentName gives the field name on both the name token and its value token.
				if (requiredElement != null && parser.getCurrentName().equals(requiredElement)) {
					found = true;
				}
				parser.skipChildren();
			}
			if (requiredElement != null && !found) {
				throw new InvalidResponseException("JSON root element " + requiredElement + " not found in " + tmpFile);
			}
		}
		catch (JsonParseException ex) {
			// Only parse errors are converted; other IOExceptions from reading the file pass
			// through unchanged.
			throw new InvalidResponseException("JSON validation failed", ex);
		}
		finally {
			if (parser != null)
				parser.close();
		}
	}
}
