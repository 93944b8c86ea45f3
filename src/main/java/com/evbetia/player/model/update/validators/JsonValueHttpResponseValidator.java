/*
 * Checks a downloaded JSON body like the element validator and also compares one value against an
 * expected string, either a top-level field or a field inside a named top-level object. A mismatch
 * with a non-empty value raises InvalidResponseException built with a true flag, while a missing
 * or empty value passes. The temp file is streamed with Jackson, and the parser is closed in every
 * case.
 */
package com.evbetia.player.model.update.validators;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.evbetia.player.util.Pair;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class JsonValueHttpResponseValidator extends HttpResponseValidatorBase {

	final static JsonFactory JSON_FACTORY = new JsonFactory();
	final boolean retryOnAttributeMismatch = true, allowEmptyValue = true;
	final String requiredElement, requiredAttribute, requiredAttributeValue;
	/**
	 * first is the name of the top-level object, second the field inside it.
	 */
	final Pair<String, String> requiredAttributeChild;
	
	public JsonValueHttpResponseValidator(String requiredElement, Pair<String, String> requiredAttributeChild, String requiredAttributeValue) {
		this.requiredElement = requiredElement;
		this.requiredAttribute = null;
		this.requiredAttributeValue = requiredAttributeValue;
		this.requiredAttributeChild = requiredAttributeChild;
	}
	
	public JsonValueHttpResponseValidator(String requiredElement, String requiredAttribute, String requiredAttributeValue) {
		this.requiredElement = requiredElement;
		this.requiredAttribute = requiredAttribute;
		this.requiredAttributeValue = requiredAttributeValue;
		this.requiredAttributeChild = null;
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
			if (requiredElement != null && current != JsonToken.START_OBJECT) {
			      // A root that is not an object fails here with a plain IOException, unlike the
			      // later checks.
			      throw new IOException("JSON root element must be JSON object");
			}

			boolean elementFound = false, attributeFound = false;
			String attributeValue =  null;
			JsonToken token;
			// Each iteration reads two tokens, a field name and then its value, so getCurrentName
			// gives the field name and getText the value's text; the loop ends at the root's
			// closing brace.
			while ((token = parser.nextToken()) != null && token != JsonToken.END_OBJECT && (token = parser.nextToken()) != null && token != JsonToken.END_ARRAY) {
				if (requiredElement != null && requiredElement.equals(parser.getCurrentName())) {
					elementFound = true;
				}

				if (requiredAttribute != null && requiredAttribute.equals(parser.getCurrentName())) {
					// For {"version":"3"} with attribute "version" and value "3", getText returns
					// "3" and the match is set; ObjectUtils.equals also treats two nulls as equal.
					attributeValue = parser.getText();
					if (ObjectUtils.equals(requiredAttributeValue, attributeValue)) {
						attributeFound = true;
					}
				}
				else if (requiredAttributeChild != null && requiredAttributeChild.first.equals(parser.getCurrentName()) && parser.getCurrentToken() == JsonToken.START_OBJECT) {
					// Walks the child object's tokens; for {"status":{"code":"ok"}} with the pair
					// ("status","code"), the name token and then the value token both carry the
					// name "code", and the value token's text "ok" is what attributeValue holds
					// last.
					while (parser.nextToken() != JsonToken.END_OBJECT) {
						if (parser.getCurrentName().equals(requiredAttributeChild.second)) {
							attributeValue = parser.getText();
							if (ObjectUtils.equals(requiredAttributeValue, attributeValue)) {
								attributeFound = true;
							}
						}
						// Skips any nested value inside the child object.
						parser.skipChildren();
					}
				}
				// Skips an object or array value at the top level; it has no effect on scalars or
				// on a child object already read to its end.
				parser.skipChildren();
			}
			
			String s = null;
			if (requiredElement != null && !elementFound) {
				s = "JSON root element " + requiredElement + " not found in " + tmpFile;
				throw new InvalidResponseException(s);
			}
			
			// retryOnAttributeMismatch is always true, so this runs whenever either form of
			// attribute was configured.
			if ((retryOnAttributeMismatch && requiredAttribute != null) || requiredAttributeChild != null) {
				if (!attributeFound) {
					String attrName;
					if (requiredAttribute != null)
						attrName = requiredAttribute;
					else
						attrName = requiredAttributeChild.first + "." + requiredAttributeChild.second;

					// Only a value that is present, non-empty and different fails: required "3"
					// with "2" found throws "version=3 does not match 2", while finding no value
					// at all passes.
					if (!StringUtils.isEmpty(attributeValue)) {
						s = "JSON attribute " + attrName + "=" + requiredAttributeValue + " does not match " + attributeValue + " in " + tmpFile;
						throw new InvalidResponseException(s, true);
					}
				}
			}
		}
		catch (JsonParseException ex) {
			throw new InvalidResponseException("JSON validation failed", ex);
		}
		finally {
			if (parser != null)
				parser.close();
		}
	}
}
