package com.evbetia.player.model.base;

import java.io.File;

/**
 * Model element whose content is a locally cached media file.
 */
public interface IMediaFile {

   /**
    * @return the cached file, or null if it is not (yet) available
    */
   File getMedia();
}
