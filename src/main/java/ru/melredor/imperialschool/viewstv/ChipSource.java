/*
 * Presents a chiptune decoded by the native "tvchip" library to MediaPlayer as a WAV stream. The
 * stream is a 44-byte header built in the constructor, followed by 16-bit stereo PCM rendered on
 * demand in blocks of 2048 frames. readAt serves header bytes first, then copies from a single
 * cached block and renders a new block whenever a read moves into another one. After close the
 * native handle is freed, and reads return -1.
 */
package ru.melredor.imperialschool.viewstv;

import android.media.MediaDataSource;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

final class ChipSource extends MediaDataSource {

    private static final int BLOCK = 2048;
    private final long size;
    private final int frames;
    private final byte[] header;
    private final byte[] pcm = new byte[BLOCK * 4];
    private long handle;
    private int cached = -1;

    static { System.loadLibrary("tvchip"); }

    ChipSource(byte[] data, boolean snes) throws IOException {
        handle = open(data, snes);
        if (handle == 0) throw new IOException("Неизвестный формат чиптюна");
        // info packs the sample rate in the high 32 bits and the frame count in the low 32.
        long packed = info(handle);
        int rate = (int) (packed >>> 32);
        frames = (int) packed;
        // Four bytes per frame (two channels of 16 bits), e.g. 1000 frames give 4000 data bytes
        // and a total size of 4044.
        int bytes = frames * 4;
        size = 44L + bytes;
        // Standard PCM WAV layout: RIFF size 36 plus data, a 16-byte fmt chunk, format 1, two
        // channels, the rate, byte rate rate×4, block align 4, 16 bits, then the data chunk size.
        header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                .put(ascii("RIFF")).putInt(36 + bytes).put(ascii("WAVEfmt ")).putInt(16)
                .putShort((short) 1).putShort((short) 2).putInt(rate).putInt(rate * 4)
                .putShort((short) 4).putShort((short) 16).put(ascii("data")).putInt(bytes).array();
    }

    private static byte[] ascii(String value) { return value.getBytes(StandardCharsets.US_ASCII); }

    @Override public synchronized int readAt(long position, byte[] out, int offset, int want)
            throws IOException {
        if (want == 0) return 0;
        if (handle == 0 || position >= size) return -1;
        // Clamps the read to the bytes left, so a read near the end returns fewer than requested.
        int total = (int) Math.min(want, size - position), copied = 0;
        if (position < header.length) {
            int from = (int) Math.min(total, header.length - position);
            System.arraycopy(header, (int) position, out, offset, from);
            copied += from;
            position += from;
        }
        while (copied < total) {
            int sample = (int) (position - header.length);
            // pcm holds 8192 bytes, one block; e.g. data offset 10000 falls in block 1, so
            // firstFrame is 2048 and blockOffset is 1808.
            int firstFrame = sample / pcm.length * BLOCK;
            // The last block may hold fewer than 2048 frames.
            int sampleFrames = Math.min(BLOCK, frames - firstFrame);
            // Only one block is cached, so reads that jump between blocks render each block again.
            if (cached != firstFrame) {
                if (!render(handle, firstFrame, sampleFrames, pcm)) {
                    throw new IOException("Ошибка чиптюна");
                }
                cached = firstFrame;
            }
            int blockOffset = sample % pcm.length;
            // Each copy stops at the end of the current block, and the loop renders the next block
            // for the rest.
            int chunk = Math.min(total - copied, sampleFrames * 4 - blockOffset);
            System.arraycopy(pcm, blockOffset, out, offset + copied, chunk);
            copied += chunk;
            position += chunk;
        }
        return total;
    }

    @Override public long getSize() { return size; }

    @Override public synchronized void close() {
        if (handle != 0) dispose(handle);
        handle = 0;
    }

    private static native long open(byte[] data, boolean snes);
    private static native long info(long handle);
    private static native boolean render(long handle, int firstFrame, int frames, byte[] pcm);
    private static native void dispose(long handle);
}
