package com.evbetia.player.app.upgrade;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.util.AndroidUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Run periodically: upgrades the app to the version chosen in "upgradeVersion" ("latest" or a
 * version name). The versions file on the upgrade server (static.upgrade.server +
 * static.upgrade.versionsFile) names the latest version and the apk of each version, relative to
 * the upgrade server or absolute:
 * {"latest":"2.1.0","versions":{"2.1.0":"player-2.1.0.apk","2.0.3":"player-2.0.3.apk"}}.
 * A version other than the installed one is downloaded and installed through a root shell
 * (AndroidUtil.installApk, which tells the user by a toast when that fails, so it runs on the UI
 * thread). The checker is scheduled only where root was available.
 */
public class UpgradeChecker implements Runnable {

    static final String APK_FILE = "upgrade.apk";

    private final Context context;

    public UpgradeChecker(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        IAndroidAppContext appContext = AndroidAppContext.getInstance();
        SharedStore sharedStore = appContext.getSharedStore();
        String upgradeVersion = sharedStore.getUpgradeVersion();
        if ("off".equals(upgradeVersion)) {
            return;
        }
        try {
            JsonObject versions = JsonParser.parseString(
                    download(new URL(sharedStore.getStaticUpgradeVersionsFile()), appContext)).getAsJsonObject();
            String version = "latest".equals(upgradeVersion) ? versions.get("latest").getAsString() : upgradeVersion;
            if (version.equals(AndroidUtil.getApplicationVersion(context))) {
                appContext.getLogger().debug(this, "version " + version + " is installed already");
                return;
            }
            JsonElement apk = versions.getAsJsonObject("versions").get(version);
            if (apk == null) {
                appContext.getLogger().warn(this, "version " + version + " is not available for upgrade");
                return;
            }
            URL apkUrl = new URL(new URL(sharedStore.getStaticUpgradeServer()), apk.getAsString());
            final File apkFile = new File(appContext.getStorageDirectory(), APK_FILE);
            appContext.getLogger().info(this, "upgrading to " + version + " from " + apkUrl);
            FileUtils.copyURLToFile(apkUrl, apkFile, appContext.getConnectionTimeout(), appContext.getReadTimeout());
            appContext.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    AndroidUtil.installApk(apkFile, context);
                }
            });
        } catch (Exception e) {
            appContext.getLogger().error(this, "upgrade failed", e);
        }
    }

    private static String download(URL url, IAndroidAppContext appContext) throws IOException {
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(appContext.getConnectionTimeout());
        connection.setReadTimeout(appContext.getReadTimeout());
        InputStream in = connection.getInputStream();
        try {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
