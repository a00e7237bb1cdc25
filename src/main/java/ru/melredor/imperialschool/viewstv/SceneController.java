/*
 * Keeps the wallpaper on the selected theme's current frame. Each refresh cancels the previous
 * jobs, bumps a generation token, optionally shows the cached frame, fetches a fresh frame on the
 * worker thread and schedules the next poll. Results are posted to the main thread and applied
 * only while the controller is active and the token is current, so late work from a stopped or
 * superseded refresh is dropped.
 */
package ru.melredor.imperialschool.viewstv;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

final class SceneController {
    interface Listener {
        void frame(Protocol.Frame frame);
        void catalogue();
        void status(String status);
    }

    final Repository repo;
    final WallpaperSurface surface;
    final Listener listener;
    final Handler main = new Handler(Looper.getMainLooper());
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final ExecutorService cacheWorker = Executors.newSingleThreadExecutor();
    private Future<?> job, cacheJob;
    private boolean active;
    private long generation;
    /**
     * Token whose network frame has been applied; once it equals the current token, a slower
     * cached frame for that token is ignored.
     */
    private volatile long networkGeneration = -1;
    private int failures;
    volatile Protocol.Frame frame;
    private volatile String displayed = "";
    /**
     * Buffer width and height of the last decoded bitmap, compared together with displayed to skip
     * redundant decoding.
     */
    private volatile int[] renderedTarget = {0, 0};
    private final Runnable poll = () -> refresh(false);

    SceneController(Repository repository, WallpaperSurface wallpaper, Listener handler) {
        repo = repository; surface = wallpaper; listener = handler;
    }

    void start() { if (active) return; active = true; refresh(true); }
    void stop() {
        // Bumping generation invalidates callbacks already posted by jobs that are still running.
        active = false; generation++; main.removeCallbacks(poll);
        if (job != null) job.cancel(true); if (cacheJob != null) cacheJob.cancel(true);
    }
    void reset() { stop(); frame = null; displayed = ""; renderedTarget = new int[]{0, 0}; }
    void destroy() { stop(); worker.shutdownNow(); cacheWorker.shutdownNow(); surface.clear(); }

    void refresh(boolean showCached) {
        if (!active) return;
        long token = ++generation;
        main.removeCallbacks(poll);
        if (job != null) job.cancel(true); if (cacheJob != null) cacheJob.cancel(true);
        if (showCached) cacheJob = cacheWorker.submit(() -> {
            try {
                Protocol.Frame cached = repo.cached(repo.selected());
                if (cached != null) publish(cached, token, true);
            } catch (Exception ignored) {}
        });
        job = worker.submit(() -> {
            Protocol.Theme theme = repo.selected();
            long delay;
            try {
                Protocol.Frame fresh = repo.refresh(theme, displayed);
                // A success resets the backoff, and the next poll follows the frame's own delay.
                publish(fresh, token, false); failures = 0; delay = fresh.nextDelay(System.currentTimeMillis());
            } catch (Exception failure) {
                // A cancelled job schedules nothing, because the newer refresh owns the next poll.
                if (Thread.currentThread().isInterrupted()) return;
                // Backoff doubles per failure starting from one minute and is capped at five
                // minutes: failures 0, 1 and 2 give 60, 120 and 240 s, and from 3 on the 480 s
                // result is clipped to 300 s.
                delay = Math.min(300_000, (1L << Math.min(3, failures++)) * 60_000);
                String text = failure.getMessage();
                main.post(() -> { if (active && token == generation) listener.status((frame == null ? "Нет кадра: " : "Сохранён последний кадр. ") + (text == null ? "Нет связи с сервером" : text)); });
            }
            // The catalogue is refreshed even after a failed frame fetch, and its errors are
            // ignored.
            try { if (!Thread.currentThread().isInterrupted()) { repo.refreshCatalogue(displayed); main.post(() -> { if (active && token == generation) listener.catalogue(); }); } }
            catch (Exception ignored) {}
            long nextDelay = delay;
            // The check runs on the main thread, so a stopped or superseded controller never
            // queues another poll.
            main.post(() -> { if (active && token == generation) main.postDelayed(poll, nextDelay); });
        });
    }

    private void publish(Protocol.Frame fresh, long token, boolean cache) throws Exception {
        if (Thread.currentThread().isInterrupted()) return;
        int width = surface.bufferWidth, height = surface.bufferHeight;
        int[] target = renderedTarget;
        // For the same frame at the same buffer size, only the frame field and listener are
        // updated, with no decoding.
        if (fresh.sha.equals(displayed) && target[0] == width && target[1] == height) {
            main.post(() -> { if (active && token == generation && (!cache || networkGeneration != token)) { if (!cache) networkGeneration = token; frame = fresh; listener.frame(fresh); } });
            return;
        }
        Bitmap bitmap = repo.decode(fresh, width, height);
        // A bitmap that arrives stale is recycled instead of shown.
        main.post(() -> { if (active && token == generation && (!cache || networkGeneration != token)) { if (!cache) networkGeneration = token; surface.show(bitmap); frame = fresh; renderedTarget = new int[]{width, height}; displayed = fresh.sha; listener.frame(fresh); } else bitmap.recycle(); });
    }
}
