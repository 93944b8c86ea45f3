package com.evbetia.collector.data;

/**
 * Key of media report entries: plays of the same media in the same place are counted together.
 */
public interface IMediaReportEntryKey {

	String getScreenKey();

	String getMainPlaylistKey();

	String getPlaylistKey();

	String getCreativeKey();

	String getMediaKey();

	String getWidgetName();

	int getWidth();

	int getHeight();

	String getFlags();

	IMediaReportEntryKey cloneKey();

}
