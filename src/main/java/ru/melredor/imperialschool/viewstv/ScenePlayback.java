/*
 * Contract for scene media playback controlled by position, pause, volume and close, reporting
 * lifecycle events to a listener.
 */
package ru.melredor.imperialschool.viewstv;

interface ScenePlayback {
    enum Event { PREPARED, STARTED, BUFFERING, COMPLETED, FAILED }

    interface Listener {
        void event(ScenePlayback playback, Event event, long position);
    }

    void play(long positionMs);
    void pause();
    void close();
    void volume(float volume);
    int position();
}
