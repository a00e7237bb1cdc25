/*
 * Fetches JSON descriptions, images and videos over HTTP into the CacheStore, following up to four
 * redirects by hand on connections from ProxyRouting. json() revalidates a cached body with the
 * stored ETag and Last-Modified, undoes gzip or Brotli layers, then prunes the JSON directory and
 * reserves space before writing body and meta atomically. image() and video() return the cached
 * file when the store reports it valid; otherwise they stream into a temporary ".part" file
 * through download(), check it and move it into place. A final status other than 200 surfaces as
 * HttpFailure with its code.
 */
package ru.melredor.imperialschool.viewstv;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.zip.GZIPInputStream;

import org.brotli.dec.BrotliInputStream;
import org.json.JSONException;
import org.json.JSONObject;

public final class HttpTransport {
  /**
   * Keeps the HTTP status so callers can tell a 404, which gets its own message, from other server
   * errors.
   */
  public static class HttpFailure extends IOException {
    public final int status;
    HttpFailure(int status) { super(status == 404 ? "Файл ещё не опубликован на сервере" : "Сервер недоступен (HTTP " + status + ")"); this.status = status; }
  }

  final CacheStore cache;
  public HttpTransport(CacheStore cache) { this.cache = cache; }

  /**
   * Redirects are turned off so json() and download() resolve Location themselves and pass each
   * hop through Protocol.url again. JSON requests accept br and gzip, while binary downloads ask
   * for identity so the received byte count can match the expected size.
   */
  static HttpURLConnection connect(URI uri, boolean acceptJson) throws IOException {
    HttpURLConnection c = ProxyRouting.openHttp(uri);
    c.setConnectTimeout(8_000); c.setReadTimeout(12_000); c.setInstanceFollowRedirects(false); c.setUseCaches(false);
    c.setRequestProperty("User-Agent", "ImperialSchoolViewsTV/" + BuildInfo.VERSION);
    c.setRequestProperty("Accept-Encoding", acceptJson ? "br, gzip" : "identity");
    if (acceptJson) c.setRequestProperty("Accept", "application/json");
    return c;
  }

  /**
   * Cache files are keyed by the hash of the starting URL, not the redirect target. The force flag
   * skips the conditional headers and sends no-cache instead, and activeSha is passed on to
   * reserve().
   */
  public JSONObject json(String value, boolean force, String activeSha) throws IOException, JSONException {
    URI current = Protocol.url(value); String hash = CacheStore.hash(current.toString().getBytes(StandardCharsets.UTF_8));
    File body = new File(cache.json, hash + ".body"), meta = new File(cache.json, hash + ".meta"); JSONObject saved=null;
    // A missing or unparsable meta file leaves saved null, which only makes the request
    // unconditional.
    try { saved = new JSONObject(new String(CacheStore.read(meta, 10_000L), StandardCharsets.UTF_8)); } catch (Exception ignored) {}
    for (int redirects=0; redirects<4; redirects++) {
      HttpURLConnection c = connect(current, true);
      // Conditional headers are sent only when both meta and body exist, since a 304 needs the
      // body to answer from.
      if (!force && saved!=null && body.isFile()) {
        String etag=saved.optString("etag"); if (!etag.isEmpty()) c.setRequestProperty("If-None-Match", etag);
        String modified=saved.optString("modified"); if (!modified.isEmpty()) c.setRequestProperty("If-Modified-Since", modified);
      }
      if (force) c.setRequestProperty("Cache-Control", "no-cache");
      try {
        int status=c.getResponseCode();
        // The cached body is re-read under the 5 MiB cap, and its modification time is refreshed
        // so that pruneJson, which deletes the oldest files first, treats it as recently used.
        if (status==304) { JSONObject cached=new JSONObject(new String(CacheStore.read(body, 5_242_880L), StandardCharsets.UTF_8)); body.setLastModified(System.currentTimeMillis()); return cached; }
        // Location is resolved against the current URI, and each hop uses up one of the four loop
        // passes; the finally block still disconnects.
        if (status>=300 && status<400) { String location=c.getHeaderField("Location"); if (location==null) throw new IOException("Нет адреса перенаправления"); current=Protocol.url(current.resolve(location).toString()); continue; }
        if (status!=200) throw new HttpFailure(status);
        // The declared length is rejected early, and bounded() still enforces 5 MiB when no length
        // is sent (-1).
        if (c.getContentLengthLong()>5_242_880L) throw new IOException("Описание слишком большое");
        byte[] payload; try (InputStream in=c.getInputStream()) { payload=CacheStore.bounded(in, 5_242_880L); }
        String header=c.getHeaderField("Content-Encoding"); List<String> layers=new ArrayList<>();
        // Content-Encoding lists codings in the order they were applied, so the list is reversed
        // to undo the last one first; for example, "gzip, br" becomes [br, gzip]. Each decoded
        // result is capped at 5 MiB again.
        if (header!=null) for (String part:header.split(",")) { String token=part.trim().toLowerCase(Locale.ROOT); if (!token.isEmpty() && !token.equals("identity")) layers.add(token); }
        if (layers.size()>2) throw new IOException("Неизвестное сжатие описания");
        // A ".json.br" path is Brotli even when the server omits the Content-Encoding header
        boolean httpCompatibilityBrotli=current.getPath().endsWith(".json.br") && !layers.contains("br");
        Collections.reverse(layers);
        // The implied Brotli layer is added after the reversal so it is undone last, after any
        // transport coding.
        if (httpCompatibilityBrotli) layers.add("br");
        for (String layer:layers) {
          InputStream decoder;
          if (layer.equals("br")) decoder=new BrotliInputStream(new ByteArrayInputStream(payload));
          else if (layer.equals("gzip")) decoder=new GZIPInputStream(new ByteArrayInputStream(payload));
          else throw new IOException("Неизвестное сжатие описания");
          try (InputStream stream=decoder) { payload=CacheStore.bounded(stream, 5_242_880L); }
        }
        // Parsing happens before anything is written, so invalid JSON throws and leaves the
        // previous cache entry in place.
        JSONObject result=new JSONObject(new String(payload, StandardCharsets.UTF_8));
        // The current hash is spared from pruning, and 10,000 extra bytes are reserved for the
        // meta file.
        pruneJson(hash); cache.reserve(payload.length+10_000, activeSha);
        CacheStore.atomic(body, payload);
        // Absent headers are stored as empty strings, which the conditional branch above treats as
        // not present.
        CacheStore.atomic(meta, new JSONObject().put("etag", Objects.toString(c.getHeaderField("ETag"),"")).put("modified", Objects.toString(c.getHeaderField("Last-Modified"),"")).toString().getBytes(StandardCharsets.UTF_8));
        return result;
      } finally { c.disconnect(); }
    }
    throw new IOException("Слишком много перенаправлений");
  }

