package ru.melredor.imperialschool.viewstv;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class VideoLoader {
  final HttpTransport net;
  final CacheStore cache;

  public VideoLoader(HttpTransport net, CacheStore cache) {
    this.net = net;
    this.cache = cache;
  }

  /** Resolves the MP4 published for the theme's current frame. */
  public VideoInfo describe(Protocol.Theme requested, boolean fresh) throws Exception {
    Protocol.require(requested.kind.equals("dynamic"), "Видео 4К доступно для динамических тем");
    JSONObject theme = net.json(requested.current, fresh, "");
    Protocol.Theme selected = Protocol.publishedVideo(theme, requested);
    JSONObject state = net.json(Protocol.statePath(theme, selected), fresh, "");
    return VideoInfo.parse(state, Protocol.frame(state, theme, selected, System.currentTimeMillis()));
  }

  /**
   * Downloads the current video, retrying once; the file stays pinned in the cache until the
   * result is closed.
   */
  public Loaded load(Protocol.Theme requested) throws Exception {
    Exception last = null;
    for (int attempt = 0; attempt < 2; ++attempt) {
      try {
        // The retry fetches fresh JSON instead of cached responses.
        VideoInfo info = describe(requested, attempt > 0);
        // Pinned before the download so cache cleanup cannot delete the file. It is unpinned on
        // failure here, or later by close().
        cache.pinVideo(info.sha);
        try {
          File file = net.video(info, "");
          return new Loaded(info, file);
        } catch (Throwable error) {
          cache.unpinVideo(info.sha);
          throw error;
        }
      } catch (Protocol.NotReady ready) {
        throw ready;
      } catch (Exception error) {
        last = error;
        // A cancelled thread stops retrying and throws the last error.
        if (Thread.currentThread().isInterrupted()) break;
      }
    }
    throw last;
  }

  /** Closing the loaded video unpins it so normal cache cleanup may remove it again. */
  public final class Loaded implements AutoCloseable {
    public final VideoInfo info;
    public final File file;
    private final AtomicBoolean closed = new AtomicBoolean();
    Loaded(VideoInfo info, File file) { this.info = info; this.file = file; }
    @Override public void close() {
      // A second close() does not unpin again.
      if (closed.compareAndSet(false, true)) cache.unpinVideo(info.sha);
    }
  }
}
