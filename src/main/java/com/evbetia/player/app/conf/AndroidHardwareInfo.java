/*
 * Supplies device facts through Android system services: memory figures from ActivityManager, a
 * PNG screenshot of a view's window, and a small map of device identifiers. The ActivityManager is
 * fetched once in the constructor and reused. The view-based methods cast the IView to ViewBridge
 * to reach the Android View and Context, so they need a ViewBridge.
 */
package com.evbetia.player.app.conf;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.ui.view.IView;

import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class AndroidHardwareInfo implements IHardwareInfo {
    ActivityManager activityManager;

    public AndroidHardwareInfo(Context context) {
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    @Override
    public long getTotalMemory() {
        // A new MemoryInfo is filled on each call, so the result is a current snapshot in bytes.
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memInfo);

        return memInfo.totalMem;
    }

    @Override
    public long getFreeMemory() {
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memInfo);

        return memInfo.availMem;
    }

    @Override
    public void writeScreenshot(final IView view, final OutputStream outputStream) throws Exception {
        final View rootView = ((ViewBridge) view).getView().getRootView();

        // The drawing cache must be enabled before the posted task calls getDrawingCache.
        rootView.setDrawingCacheEnabled(true);

        // The capture runs on the view's thread via post while this method blocks on the latch, so
        // callers must be on another thread. countDown in finally releases the caller even if
        // compress throws.
        final CountDownLatch lock = new CountDownLatch(1);
        rootView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap bm = rootView.getDrawingCache();
                    // With no cache bitmap nothing is written, and the method still returns
                    // normally.
                    if (bm != null) {
                        // PNG is lossless, so the quality argument 100 does not change the output.
                        bm.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    }
                } finally {
                    lock.countDown();
                }
            }
        });
        lock.await();
    }

    @Override
    public Map<String, Object> getMiscParameters(IView view) {
        AndroidAppContext appContext = (AndroidAppContext) AndroidAppContext.getInstance();
        Context context = ((ViewBridge) view).getContext();

        // LinkedHashMap keeps the keys in insertion order: wifiMacAddress, packageName, androidId,
        // telephonyManagerDeviceId.
        Map<String, Object> params = new LinkedHashMap<String, Object>();

        // Each identifier lookup resets value to "unknown" and catches any Throwable, so a missing
        // service or permission leaves that fallback instead of failing the call.
        String value = "unknown";
        try {
            WifiManager wifiMan = appContext.getWifiManager();
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            value = wifiInf.getMacAddress();
        } catch (Throwable th) {
        }
        params.put("wifiMacAddress", value);

        params.put("packageName", context.getPackageName());

        value = "unknown";
        try {
            value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable th) {
        }
        params.put("androidId", value);

        value = "unknown";
        try {
            TelephonyManager tm = appContext.getTelephonyManager();
            value = tm.getDeviceId();
        } catch (Throwable th) {
        }
        params.put("telephonyManagerDeviceId", value);

        return params;
    }

}
