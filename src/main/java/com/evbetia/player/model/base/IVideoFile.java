/*
 * Video media file with playback start and end, looping and sound volume.
 */
package com.evbetia.player.model.base;

public interface IVideoFile extends IMediaFile {

   float getStart();

   float getEnd();

   boolean isLoopEnabled();

   float getSoundVolume();

}