  /**
   * Limits are 2 MiB in total and fewer than 100 files. For example, 120 small files lead to
   * deleting the 21 oldest deletable ones. Files whose names start with keep are skipped, and a
   * failed delete does not lower the totals.
   */
  void pruneJson(String keep) {
    File[] files=cache.json.listFiles(); if (files==null) return;
    List<File> list=new ArrayList<>(Arrays.asList(files)); list.sort(Comparator.comparingLong(File::lastModified));
    long bytes=0; for (File f:list) bytes+=f.length();
    int count=list.size();
    // Oldest first, until both the size and the file count are under their limits
    for (File f:list) {
      if (bytes<2L*1024*1024 && count<100) return;
      if (f.getName().startsWith(keep)) continue;
      long length=f.length();
      if (f.delete()) { bytes-=length; count--; }
    }
  }

  /**
   * Space is reserved before downloading. The temporary file lives in the images directory so
   * ATOMIC_MOVE stays within one file system. The file is accepted only if its length, SHA and
   * magic bytes all match. After a successful move the temporary file is already gone, so the
   * finally delete has nothing left to remove.
   */
  public File image(Protocol.Frame frame, String activeSha) throws IOException {
    File result=cache.image(frame); if (cache.valid(frame)) return result;
    cache.reserve(frame.bytes, activeSha); File temp=File.createTempFile("frame-", ".part", cache.images);
    try {
      download(frame.url, temp, frame.bytes, Protocol.MAX_IMAGE);
      if (temp.length()!=frame.bytes || !CacheStore.sha(temp).equals(frame.sha) || !ImageFormat.signature(temp, frame.format)) throw new IOException("Кадр изменился при загрузке или повреждён");
      Files.move(temp.toPath(), result.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    } finally { temp.delete(); }
    return result;
  }

  /**
   * Follows the same steps as image() but without a magic-byte check; size and SHA must match
   * info.
   */
  public File video(VideoInfo info, String activeSha) throws IOException {
    File result=cache.video(info.sha); if (cache.valid(info)) return result;
    cache.reserve(info.bytes, activeSha); File temp=File.createTempFile("video-", ".part", cache.videos);
    try {
      download(info.url, temp, info.bytes, VideoInfo.MAX_BYTES);
      if (temp.length()!=info.bytes || !CacheStore.sha(temp).equals(info.sha)) throw new IOException("Видео изменилось при загрузке или повреждено");
      Files.move(temp.toPath(), result.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    } finally { temp.delete(); }
    return result;
  }

  /**
   * A declared length must not exceed hardLimit and, when known, must equal expected. An unknown
   * length (-1) is allowed through, and the streaming checks then apply.
   */
  public static void download(String value, File output, long expected, long hardLimit) throws IOException {
    URI current=Protocol.url(value);
    for (int redirects=0; redirects<4; redirects++) {
      HttpURLConnection c=connect(current, false);
      try {
        int status=c.getResponseCode();
        if (status>=300 && status<400) {
          String location=c.getHeaderField("Location"); if (location==null) throw new IOException("Нет адреса перенаправления");
          current=Protocol.url(current.resolve(location).toString()); continue;
        }
        if (status!=200) throw new HttpFailure(status);
        long declared=c.getContentLengthLong(); if (declared>hardLimit || (declared>=0 && declared!=expected)) throw new IOException("Неверный размер файла");
        long total=0, start=System.nanoTime();
        try (InputStream in=c.getInputStream(); FileOutputStream out=new FileOutputStream(output)) {
          byte[] buffer=new byte[32*1024]; int count;
          while ((count=in.read(buffer))!=-1) {
            // The checks run once per 32 KiB chunk: a thread interrupt aborts the download, as
            // does exceeding 120 seconds in total or more bytes than expected or the hard limit.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            if (System.nanoTime()-start>120_000_000_000L) throw new IOException("Загрузка заняла слишком много времени");
            total+=count; if (total>hardLimit || total>expected) throw new IOException("Файл слишком большой"); out.write(buffer,0,count);
          }
          // The data is forced to disk before the stream closes, so the later move publishes
          // complete contents.
          out.getFD().sync();
        }
        // Catches a body that ended short of the expected size.
        if (total!=expected) throw new IOException("Файл загружен не полностью");
        return;
      } finally { c.disconnect(); }
    }
    throw new IOException("Слишком много перенаправлений");
  }
}
