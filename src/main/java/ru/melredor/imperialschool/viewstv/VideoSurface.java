/*
 * Plays a validated 4K HEVC clip in an endless loop on this SurfaceView through a hardware
 * MediaCodec that runs on one worker thread. prepare checks a cached MP4 and returns a Clip that
 * pins the file in the cache. offer queues that Clip in pending, and begin hands it to the worker
 * once the surface is valid and visible. decode feeds samples, paces the output against the wall
 * clock, and at each end of stream either swaps in the pending clip or rewinds the current one. A
 * generation counter, bumped by begin, stop and surfaceDestroyed, makes stale loops exit and stale
 * main-thread posts do nothing, and the volatile statistics are read by diagnostics.
 */
package ru.melredor.imperialschool.viewstv;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** Бесконечное воспроизведение готовых HEVC Main 3840×2160. */
final class VideoSurface extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Lets the owner refresh after state or statistics change; calls from the worker are always
     * posted to the main looper first.
     */
    interface Listener { void changed(); }

    /**
     * Owns an extractor already on the single HEVC track, plus a cache pin on the video's sha. The
     * closed flag lets stop, offer and decode all call close while releasing the extractor and
     * unpinning only once.
     */
    static final class Clip implements AutoCloseable {
        final AtomicBoolean closed = new AtomicBoolean();
        final VideoInfo info;
        final File file;
        final MediaExtractor extractor;
        final MediaFormat format;
        final CacheStore cache;
        /**
         * Microseconds, as MediaExtractor reports it; decode multiplies it by 1000 to compare with
         * System.nanoTime.
         */
        final long duration;
        Clip(VideoInfo info, File file, MediaExtractor extractor, MediaFormat format, CacheStore cache) {
            this.info = info; this.file = file; this.extractor = extractor; this.format = format;
            this.cache = cache; duration = format.getLong(MediaFormat.KEY_DURATION);
        }
        /**
         * Looping and clip swaps flush the decoder and feed from sample 0, so the first sample
         * must be a sync frame stamped exactly 0; otherwise the flushed decoder would start
         * without a key frame.
         */
        void rewind() throws IOException {
            extractor.seekTo(0L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            if ((extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) == 0 || extractor.getSampleTime() != 0L) {
                throw new IOException("Видео должно начинаться с ключевого кадра на отметке 0");
            }
        }
        @Override public void close() {
            if (closed.compareAndSet(false, true)) {
                try {
                    extractor.release();
                } finally {
                    cache.unpinVideo(info.sha);
                }
            }
        }
    }

    final Handler main = new Handler(Looper.getMainLooper());
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Holds at most one waiting clip; each newer offer or stop closes whatever it displaces.
     */
    final AtomicReference<Clip> pending = new AtomicReference<>();
    /**
     * Holds the clip handed to the current job until the worker takes it, so stop can close a clip
     * whose task never ran; whichever side calls getAndSet first becomes its only closer.
     */
    private AtomicReference<Clip> launch = new AtomicReference<>();
    final Listener listener;
    private Future<?> job;
    private volatile boolean wanted;
    private volatile boolean disposed;
    /**
     * Each worker task and post captures this value and checks it through current; a bump makes
     * the old loop leave and its pending posts do nothing.
     */
    private volatile long generation;

    /**
     * Read by the worker on each loop pass, which switches between cropping to fill and fitting
     * the whole frame.
     */
    volatile boolean fill;
    volatile VideoInfo displayed;
    volatile boolean playing;
    volatile String state = "Ожидание опубликованного видео…";
    volatile String codecName = "";
    volatile String decoderKind = "";
    volatile int decodedWidth;
    volatile int decodedHeight;
    volatile int actualWidth;
    volatile int actualHeight;
    volatile boolean running;
    volatile int decoderStarts;
    volatile long switches;
    volatile long renderedFrames;
    volatile long loops;
    volatile long failures;
    /**
     * Input buffer size configured for the running decoder, at least 4 MiB; a replacement clip
     * needing more forces a new decoder.
     */
    volatile int inputLimit;

    /**
     * The pin comes before the extractor opens the file. The catch releases the extractor and
     * drops the pin before rethrowing, so a failed check leaks neither. The checks require no
     * audio track, exactly one video track which must be HEVC, 3840×2160, Main profile when a
     * profile is stated, and duration and rate matching the JSON.
     */
    static Clip prepare(VideoInfo info, File file, CacheStore cache) throws Exception {
        cache.pinVideo(info.sha);
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(file.getPath());
            int track = -1; MediaFormat selected = null;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/"))
                    throw new IOException("В MP4 обнаружена аудиодорожка");
                if (mime != null && mime.startsWith("video/")) {
                    if (track >= 0 || !mime.equals(MediaFormat.MIMETYPE_VIDEO_HEVC))
                        throw new IOException("Нужна одна HEVC-видеодорожка");
                    track = i; selected = f;
                }
            }
            if (track < 0 || selected.getInteger(MediaFormat.KEY_WIDTH) != 3840
                    || selected.getInteger(MediaFormat.KEY_HEIGHT) != 2160)
                throw new IOException("Фактический размер видео не равен 3840×2160");
            if (selected.containsKey(MediaFormat.KEY_PROFILE)
                    && selected.getInteger(MediaFormat.KEY_PROFILE) != MediaCodecInfo.CodecProfileLevel.HEVCProfileMain)
                throw new IOException("Нужен 8-битный профиль HEVC Main");
            // The allowed gap is one frame period but never below 5 ms: at 30 fps, 1_000_000 / 30
            // = 33_333 µs; at 250 fps the 4_000 µs period is raised to 5_000.
            if (!selected.containsKey(MediaFormat.KEY_DURATION) ||
                    Math.abs(selected.getLong(MediaFormat.KEY_DURATION) - info.durationMs * 1000L) >
                            Math.max(5_000L, 1_000_000L / info.fps))
                throw new IOException("Длительность MP4 не совпала с JSON");
            // The rate may be stored as an integer or a float entry; getInteger throws
            // ClassCastException on a float one, so the float read is the fallback.
            if (selected.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                float actualFps; try {
                    actualFps = selected.getInteger(MediaFormat.KEY_FRAME_RATE);
                } catch (ClassCastException e) {
                    actualFps = selected.getFloat(MediaFormat.KEY_FRAME_RATE);
                }
                if (Math.abs(actualFps - info.fps) > 0.1f)
                    throw new IOException("Частота кадров MP4 не совпала с JSON");
            }
            // rewind runs inside the try, so a file without a key frame at 0 is rejected and
            // cleaned up like any other failure.
            extractor.selectTrack(track); Clip clip = new Clip(info, file, extractor, selected, cache);
            clip.rewind(); return clip;
        } catch (Throwable failure) {
            extractor.release(); cache.unpinVideo(info.sha); throw failure;
        }
    }

    VideoSurface(Context context, Listener listener) {
        super(context); this.listener = listener; setFocusable(false);
        setContentDescription("Динамические видеообои 4К");
        getHolder().setFixedSize(3840, 2160); getHolder().addCallback(this);
    }

    /**
     * Asks for the display mode chosen by bestMode only when it is 4K; otherwise it requests 0,
     * meaning no preference. Attributes are written only on a change, and runtime errors are
     * swallowed so window setup still proceeds.
     */
    static void configureWindow(android.view.Window window) {
        try {
            TvDisplay.Mode mode = WallpaperSurface.bestMode(window.getWindowManager().getDefaultDisplay());
            int requested = TvDisplay.is4k(mode.width, mode.height) ? mode.id : 0;
            android.view.WindowManager.LayoutParams attrs = window.getAttributes();
            if (attrs.preferredDisplayModeId != requested) {
                attrs.preferredDisplayModeId = requested; window.setAttributes(attrs);
            }
        } catch (RuntimeException ignored) {}
    }

    void start() { if (!disposed) { wanted = true; begin(); } }
    boolean wanted() { return wanted; }
    /**
     * A clip that arrives after destroy or while playback is not wanted is closed at once. If a
     * job is running, begin returns early and the running decode picks the clip up at its next end
     * of stream.
     */
    void offer(Clip clip) {
        if (disposed || !wanted) { clip.close(); return; }
        Clip old = pending.getAndSet(clip); if (old != null) old.close();
        begin();
    }
    /**
     * Takes new metadata, such as a title, for the same media without restarting decoding.
     */
    void updateInfo(VideoInfo info) {
        if (displayed != null && info.sameMedia(displayed)) { displayed = info; listener.changed(); }
    }
    /**
     * The generation bump makes the worker's current checks fail, and cancel interrupts its sleeps
     * and codec waits. Then the untaken launch clip and any pending clip are closed; a clip the
     * worker already holds is closed by decode's finally.
     */
    void stop() {
        wanted = false; generation++; playing = false; running = false;
        if (job != null) job.cancel(true); job = null;
        Clip active = launch.getAndSet(null); if (active != null) active.close();
        Clip replacement = pending.getAndSet(null); if (replacement != null) replacement.close();
    }
    void reset() { stop(); displayed = null; decodedWidth = 0; decodedHeight = 0;
        state = "Ожидание опубликованного видео…"; }
    /**
     * disposed is set before stop so that later start or offer calls refuse work; removing
     * callbacks drops posts still queued.
     */
    void destroy() { disposed = true; stop(); worker.shutdownNow(); main.removeCallbacksAndMessages(null); }
    /**
     * Work counts as current only while playback is wanted, the view is not destroyed, no newer
     * generation exists and the thread is not interrupted.
     */
    private boolean current(long value) {
        return wanted && !disposed && value == generation && !Thread.currentThread().isInterrupted();
    }
    /**
     * Runs the listener on the main thread and drops the call if the generation changed before the
     * post runs.
     */
    private void changed(long expected) { main.post(() -> { if (current(expected)) listener.changed(); }); }

    /**
     * Needs a valid, visible surface and no unfinished job; otherwise the clip stays in pending
     * for a later call or for the running loop. Counters reset for each launch, and owned is
     * shared with launch so the clip changes hands exactly once.
     */
    private void begin() {
        if (!wanted || disposed || !getHolder().getSurface().isValid()
                || getVisibility() != VISIBLE) return;
        if (job != null && !job.isDone()) return;
        Clip next = pending.getAndSet(null); if (next == null) return;
        long expected = ++generation; running = true; decoderStarts = 0;
        switches = 0; renderedFrames = 0; loops = 0;
        AtomicReference<Clip> owned = new AtomicReference<>(next); launch = owned;
        Surface target = getHolder().getSurface();
        job = worker.submit(() -> {
            Clip active = owned.getAndSet(null); if (active != null) decode(active, target, expected);
        });
    }

    @Override public void surfaceCreated(SurfaceHolder holder) { begin(); listener.changed(); }
    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        actualWidth = width; actualHeight = height; listener.changed(); begin();
    }
    /**
     * wanted and pending are left intact, so a clip offered later starts when the surface returns.
     * The decoder renders to this surface, so the callback returns only once the worker is done.
     */
    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        actualWidth = 0; actualHeight = 0; generation++; playing = false; running = false;
        if (job != null) job.cancel(true); job = null;
        Clip active = launch.getAndSet(null); if (active != null) active.close();
        // The single-thread executor runs tasks in order, so this empty task finishes only after
        // the cancelled decode has left and released the codec.
        try { worker.submit(() -> { }).get(); } catch (Exception ignored) {}
    }

    /**
     * On Android Q and later the platform flag decides; before that, decoders whose names carry
     * the listed software prefixes are excluded.
     */
    private static boolean hardware(MediaCodecInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return info.isHardwareAccelerated();
        String name = info.getName().toLowerCase(Locale.ROOT);
        return !name.startsWith("omx.google.") && !name.startsWith("c2.android.")
                && !name.startsWith("omx.ffmpeg.");
    }
    /**
     * True when any hardware HEVC decoder reports 3840×2160 at the clip's rate; a codec whose
     * capability query throws is skipped.
     */
    static boolean supports(VideoInfo info) {
        for (MediaCodecInfo codec : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (codec.isEncoder() || !hardware(codec)) continue;
            for (String type : codec.getSupportedTypes()) if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_HEVC))
                try {
                    MediaCodecInfo.VideoCapabilities video = codec.getCapabilitiesForType(type)
                            .getVideoCapabilities();
                    if (video != null && video.areSizeAndRateSupported(3840, 2160, info.fps)) return true;
                } catch (RuntimeException ignored) {}
        }
        return false;
    }
    /**
     * Tries hardware HEVC decoders in list order, and the first that configures and starts on the
     * surface wins. Each failed codec is released, and the last error goes into the final message.
     * The clip's format keeps the raised input size.
     */
    private MediaCodec decoder(Clip clip, Surface target) throws IOException {
        Exception last = null;
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder() || !hardware(info)) continue; boolean hevc = false;
            for (String type : info.getSupportedTypes()) if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_HEVC)) hevc = true;
            if (!hevc) continue; MediaCodec codec = null;
            try {
                MediaCodecInfo.VideoCapabilities video = info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_HEVC)
                        .getVideoCapabilities();
                if (video == null || !video.areSizeAndRateSupported(3840, 2160, clip.info.fps)) continue;
                // Without a stated maximum, the file size is used: a 2_000_000-byte clip gives
                // max(4_194_304, 2_000_000) = 4_194_304.
                inputLimit = Math.max(4 << 20, clip.format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE) ?
                        clip.format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : (int) clip.info.bytes);
                clip.format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, inputLimit);
                codec = MediaCodec.createByCodecName(info.getName());
                codec.configure(clip.format, target, null, 0); codec.start();
                codecName = info.getName();
                decoderKind = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "Аппаратный (данные Android)"
                        : "Вендорный (аппаратный флаг API недоступен)";
                decoderStarts++; return codec;
            } catch (Exception failure) {
                last = failure; if (codec != null) try { codec.release(); } catch (RuntimeException ignored) {}
            }
        }
        throw new IOException("Нет аппаратного HEVC-декодера для 3840×2160 / " + clip.info.fps +
                (last == null ? "" : ": " + last.getMessage()));
    }
    /**
     * duplicate leaves the format's buffer position untouched. An absent key yields an empty
     * array, so two clips both lacking it compare equal.
     */
    private static byte[] config(MediaFormat format, String key) {
        if (!format.containsKey(key)) return new byte[0];
        java.nio.ByteBuffer buffer = format.getByteBuffer(key).duplicate();
        byte[] bytes = new byte[buffer.remaining()]; buffer.get(bytes); return bytes;
    }
    /**
     * Clips with equal rate and identical csd-0 to csd-2 codec data can share one decoder after a
     * flush.
     */
    private static boolean compatible(Clip first, Clip second) {
        if (first.info.fps != second.info.fps) return false;
        for (String key : new String[]{"csd-0", "csd-1", "csd-2"})
            if (!Arrays.equals(config(first.format, key), config(second.format, key))) return false;
        return true;
    }
    /**
     * stop and release fail independently, so a throwing stop still lets release run.
     */
    private static void release(MediaCodec codec) {
        if (codec == null) return;
        try { codec.stop(); } catch (RuntimeException ignored) {}
        try { codec.release(); } catch (RuntimeException ignored) {}
    }
    /**
     * Sleeps in slices of at most 20 ms, so a stop is seen within about that time. It returns once
     * the target time passes and throws InterruptedException when playback stops being current,
     * which decode treats as a quiet exit.
     */
    private void waitUntil(long target, long expected) throws InterruptedException {
        while (current(expected)) {
            long nanos = target - System.nanoTime(); if (nanos <= 0) return;
            TimeUnit.NANOSECONDS.sleep(Math.min(nanos, 20_000_000L));
        }
        throw new InterruptedException();
    }
    private void decode(Clip first, Surface target, long expected) {
        Clip active = first; Clip previous = null; MediaCodec codec = null; boolean failed = false;
        try {
            if (!current(expected)) return;
            codec = decoder(first, target); MediaCodec.BufferInfo out = new MediaCodec.BufferInfo();
            // local starts opposite to fill so the first pass applies a scaling mode. base maps
            // presentation time to nanoTime, with 0 meaning not yet set.
            boolean local = !fill; long base = 0, lastSample = 0, lastFrame = System.nanoTime(); boolean firstFrame = true, sourceDone = false;
            while (current(expected)) {
                // Watchdog: more than 15 seconds since the last output buffer, including the time
                // after a flush, ends playback with an error.
                if (System.nanoTime() - lastFrame > 15_000_000_000L)
                    throw new IOException("Декодер не выдаёт кадры более 15 секунд");
                if (local != fill) { local = fill; codec.setVideoScalingMode(fill ?
                        MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING :
                        MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT); }
                if (!sourceDone) {
                    // The 10 ms timeouts here and on output keep the loop checking current and the
                    // watchdog.
                    int input = codec.dequeueInputBuffer(10_000);
                    if (input >= 0) {
                        java.nio.ByteBuffer buffer = codec.getInputBuffer(input);
                        if (buffer == null) throw new IOException("Нет входного буфера декодера");
                        buffer.clear(); int read = active.extractor.readSampleData(buffer, 0);
                        if (read >= 0) {
                            lastSample = active.extractor.getSampleTime();
                            codec.queueInputBuffer(input, 0, read, lastSample, 0);
                            active.extractor.advance();
                        } else {
                            // The end-of-stream marker gets a stamp one frame past the last
                            // sample: 9_966_666 + 1_000_000 / 30 = 9_999_999.
                            long stamp = lastSample + 1_000_000L / active.info.fps;
                            codec.queueInputBuffer(input, 0, 0, stamp, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            sourceDone = true;
                        }
                    }
                }
                int index = codec.dequeueOutputBuffer(out, 10_000);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat format = codec.getOutputFormat();
                    // Crop bounds are inclusive, so crop-left 0 and crop-right 3839 give 3840.
                    decodedWidth = format.containsKey("crop-right") && format.containsKey("crop-left") ?
                            format.getInteger("crop-right") - format.getInteger("crop-left") + 1 :
                            format.getInteger(MediaFormat.KEY_WIDTH);
                    decodedHeight = format.containsKey("crop-bottom") && format.containsKey("crop-top") ?
                            format.getInteger("crop-bottom") - format.getInteger("crop-top") + 1 :
                            format.getInteger(MediaFormat.KEY_HEIGHT);
                    if (decodedWidth != 3840 || decodedHeight != 2160)
                        throw new IOException("Декодер выдал размер меньше 4К");
                    changed(expected); continue;
                }
                if (index < 0) continue;
                lastFrame = System.nanoTime();
                boolean shown = out.size > 0;
                // The first shown frame fixes base so that it plays now; each later frame waits
                // until base plus its own timestamp.
                if (shown) { if (base == 0) base = System.nanoTime() - out.presentationTimeUs * 1000L; waitUntil(base + out.presentationTimeUs * 1000L, expected); }
                // Only buffers with data are rendered; an empty end-of-stream buffer is just
                // returned.
                codec.releaseOutputBuffer(index, shown);
                if (shown) {
                    renderedFrames++;
                    // The display switch is posted on each clip's first rendered frame. The
                    // previous clip stays open until then, and finally closes it if that frame
                    // never comes.
                    if (firstFrame) { firstFrame = false;
                        VideoInfo shownInfo = active.info;
                        main.post(() -> { if (current(expected)) {
                            if (displayed != null && !shownInfo.sameMedia(displayed)) switches++;
                            displayed = shownInfo; playing = true;
                            state = "Видео · " + shownInfo.frame.title; listener.changed();
                        } });
                        if (previous != null) { previous.close(); previous = null; }
                    }
                }
                if ((out.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) continue;
                // Holds the last frame for the rest of the clip's length before restarting: a
                // 10_000_000 µs clip ends 10 seconds after base.
                if (base != 0) waitUntil(base + active.duration * 1000L, expected);
                if (!current(expected)) break; loops++; Clip replacement = pending.getAndSet(null);
                // A replacement of the same media is closed and only its metadata is applied, so
                // decoding continues from the current extractor.
                if (replacement != null && replacement.info.sameMedia(active.info)) {
                    VideoInfo updated = replacement.info; replacement.close();
                    main.post(() -> { if (current(expected)) updateInfo(updated); }); replacement = null;
                }
                if (replacement != null) {
                    replacement.rewind();
                    int required = replacement.format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE) ?
                            replacement.format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : (int) replacement.info.bytes;
                    previous = active; active = replacement; firstFrame = true;
                    // A larger input need, or a different rate or codec data, forces a new
                    // decoder. codec is nulled first so a failing decoder call cannot make finally
                    // release the old one twice, and local = !fill reapplies scaling on the new
                    // codec.
                    if (required > inputLimit || !compatible(previous, active)) {
                        release(codec); codec = null; codec = decoder(active, target); local = !fill;
                    } else codec.flush();
                } else { active.rewind(); codec.flush(); }
                // Per-pass state restarts, so the next first frame sets a new base and the
                // watchdog counts from now.
                sourceDone = false; base = 0; lastSample = 0; lastFrame = System.nanoTime(); changed(expected);
            }
        } catch (InterruptedException expectedStop) {
            Thread.currentThread().interrupt();
        } catch (Exception failure) {
            // Errors raised after the generation moved on are not reported or counted.
            failed = current(expected);
            if (failed) state = "Ошибка видео: " +
                    (failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage());
        } finally {
            release(codec); active.close(); if (previous != null) previous.close();
            // running and failures change only if no newer launch took over.
            if (expected == generation) { running = false; if (failed) failures++; }
            if (failed) changed(expected);
        }
    }

    /**
     * Each volatile field is read on its own, so the text may mix values from slightly different
     * moments.
     */
    String diagnostics() {
        VideoInfo info = displayed;
        return "Источник: серверный MP4 в кеше\n" + (info == null ? "Готовый ролик ещё не показан" :
                info.frame.title + "\nПрофиль: " + info.frame.device + "\nФайл: 3840 × 2160 · HEVC · " +
                        info.fps + " кадра/с\nРазмер: " + info.bytes + " байт") +
                "\nСостояние: " + state + "\nДекодер: " + codecName + "\nТип: " + decoderKind +
                "\nРазмер декодера: " + decodedWidth + " × " + decodedHeight +
                "\nSurface фактически: " + actualWidth + " × " + actualHeight +
                "\nПоказано кадров: " + renderedFrames + "\nПовторов: " + loops +
                "\nСмен ролика: " + switches + "\nЗапусков декодера: " + decoderStarts +
                "\nМузыка: отдельный проигрыватель";
    }
}
