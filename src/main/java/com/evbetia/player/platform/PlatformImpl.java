/*
 * Android implementation of IPlatform, built from static shared parts: one text factory, one
 * PlatformUIImpl and one WidgetFactory serve every instance. Clock methods read
 * android.os.SystemClock, with uptime measured from when this class was first initialized. Static
 * helpers cast abstract views back to their Android bridge types.
 */
package com.evbetia.player.platform;

import android.graphics.Typeface;
import android.os.SystemClock;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AndroidHardwareInfo;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.conf.IHardwareInfo;
import com.evbetia.player.model.text.IFormattedText;
import com.evbetia.player.model.update.IUpdateInvoker;
import com.evbetia.player.model.widget.base.font.FontHolder;
import com.evbetia.player.offline.OfflineScreenModelGenerator;
import com.evbetia.player.platform.impl.text.FormattedTextFactoryImpl;
import com.evbetia.player.platform.impl.ui.bridge.ContainerViewBridge;
import com.evbetia.player.platform.impl.ui.bridge.PlatformUIImpl;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.platform.impl.ui.view.UIInvoker;
import com.evbetia.player.platform.impl.ui.widget.WidgetFactory;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.widget.IWidgetMapper;

import java.io.File;

public class PlatformImpl implements IPlatform {

	public static final String NAME = "Android";

	static IFormattedText.TextFactory TEXT_FACTORY = new FormattedTextFactoryImpl();

	/**
	 * Set once in the static block below, when the class is initialized; getUptime measures from
	 * it.
	 */
	final static long appElapsedStartTime;

	static {
		long startTime=0;
		// If SystemClock throws, the start stays 0, so getUptime then reports the full elapsed
		// time since boot.
		try {
			startTime = SystemClock.elapsedRealtime();
		} catch (Throwable e) {
			AppContext.logger().warn(PlatformImpl.class, "error intitializing SystemClock elapsed, using 0");
		}
		appElapsedStartTime = startTime;
	}

	@Override
	public String getPlatformName() {
		return NAME;
	}

	@Override
	public IFormattedText.TextFactory textFactory() {
		return TEXT_FACTORY;
	}

	@Override
	public Object loadFontFile(File file) {
		return Typeface.createFromFile(file);
	}

	/**
	 * Unchecked cast: throws ClassCastException if the holder's typeface is not an Android
	 * Typeface.
	 */
	public static Typeface getTypeface(FontHolder font) {
		return (Typeface) font.getTypeface();
	}

	@Override
	public IUpdateInvoker createUIInvoker(Runnable task) {
		return new UIInvoker(task);
	}

	public static IPlatformUI UI = new PlatformUIImpl();

	@Override
	public IPlatformUI getUI() {
		return UI;
	}

	@Override
	public IUpdateInvoker createUIInvoker(Runnable task, int period, boolean asapStart) {
		return new UIInvoker(task, period, asapStart);
	}

	public static WidgetFactory WIDGET_FACTORY = new WidgetFactory();

	@Override
	public IWidgetMapper getWidgetMapper() {
		return WIDGET_FACTORY;
	}

	/**
	 * Works only for ViewBridge instances; any other IView throws ClassCastException. The overload
	 * below does the same for ContainerViewBridge.
	 */
	public static android.view.View convertView(IView view) {
		return ((ViewBridge)view).getView();
	}

	public static android.view.ViewGroup convertView(IContainerView view) {
		return ((ContainerViewBridge)view).getViewGroup();
	}

	@Override
	public long elapsedRealtime() {
		return SystemClock.elapsedRealtime();
	}

	/**
	 * Example: class initialized at 5000 ms elapsed, now 65000 ms, gives 60000 ms of app uptime.
	 */
	@Override
	public long getUptime() {
		return SystemClock.elapsedRealtime() - appElapsedStartTime;
	}
	
	@Override
	public long getActiveTime() {
		// uptimeMillis stops while the device is in deep sleep, unlike elapsedRealtime.
		return SystemClock.uptimeMillis();
	}

	@Override
	public IHardwareInfo getHardwareInfo() {
		// Builds a new AndroidHardwareInfo on every call from the app's Android Context.
		return new AndroidHardwareInfo(AndroidAppContext.getInstance().getContext());
	}

	@Override
	public void generateOfflinePlaylist() {
		IAndroidAppContext appContext = AndroidAppContext.getInstance();
		// The key returned by getOfflinePlaylistKey is not used here.
		OfflineScreenModelGenerator.getOfflinePlaylistKey(appContext.getSharedStore().getOfflinePlaylistDir(), appContext, appContext.getContext());
	}
}
