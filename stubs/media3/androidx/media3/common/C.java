// Stand-in for androidx.media3 (not served by the registries here): the constants RadioPlayback uses.
package androidx.media3.common;

public final class C {
    public static final int USAGE_MEDIA = 1;
    public static final int AUDIO_CONTENT_TYPE_MUSIC = 2;
    public static final int TRACK_TYPE_AUDIO = 1;
    public static final int TRACK_TYPE_VIDEO = 2;
    public static final int TRACK_TYPE_TEXT = 3;

    private C() {}
}
