/*
 * Abstracts the host platform for the player: its name, text factory, UI-thread invokers, clocks,
 * hardware info, offline playlist generation, widget mapping, the view factory and font loading.
 */
package com.evbetia.player.platform;

import com.evbetia.player.app.conf.IHardwareInfo;
import com.evbetia.player.model.text.IFormattedText;
import com.evbetia.player.model.update.IUpdateInvoker;
import com.evbetia.player.ui.widget.IWidgetMapper;

import java.io.File;

public interface IPlatform {

	String getPlatformName();
	
	IFormattedText.TextFactory textFactory();

	IUpdateInvoker createUIInvoker(Runnable task);
	
	IUpdateInvoker createUIInvoker(Runnable task,  int period, boolean asapStart);

	IHardwareInfo getHardwareInfo();
	
	long elapsedRealtime();
	
	long getUptime();
	
	long getActiveTime();
	
	void generateOfflinePlaylist();

	IWidgetMapper getWidgetMapper();

	IPlatformUI getUI(); 

	/**
	 * The Android implementation returns a Typeface built from the file.
	 */
	Object loadFontFile(File file);
	
}
