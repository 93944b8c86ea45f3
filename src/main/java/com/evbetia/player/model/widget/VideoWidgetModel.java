/*
 * Exposes a video widget's volume, start/end times and loop flag through IVideoFile.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.IVideoFile;
import com.evbetia.player.model.widget.base.MediaWidgetModel;

public class VideoWidgetModel extends MediaWidgetModel<VideoWidgetModel> implements IVideoFile {
	
	@Expose public Float soundVolume;
	@Expose public float start;
	@Expose public float end;
	@Expose public boolean isLoopEnabled = true;
	
	@Override
	public float getSoundVolume() {
		// A missing or NaN volume yields -1; otherwise the value is scaled by 1/100, e.g. 50
		// becomes 0.5.
		return soundVolume == null || Float.isNaN(soundVolume) ? -1 : soundVolume / 100;
	}

	@Override
	public float getStart() {
		return start;
	}

	@Override
	public float getEnd() {
		return end;
	}

	@Override
	public boolean isLoopEnabled() {
		return isLoopEnabled;
	}
	
}
