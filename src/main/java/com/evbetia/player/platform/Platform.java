package com.evbetia.player.platform;

/**
 * Static access to the platform implementation. PlatformInitializer builds a new instance on every
 * call, so the instance is created once here, when this class is initialized.
 */
public final class Platform {

	public static final IPlatform INSTANCE = PlatformInitializer.createPlatform();

	/**
	 * The UI factory of INSTANCE.
	 */
	public static final IPlatformUI UI = INSTANCE.getUI();

	private Platform() {
	}
}
