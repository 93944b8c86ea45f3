/*
 * Reads an MP4 container through jcodec and measures the length of its first video track. All
 * parsing happens in the constructor: it parses the movie box, then walks the tracks in order and
 * keeps the first one with a sample entry whose demuxer reports video. After that, getVideoTrack
 * and getDuration only read that stored state. The static helper opens a file, reads the duration
 * in milliseconds, and turns any failure into 0 plus a logged warning.
 */
package com.evbetia.player.util;

import com.evbetia.player.app.conf.AppContext;

import java.io.File;
import java.io.IOException;

import org.jcodec.common.FileChannelWrapper;
import org.jcodec.common.NIOUtils;
import org.jcodec.common.SeekableByteChannel;
import org.jcodec.containers.mp4.MP4Util;
import org.jcodec.containers.mp4.boxes.Box;
import org.jcodec.containers.mp4.boxes.MovieBox;
import org.jcodec.containers.mp4.boxes.NodeBox;
import org.jcodec.containers.mp4.boxes.SampleEntry;
import org.jcodec.containers.mp4.boxes.SampleSizesBox;
import org.jcodec.containers.mp4.boxes.TrakBox;
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack;
import org.jcodec.containers.mp4.demuxer.FramesMP4DemuxerTrack;
import org.jcodec.containers.mp4.demuxer.PCMMP4DemuxerTrack;

public class Mp4Extractor {
    MovieBox movie;
    AbstractMP4DemuxerTrack videoTrack;
    private SeekableByteChannel input;

    public Mp4Extractor(SeekableByteChannel input) throws IOException {
        this.input = input;

        findMovieBox(input);
    }

    /**
     * The demuxer type depends on the stsz default sample size. A value of 0 means each sample's
     * size is listed separately, so frames are demuxed one by one. A nonzero value means every
     * sample has that constant size, which the PCM demuxer handles.
     */
    public AbstractMP4DemuxerTrack create(TrakBox trak) {
        SampleSizesBox stsz = Box.findFirst(trak, SampleSizesBox.class, "mdia", "minf", "stbl", "stsz");
        return stsz.getDefaultSize() == 0 ? new FramesMP4DemuxerTrack(movie, trak, input)
                : new PCMMP4DemuxerTrack(movie, trak, input);
    }

    private void findMovieBox(SeekableByteChannel input) throws IOException {
        MovieBox moov = MP4Util.parseMovie(input);
        if (moov == null)
            throw new IOException("Could not find movie meta information box");
        movie = moov;
        processHeader(movie);
    }

    public long getDuration() {
        AbstractMP4DemuxerTrack track = getVideoTrack();
        // Converts the rational duration in seconds to milliseconds, multiplying before dividing
        // so fractions survive until the last step. For example, 450/30 gives 450*1000/30 = 15000
        // ms. Without a video track the result is 0.
        return track != null ? (track.getDuration().getNum() * 1000L / track.getDuration().getDen()) : 0;
    }

    public AbstractMP4DemuxerTrack getVideoTrack() {
        return videoTrack;
    }

    private void processHeader(NodeBox moov) throws IOException {
        // Stops at the first video track, so any later video tracks are ignored. If none
        // qualifies, videoTrack stays null.
        for (TrakBox trak : Box.findAll(moov, TrakBox.class, "trak")) {
            Box sampleEntry = Box.findFirst(trak, Box.class, "mdia", "minf", "stbl", "stsd", null);
            if (sampleEntry != null && sampleEntry instanceof SampleEntry) {
                AbstractMP4DemuxerTrack demuxerTrack = create(trak);
                if (demuxerTrack.getBox().isVideo()) {
                    this.videoTrack = demuxerTrack;
                    return;
                }
            }
        }
    }

    public static long getDuration(File media) {
        long res;
        // The try-with-resources closes the channel whether parsing succeeds or not. Because the
        // catch takes any Throwable, an unreadable or malformed file yields 0 instead of
        // propagating.
        try (FileChannelWrapper inputChannel = NIOUtils.readableFileChannel(media)) {
            Mp4Extractor mp = new Mp4Extractor(inputChannel);
            res = mp.getDuration();
        } catch (Throwable th) {
            res = 0;
            AppContext.logger().warn(Mp4Extractor.class, "can't parse " + media + " for duration");
        }
        return res;
    }
}
