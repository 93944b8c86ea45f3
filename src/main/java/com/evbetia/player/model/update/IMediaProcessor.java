package com.evbetia.player.model.update;

import com.evbetia.player.app.conf.IAppContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Post-processing of a downloaded media file, e.g. preparing derived files in the cache.
 */
public interface IMediaProcessor {

    /**
     * @param cacheName              cache name of the downloaded media
     * @param additionalCacheEntries receives the cache names of files created for the media
     */
    void processMedia(IAppContext context, String cacheName, Set<String> additionalCacheEntries);

    /**
     * Runs several processors in turn on each media.
     */
    class MediaProcessorList implements IMediaProcessor {

        private final List<IMediaProcessor> processors;

        public MediaProcessorList(IMediaProcessor... processors) {
            this.processors = new ArrayList<IMediaProcessor>(Arrays.asList(processors));
        }

        @Override
        public void processMedia(IAppContext context, String cacheName, Set<String> additionalCacheEntries) {
            for (IMediaProcessor processor : processors) {
                processor.processMedia(context, cacheName, additionalCacheEntries);
            }
        }
    }
}
