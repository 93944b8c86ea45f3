/*
 * Wraps Android package, settings and root-shell calls. It reports how the app was installed and
 * its version name, probes for root by running pm through su, and reads overlay permission and
 * system properties by reflection. Most methods catch their own failures and fall back to a fixed
 * result instead of throwing. installApk marks the upgrade restart on the shared app context
 * first. It then writes a temporary shell script that reinstalls the APK and relaunches its first
 * activity, runs it as root, logs the output, and deletes the script in every case.
 */
package com.evbetia.player.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.Toast;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class AndroidUtil {
    /**
     * Lazily filled by getSystemProperty on first use and reused after that.
     */
    static Method systemPropertiesGet;
	public static final String INSTALLER_PACKAGE_INSTALLER_NOUGAT = "com.google.android.packageinstaller";
	public static final String INSTALLER_PACKAGE_INSTALLER_NOUGAT2 = "com.android.packageinstaller";
	public static final String INSTALLER_ADB = "adb";
	/**
	 * Regex fragment: "pm", optional whitespace, "install". Found in pm's usage text, so it shows
	 * that pm ran even when the exit code is non-zero.
	 */
	private static final String PM_OUTPUT_EXAMPLE = "pm\\s*install";
	
	/**
	 * Defaults to true, so any exception while asking for the installer keeps the "market" answer.
	 * Only a blank installer, adb or the listed package installers give false.
	 */
	public static boolean isInstalledFromMarket(Context context) {
		boolean result = true;
		try {

			// check if install from market
			String installerPackage = context.getPackageManager().getInstallerPackageName(context.getPackageName());
			if (StringUtils.isBlank(installerPackage) 
				|| INSTALLER_ADB.equals(installerPackage) 
				|| INSTALLER_PACKAGE_INSTALLER_NOUGAT.equals(installerPackage)
				|| INSTALLER_PACKAGE_INSTALLER_NOUGAT2.equals(installerPackage)) {
				result = false;
			}
		} catch (Throwable ignore) {
		}
		return result;
	}

	/**
	 * Returns null when the package manager cannot find this package.
	 */
	public static String getApplicationVersion(Context context) {
		String versionName = null;
		try {
			PackageInfo pInfo;
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException ex) {
			AppContext.logger().wtf(AndroidUtil.class, "", ex);
		}
		return versionName;
	}

	public static boolean checkRootAvailable() {
		// Acquire a root shell and check that pm can be run
		boolean result = false;

		try {
			// Root counts as available when "su -c pm" exits with 0, or when its output contains
			// pm's "pm install" usage text. Any exception leaves false.
			Process process = Runtime.getRuntime().exec("su -c pm");
			String stderr = IOUtils.toString(process.getErrorStream());
			String stdout = IOUtils.toString(process.getInputStream());
			result = process.waitFor() == 0;
			// (?s) lets ".*" run across newlines, so the pattern is found anywhere in multi-line
			// output.
			final String matchPMS = "(?s).*"+PM_OUTPUT_EXAMPLE+".*";
			if (!result) {
				result = stderr.matches(matchPMS) || stdout.matches(matchPMS);
			}
		} catch (Exception ignore) {
		}
		return result;
	}

	public static void installApk(File apkFile, Context context) {
		IAndroidAppContext androidContext = AndroidAppContext.getInstance();
		// Set before anything else, so it is flagged even if the install then fails.
		androidContext.setUpgradeRestart();
		// Acquire a root shell and install the package
		File sh = null;
		Process process = null;
		BufferedReader reader = null;
		try {
			// USE "am start packagename".. to FORCE APP RESTART
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);

			String packageName = packageInfo.packageName;
			// The first declared activity is used as the launch target. An unreadable archive
			// (null info) or one with no activities throws here and ends in the failure toast.
			String mainActivity = packageInfo.activities[0].name;
			sh = File.createTempFile("installSignage", ".sh");

			// Waits five seconds, then starts the installed package's activity by its
			// package/class component name.
			String callCommand = "sleep 5 && am start " + shellQuote(packageName + "/" + mainActivity);
			// -r replaces the installed app and -d permits a version downgrade. The && runs the
			// launch only when pm install succeeds.
			String command = "pm install -r -d " + shellQuote(apkFile.getAbsolutePath()) + " && " + callCommand;
			FileUtils.writeStringToFile(sh, command);

			// Executable for every user, not only the owner, so the su shell can run the file.
			sh.setExecutable(true, false);
			// Stderr is merged into stdout, so the single read loop below drains and logs both.
			process = new ProcessBuilder().command("su", "-c", sh.getAbsolutePath())
							.redirectErrorStream(true).start();
		
			StringBuilder output = new StringBuilder();

			reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				androidContext.getLogger().debug(AndroidUtil.class, "install: "+line);
				output.append(line).append("\n");
			}

			int exitValue = process.waitFor();
			if (exitValue != 0) {
				// A non-zero exit is turned into an exception carrying the collected output, which
				// the catch below shows as a toast.
				throw new RuntimeException("process failed with return code not equal to 0, output: "+output);
			}

		} catch (Exception ex) {
			Toast.makeText(context, "upgrade failed: " + ex.getMessage(), Toast.LENGTH_LONG).show();
		} finally {
			IOUtils.closeQuietly(reader);
			if (process != null) {
				process.destroy();
			}
			if (sh != null) {
				sh.delete();
			}
		}
	}

	/**
	 * Single-quotes a value for sh; each embedded quote becomes '\'' (close, escaped quote,
	 * reopen), so a'b turns into 'a'\''b'.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Settings.canDrawOverlays is looked up by reflection; if it is missing or the call fails,
	 * overlays are treated as allowed.
	 */
	public static boolean canDrawOverlay(Context context) {
		boolean result = true;

		try {
			// Code to determine if overlays are permitted, looked up by reflection
			final Method canDrawOverlaysMethod = Settings.class.getMethod("canDrawOverlays", Context.class);

			result = (Boolean)canDrawOverlaysMethod.invoke(null, context);
		}
		catch(NoSuchMethodException e) {
			result = true;
		}
		catch (Exception e) {
			result = true;
		}

	    return result;
	}

	/**
	 * Calls the hidden android.os.SystemProperties.get(String) by reflection. Any failure or
	 * non-string result yields "" after logging.
	 */
	public static String getSystemProperty(String key) {
        String ret = "";
        try {
            if (systemPropertiesGet == null) {
                Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
                systemPropertiesGet = systemPropertiesClass.getMethod("get", String.class);
            }
            Object propValue = systemPropertiesGet.invoke(null, key);
            if (propValue != null && propValue instanceof String) {
                ret = (String) propValue;
            }
        } catch (Throwable t) {
            AppContext.logger().error(AndroidUtil.class, "getSystemProperty, failed to get " + key, t);
        }
        return ret;
    }
}
