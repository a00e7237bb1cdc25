/*
 * Video is used only when it is enabled and the selected source is exactly "dynamic".
 */
package ru.melredor.imperialschool.viewstv;

public final class PlaybackPolicy {
  public static boolean useVideo(boolean videoEnabled, String selectedSource) {
    return videoEnabled && "dynamic".equals(selectedSource);
  }
}
