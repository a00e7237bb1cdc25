/*
 * Validated description of the published 4K video for one frame. Construction copies the raw JSON
 * and rejects anything outside the fixed profile: a dynamic frame on the default device at
 * 3840x2160, and an HEVC main yuv420p MP4 without audio. The source image hash must match the
 * frame, and the URL must equal the canonical path built from theme, device and sha. parse reads
 * from a state document, and saved rebuilds from json() output, so a cached entry is checked by
 * the same constructor.
 */
package ru.melredor.imperialschool.viewstv;

import org.json.JSONException;
import org.json.JSONObject;

public final class VideoInfo {
  public static final long MAX_BYTES = 33554432L;
  public final Protocol.Frame frame;
  public final String url, sha;
  public final long bytes, durationMs;
  public final int fps;
  /**
   * Reserialising and reparsing detaches this copy from the caller's object, and json() copies it
   * again on the way out.
   */
  private final JSONObject value;

  private VideoInfo(Protocol.Frame expected, JSONObject raw) throws JSONException {
    frame = expected;
    value = new JSONObject(raw.toString());
    url = raw.getString("url");
    sha = raw.getString("sha256");
    // Read through Protocol.integer with bounds 1 and MAX_BYTES; duration and fps below use the
    // same pattern.
    bytes = Protocol.integer(raw, "bytes", 1, MAX_BYTES);
    durationMs = Protocol.integer(raw, "duration_ms", 1, 120_000);
    fps = (int) Protocol.integer(raw, "fps", 1, 60);
    Protocol.require(expected.kind.equals("dynamic") && expected.device.equals(Protocol.DEFAULT_DEVICE)
      && expected.width == 3840 && expected.height == 2160,
      "Видео относится к другому профилю");
    Protocol.require(Protocol.hash(sha) && raw.getString("source_image_sha256").equals(expected.sha),
      "Видео не соответствует исходному изображению кадра");
    // For example, theme "t", device "d" and sha "s" give "dynamic/t/devices/d/video/s.mp4". Both
    // sides pass through Protocol.url before comparison.
    String suffix = "dynamic/" + expected.theme + "/devices/" + expected.device + "/video/" + sha + ".mp4";
    Protocol.require(Protocol.url(url).equals(Protocol.url(suffix)), "Неверный адрес MP4");
    Protocol.require(raw.getString("format").equals("mp4") && raw.getString("codec").equals("hevc")
      && raw.getString("profile").equals("main") && raw.getString("pixel_format").equals("yuv420p"),
      "Неподдерживаемый формат видео");
    Protocol.require(Protocol.integer(raw, "width", 3840, 3840) == 3840
      && Protocol.integer(raw, "height", 2160, 2160) == 2160, "Неверный размер видео");
    // audio must be a JSON boolean false; a string such as "false" fails the instanceof check.
    Protocol.require(raw.get("audio") instanceof Boolean && !raw.getBoolean("audio"),
      "Ролик должен быть без аудиодорожки");
  }

  public static VideoInfo parse(JSONObject state, Protocol.Frame frame) throws JSONException {
    JSONObject raw = state.optJSONObject("video");
    // VideoController treats NotReady as a normal wait, not a failure.
    if (raw == null) throw new Protocol.NotReady("Видео для текущего кадра ещё не опубликовано");
    return new VideoInfo(frame, raw);
  }

  public JSONObject json() throws JSONException {
    return new JSONObject().put("frame", frame.json()).put("video", new JSONObject(value.toString()));
  }

  public static VideoInfo saved(JSONObject raw) throws JSONException {
    return new VideoInfo(Protocol.savedFrame(raw.getJSONObject("frame")), raw.getJSONObject("video"));
  }

  /**
   * Requires both the same frame scope and the same hash; null never matches.
   */
  public boolean sameMedia(VideoInfo other) {
    return other != null && frame.scope().equals(other.frame.scope()) && sha.equals(other.sha);
  }
}
