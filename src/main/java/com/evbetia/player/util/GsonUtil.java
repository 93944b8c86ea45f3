/*
 * Reads typed values from a Gson JsonObject by key. It returns the default, or null, when the key
 * is absent or its value is not a primitive, such as an object, array or JSON null.
 */
package com.evbetia.player.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class GsonUtil {
	public static String getString(JsonObject obj, String key) {
		return getString(obj, key, null);
	}
	
	public static String getString(JsonObject obj, String key, String def) {
		if (obj.has(key)) {
			JsonElement element = obj.get(key);
			if (element.isJsonPrimitive()) {
				return element.getAsString();
			}
		}
		return def;
	}
	
	public static boolean getBoolean(JsonObject obj, String key, boolean def) {
		if (obj.has(key)) {
			JsonElement element = obj.get(key);
			if (element.isJsonPrimitive()) {
				return element.getAsBoolean();
			}
		}
		return def;
	}

	public static Number getNumber(JsonObject obj, String key, Number def) {
		if (obj.has(key)) {
			JsonElement element = obj.get(key);
			if (element.isJsonPrimitive()) {
				return element.getAsNumber();
			}
		}
		return def;
	}

	/**
	 * Returns a String, a Boolean, or a number typed by its text. A number containing a dot
	 * becomes a Float, e.g. 2.5, unless it overflows to infinity as 1.0E39 does, which gives a
	 * Double. A number without a dot becomes a Long, e.g. 42.
	 */
	public static Object getPrimitive(JsonObject obj, String key, Number def) {
		Object ret = def;
		if (obj.has(key)) {
			JsonElement element = obj.get(key);
			if (element.isJsonPrimitive()) {
				JsonPrimitive primitive = (JsonPrimitive)element;
				if (primitive.isString()) {
					ret = primitive.getAsString();
				} else if (primitive.isNumber()) {
					Number n = primitive.getAsNumber();
					if (n.toString().contains(".")) {
						float f = n.floatValue();
						if (!Float.isInfinite(f)) {
							ret = f;
						} else {
							ret = n.doubleValue();
						}
					} else {
						ret = n.longValue();
					}
				} else if (primitive.isBoolean()) {
					ret = primitive.getAsBoolean();
				}
			}
		}
		return ret;
	}
	
	/**
	 * Returns null, not a default, when the key is missing or holds anything but an object.
	 */
	public static JsonObject getJsonObject(JsonObject obj, String key) {
		if (obj.has(key)) {
			JsonElement element = obj.get(key);
			if (element.isJsonObject()) {
				return element.getAsJsonObject();
			}
		}

		return null;
	}
}
