// Stand-in for Media3's ExoPlayer implementation (androidx.media3 cannot run here), built by
// ExoPlayer.Builder. It decodes nothing: prepare() moves to STATE_BUFFERING and, on a background
// thread, prepares the media source, i.e. requests the media item's URL through the data source
// (OkHttpDataSource: the app's OkHttp client, with the user agent). Back on the player's Looper it
// reports STATE_READY when the server answered 2xx; otherwise onPlayerError with
// ERROR_CODE_IO_BAD_HTTP_STATUS (cause: HttpDataSource.InvalidResponseCodeException with the status),
// ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED, ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT or
// ERROR_CODE_IO_NETWORK_CONNECTION_FAILED, then STATE_IDLE. stop() cancels the request and goes to
// STATE_IDLE; after release() every call is ignored. Like ExoPlayer, it must be used on the thread
// it was built on. For tests: lastBuilt(), isReleased(), getPlayWhenReady().
package androidx.media3.exoplayer;

import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.source.MediaSource;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.UnknownServiceException;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StandInPlayer implements ExoPlayer {
    private static volatile StandInPlayer lastBuilt;

    private final Looper looper;
    private final Handler handler;
    private final MediaSource.Factory mediaSourceFactory;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    private MediaItem mediaItem;
    private MediaSource loadingSource;
    private int loadGeneration;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private float volume = 1f;
    private boolean released;

    StandInPlayer(Looper looper, MediaSource.Factory mediaSourceFactory) {
        this.looper = looper;
        this.handler = new Handler(looper);
        this.mediaSourceFactory = mediaSourceFactory;
        lastBuilt = this;
    }

    /** The player most recently built by ExoPlayer.Builder in this process, or null. */
    public static StandInPlayer lastBuilt() {
        return lastBuilt;
    }

    public boolean isReleased() {
        return released;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void addListener(Listener listener) {
        if (listener == null) throw new NullPointerException("listener");
        if (!released) listeners.addIfAbsent(listener);
    }

    @Override
    public void setMediaItem(MediaItem item) {
        if (!usable()) return;
        cancelLoad();
        mediaItem = item;
        if (playbackState != STATE_IDLE) startLoad();
    }

    @Override
    public void prepare() {
        if (!usable() || playbackState != STATE_IDLE) return;
        startLoad();
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (usable()) this.playWhenReady = playWhenReady;
    }

    @Override
    public void play() {
        setPlayWhenReady(true);
    }

    @Override
    public void stop() {
        if (!usable()) return;
        cancelLoad();
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        if (!usable()) return;
        cancelLoad();
        released = true;
        listeners.clear();
        playbackState = STATE_IDLE;
    }

    @Override
    public void setVolume(float volume) {
        if (usable()) this.volume = Math.max(0f, Math.min(1f, volume));
    }

    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
        // Nothing is played, so there is no audio output or audio focus to configure.
    }

    @Override
    public void setHandleAudioBecomingNoisy(boolean handleAudioBecomingNoisy) {
        // Nothing is played, so there is nothing to pause when the audio becomes noisy.
    }

    /** Checks the calling thread; false once released (the call is then ignored). */
    private boolean usable() {
        if (Looper.myLooper() != looper) {
            throw new IllegalStateException("Player is accessed on the wrong thread: "
                    + Thread.currentThread().getName() + ", expected " + looper.getThread().getName());
        }
        return !released;
    }

    private void startLoad() {
        if (mediaItem == null) {
            setState(STATE_ENDED);
            return;
        }
        setState(STATE_BUFFERING);
        final int generation = ++loadGeneration;
        final MediaSource source = mediaSourceFactory.createMediaSource(mediaItem);
        loadingSource = source;
        Thread loader = new Thread(() -> {
            PlaybackException error = null;
            try {
                source.prepareSource();
            } catch (HttpDataSource.InvalidResponseCodeException e) {
                error = new PlaybackException("Source error", e, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
            } catch (UnknownServiceException e) {
                error = new PlaybackException("Source error", e, PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED);
            } catch (InterruptedIOException e) {
                error = new PlaybackException("Source error", e, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT);
            } catch (IOException e) {
                error = new PlaybackException("Source error", e, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
            } catch (RuntimeException e) {
                error = new PlaybackException("Unexpected runtime error", e, PlaybackException.ERROR_CODE_UNSPECIFIED);
            }
            final PlaybackException result = error;
            handler.post(() -> onLoadFinished(generation, result));
        }, "ExoPlayer:Loader");
        loader.setDaemon(true);
        loader.start();
    }

    private void onLoadFinished(int generation, PlaybackException error) {
        if (released || generation != loadGeneration) return;
        loadingSource = null;
        if (error == null) {
            setState(STATE_READY);
            return;
        }
        playbackState = STATE_IDLE;
        for (Listener listener : listeners) listener.onPlayerError(error);
        for (Listener listener : listeners) listener.onPlaybackStateChanged(STATE_IDLE);
    }

    private void cancelLoad() {
        loadGeneration++;
        if (loadingSource != null) {
            loadingSource.releaseSource();
            loadingSource = null;
        }
    }

    private void setState(int state) {
        if (playbackState == state) return;
        playbackState = state;
        for (Listener listener : listeners) listener.onPlaybackStateChanged(state);
    }
}
