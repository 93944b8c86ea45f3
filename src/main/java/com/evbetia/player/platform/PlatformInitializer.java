/*
 * Returns PLATFORM_IMPL when set; otherwise instantiates PlatformImpl from Platform's package by
 * reflection.
 */
package com.evbetia.player.platform;

public class PlatformInitializer {

	protected static IPlatform PLATFORM_IMPL;

	public static IPlatform createPlatform() {

		IPlatform platform;
		if (PLATFORM_IMPL == null) {

			platform = null;
			// load the implementation class by name
			String packageName = Platform.class.getPackage().getName();

			try {
				@SuppressWarnings("rawtypes")
				Class platformClass = Class.forName(packageName + ".PlatformImpl");
				// Needs an accessible no-argument constructor; the result is not cached, and any
				// failure returns null.
				platform = (IPlatform) platformClass.newInstance();

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			platform = PLATFORM_IMPL;
		}

		return platform;
	}

}
