// Stand-in for androidx.media3 (not served by the registries here): the player state RadioPlayback reads.
package androidx.media3.common;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    PlaybackException getPlayerError();
    int getPlaybackState();
    boolean isPlaying();
    boolean getPlayWhenReady();
    MediaItem getCurrentMediaItem();

    interface Listener {
        default void onEvents(Player player, Events events) {}
    }

    /** Marks that the player's state changed; the listener reads the new state from the player. */
    final class Events {
        public Events() {}
    }
}
