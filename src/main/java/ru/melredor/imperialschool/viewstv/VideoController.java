/*
 * Drives one VideoSurface using a single worker thread plus the main looper. refresh increments a
 * generation counter and cancels the previous job. The worker may first offer the cached clip,
 * then loads the published one, refreshes the catalogue and posts a status update that schedules
 * the next poll. Every posted callback rechecks current(generation), so work from a stopped or
 * superseded refresh is dropped and its prepared clips are closed. surfaceChanged persists the
 * displayed clip, backs off after playback failures and reloads when the surface sits idle;
 * nothing runs until start is called.
 */
package ru.melredor.imperialschool.viewstv;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Schedules published-video polling, failure backoff and catalogue refresh for one video surface.
 */
final class VideoController {
  /**
   * Both callbacks are posted to the main looper.
   */
  interface Listener {
    void changed();
    void catalogue();
  }

  final Repository repo;
  final VideoSurface video;
  final Listener listener;
  final VideoLoader loader;
  final Handler main = new Handler(Looper.getMainLooper());
  final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Clips prepared on the worker but not yet handed to the surface. They are guarded by this set's
   * own lock so that stop can close them.
   */
  private final Set<VideoSurface.Clip> prepared = new HashSet<>();
  private volatile boolean active;
  /**
   * Incremented by every refresh and stop; a task compares its captured value to tell whether it
   * is still current.
   */
  private volatile long generation;
  /**
   * The "stateId/sha" key of the last displayed clip sent for saving, so the same clip is not
   * saved twice.
   */
  private String stored = "";
  private final AtomicInteger failures = new AtomicInteger();
  /**
   * The last seen value of video.failures; surfaceChanged reacts only when it changes.
   */
  private long observedFailures;
  private Future<?> job;
  volatile boolean loading;
  volatile String status = "Ожидание опубликованного видео…";
  /**
   * Wall-clock milliseconds of the next scheduled check; stop sets it to 0.
   */
  volatile long nextCheckAt;
  volatile VideoInfo frame;
  /**
   * poll reloads from the network only, while retry first offers the cached clip.
   */
  final Runnable poll = () -> refresh(false);
  final Runnable retry = () -> refresh(true);

  VideoController(Repository repo, VideoSurface video, Listener listener) {
    this.repo = repo;
    this.video = video;
    this.listener = listener;
    loader = new VideoLoader(repo.net, repo.cache);
  }

  void start() {
    if (active) return;
    active = true;
    refresh(true);
  }

  /**
   * Incrementing generation invalidates every in-flight callback even if cancel(true) does not
   * stop the task promptly.
   */
  void stop() {
    active = false;
    ++generation;
    loading = false;
    nextCheckAt = 0;
    main.removeCallbacks(poll);
    main.removeCallbacks(retry);
    if (job != null) job.cancel(true);
    synchronized (prepared) {
      for (VideoSurface.Clip clip : prepared) clip.close();
      prepared.clear();
    }
  }

  /**
   * Also forgets the shown frame and the saved key. It adopts the surface's current failure count
   * so that older playback failures do not trigger a retry.
   */
  void reset() {
    stop();
    frame = null;
    stored = "";
    observedFailures = video.failures;
    status = "Ожидание опубликованного видео…";
  }

  /**
   * destroy is terminal: after shutdownNow the worker accepts no more tasks.
   */
  void destroy() {
    stop();
    worker.shutdownNow();
    main.removeCallbacksAndMessages(null);
  }

  /**
   * Also false once the worker thread has been interrupted by cancel(true).
   */
  private boolean current(long expected) {
    return active && expected == generation && !Thread.currentThread().isInterrupted();
  }

  /** Hands a prepared clip to the surface, or only refreshes its metadata if the same media is already playing. */
  private void offer(VideoInfo expected, File expectedFile, long expectedGeneration) throws Exception {
    if (!current(expectedGeneration)) return;
    // When the same media is already playing and its cached file is still valid, only the metadata
    // is updated and no new clip is prepared.
    if (expected.sameMedia(video.displayed) && video.running && repo.cache.valid(expected)) {
      main.post(() -> {
        if (current(expectedGeneration)) video.updateInfo(expected);
      });
      return;
    }
    VideoSurface.Clip clip = VideoSurface.prepare(expected, expectedFile, repo.cache);
    // Checking and adding under one lock means a concurrent stop either finds the clip in prepared
    // and closes it, or this block sees the stale generation and closes it itself.
    synchronized (prepared) {
      if (!current(expectedGeneration)) {
        clip.close();
        return;
      }
      prepared.add(clip);
    }
    // If a newer refresh or a stop happened before this runs, the clip is closed instead of shown.
    main.post(() -> {
      synchronized (prepared) { prepared.remove(clip); }
      if (current(expectedGeneration)) video.offer(clip); else clip.close();
    });
  }

