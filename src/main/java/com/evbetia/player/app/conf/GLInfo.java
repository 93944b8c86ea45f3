package com.evbetia.player.app.conf;

/**
 * OpenGL implementation of the device.
 */
public interface GLInfo {

	String getGlRenderer();

	String getGlVendor();

	String getGlVersion();

	String getGlExtensions();
}
