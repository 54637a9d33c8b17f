// Stand-in for Media3's Player interface (androidx.media3 cannot run here: it needs codecs and its
// ui resources). Only what the app's channel player calls; the player itself is
// androidx.media3.exoplayer.StandInPlayer.
package androidx.media3.common;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    void addListener(Listener listener);

    void setMediaItem(MediaItem mediaItem);

    void prepare();

    void setPlayWhenReady(boolean playWhenReady);

    void play();

    void stop();

    void release();

    /** Clamped to 0..1. */
    void setVolume(float volume);

    float getVolume();

    int getPlaybackState();

    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {
        }

        default void onPlayerError(PlaybackException error) {
        }
    }
}
