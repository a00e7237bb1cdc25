/*
 * Stands in for MediaExtractor by serving clips registered by path, each one track of equal-sized
 * samples. add fills the shared static map, and setDataSource picks an entry from it. selectTrack
 * must come before any read, or reads and sample times report -1. seekTo and advance move one
 * sample index, and the other reads derive their time, flag and bytes from that index.
 */
package ru.melredor.imperialschool.viewstv;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part that Robolectric lacks: MediaExtractor entries for published clips. A clip is one
 * track whose bytes are cut into equal samples, one a frame, the first a sync sample at time 0.
 */
@Implements(MediaExtractor.class)
public class HostMediaExtractor {
    /**
     * Static and concurrent, so clips registered on one thread are seen by every extractor
     * instance. add replaces an earlier entry for the same path.
     */
    static final Map<String, Clip> CLIPS = new ConcurrentHashMap<>();

    static final class Clip {
        final MediaFormat format;
        final byte[] data;
        final int frames, fps;

        Clip(MediaFormat format, byte[] data, int frames, int fps) {
            this.format = format; this.data = data; this.frames = frames; this.fps = fps;
        }
    }

    /** Registers the clip that a file at this path holds. */
    static void add(String path, MediaFormat format, byte[] data, int frames, int fps) {
        CLIPS.put(path, new Clip(format, data, frames, fps));
    }

    private Clip clip;
    /**
     * selected stays -1 until selectTrack, and sample counts from 0.
     */
    private int selected = -1, sample;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        clip = CLIPS.get(path);
        if (clip == null) throw new IOException("Нет данных для " + path);
    }

    @Implementation protected int getTrackCount() { return clip == null ? 0 : 1; }
    /**
     * The index is ignored, so each call returns the same format object.
     */
    @Implementation protected MediaFormat getTrackFormat(int index) { return clip.format; }
    @Implementation protected void selectTrack(int index) { selected = index; }
    /**
     * Converts time to a sample index, capped at frames, and the mode is ignored. For example,
     * 1_500_000 µs at 30 fps gives sample 45.
     */
    @Implementation protected void seekTo(long timeUs, int mode) { sample = (int) Math.min(clip.frames, timeUs * clip.fps / 1_000_000L); }
    @Implementation protected long getSampleTime() { return selected < 0 || sample >= clip.frames ? -1 : sample * 1_000_000L / clip.fps; }
    /**
     * Only sample 0 carries the sync flag, so a seek to any later time yields no sync sample.
     */
    @Implementation protected int getSampleFlags() { return sample == 0 ? MediaExtractor.SAMPLE_FLAG_SYNC : 0; }
    @Implementation protected int getSampleTrackIndex() { return selected < 0 || sample >= clip.frames ? -1 : selected; }

    @Implementation
    protected boolean advance() {
        if (sample >= clip.frames) return false;
        sample++;
        // Returns false once the last sample is passed, leaving sample equal to frames.
        return sample < clip.frames;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (selected < 0 || sample >= clip.frames) return -1;
        // Each sample is data.length / frames bytes. With 60 frames of 1024 bytes that is 1024.
        // Bytes past frames × size are never read.
        int size = clip.data.length / clip.frames;
        buffer.position(offset);
        // The buffer needs room from offset, or put throws BufferOverflowException.
        buffer.put(clip.data, sample * size, size);
        return size;
    }

    @Implementation protected void release() { clip = null; }
}
