package com.evbetia.util;

/**
 * Tells the platform the player runs on. Android classes are looked up by name, so this class also
 * loads on a JVM without them.
 */
public class OsUtil
{
	private static final boolean ANDROID= hasClass("android.os.Build");
	private static final boolean WINDOWS= System.getProperty("os.name", "").startsWith("Windows");

	public static boolean isAndroid()
	{
		return ANDROID;
	}

	public static boolean isWindows()
	{
		return WINDOWS;
	}

	/**
	 * Android apps on ChromeOS run in a container whose device name is "cheets_<board>" or
	 * "<board>_cheets".
	 */
	public static boolean isChromeOS()
	{
		if (!ANDROID) {
			return false;
		}
		try {
			Object device= Class.forName("android.os.Build").getField("DEVICE").get(null);
			return device != null && device.toString().matches(".+_cheets|cheets_.+");
		} catch (Exception ex) {
			return false;
		}
	}

	private static boolean hasClass(String className)
	{
		try {
			Class.forName(className, false, OsUtil.class.getClassLoader());
			return true;
		} catch (ClassNotFoundException | LinkageError ex) {
			return false;
		}
	}
}