  void refresh(boolean allowCache) {
    if (!active) return;
    // Captures the new generation so the worker task and its posts can detect when they are
    // superseded.
    long expectedGeneration = ++generation;
    main.removeCallbacks(poll);
    main.removeCallbacks(retry);
    if (job != null) job.cancel(true);
    loading = true;
    job = worker.submit(() -> {
      Protocol.Theme theme = repo.selected();
      // The default wait is a random 10–20 minutes; a failure replaces it with the retry ladder.
      long delay = VideoPolicy.nextDelay();
      String text;
      try {
        // Offering the cached clip first gets something on screen quickly. Its errors are ignored,
        // unless the thread was interrupted, in which case the task ends silently.
        if (allowCache) {
          VideoInfo cached = repo.cache.cachedVideo(theme);
          if (cached != null) {
            try {
              offer(cached, repo.cache.video(cached.sha), expectedGeneration);
            } catch (Exception cachedError) {
              if (Thread.currentThread().isInterrupted()) return;
            }
          }
        }
        // The loaded file is pinned in the cache only while offer runs; closing the result unpins
        // it.
        try (VideoLoader.Loaded loaded = loader.load(theme)) {
          offer(loaded.info, loaded.file, expectedGeneration);
        }
        failures.set(0);
        text = "Публикация проверена";
      } catch (Protocol.NotReady notReady) {
        failures.set(0);
        text = notReady.getMessage();
      } catch (Exception error) {
        // An interrupt means a newer refresh or a stop cancelled this task, so nothing is posted.
        if (Thread.currentThread().isInterrupted()) return;
        // The retry ladder runs: first failure 1 minute, second 2, third 4, fourth and later 5.
        delay = VideoPolicy.retryDelay(failures.incrementAndGet());
        // The prefix depends on whether any frame has been shown yet.
        text = (frame == null ? "Видео не получено: " : "Продолжается показ из кеша. ")
          + (error.getMessage() == null ? "Нет связи" : error.getMessage());
      }
      long nextDelay = delay;
      String nextStatus = text;
      try {
        // The catalogue refreshes after every cycle, failed ones included. Its errors are
        // swallowed so the status post below still happens.
        if (current(expectedGeneration)) {
          repo.refreshCatalogue("");
          main.post(() -> {
            if (current(expectedGeneration)) listener.catalogue();
          });
        }
      } catch (Exception ignored) {
      }
      // Clears loading, publishes the status and schedules the next poll after the chosen delay.
      main.post(() -> {
        if (!current(expectedGeneration)) return;
        loading = false;
        status = nextStatus;
        nextCheckAt = System.currentTimeMillis() + nextDelay;
        main.postDelayed(poll, nextDelay);
        listener.changed();
      });
    });
  }

  /** Records the clip the surface actually shows and schedules a retry after playback failures. */
  void surfaceChanged() {
    if (!active) return;
    VideoInfo shown = video.displayed;
    // Only clips for the currently selected theme count as the shown frame.
    if (shown != null && shown.frame.theme.equals(repo.selected().id)) {
      frame = shown;
      String key = shown.frame.stateId + "/" + shown.sha;
      // Saving happens on the worker, and only when the state and hash key changes.
      if (!key.equals(stored)) {
        stored = key;
        worker.submit(() -> {
          try { repo.cache.saveVideo(shown); } catch (Exception ignored) { }
        });
      }
    }
    // New playback failures cancel any pending poll or retry and schedule a retry. They share the
    // same backoff counter as loading errors.
    if (video.failures != observedFailures) {
      observedFailures = video.failures;
      main.removeCallbacks(poll); main.removeCallbacks(retry);
      long delay = VideoPolicy.retryDelay(failures.incrementAndGet());
      nextCheckAt = System.currentTimeMillis() + delay;
      main.postDelayed(retry, delay);
      return;
    }
    // Reloads with the cache allowed when nothing is loading or playing, the surface is valid and
    // wanted, no clip is pending, and a frame was shown before.
    if (!loading && !video.running && video.wanted() && video.getHolder().getSurface().isValid() && video.pending.get() == null && frame != null)
      refresh(true);
  }
}
