// Stand-in for Media3's ExoPlayer interface and its Builder (androidx.media3 cannot run here). The
// Builder builds a StandInPlayer, which fetches the media URL and decodes nothing.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Looper;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.source.MediaSource;

public interface ExoPlayer extends Player {

    void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus);

    void setHandleAudioBecomingNoisy(boolean handleAudioBecomingNoisy);

    final class Builder {
        private MediaSource.Factory mediaSourceFactory;
        private boolean buildCalled;

        public Builder(Context context, RenderersFactory renderersFactory) {
            if (context == null || renderersFactory == null) throw new NullPointerException();
        }

        public Builder setMediaSourceFactory(MediaSource.Factory mediaSourceFactory) {
            if (buildCalled) throw new IllegalStateException("build() was already called");
            this.mediaSourceFactory = mediaSourceFactory;
            return this;
        }

        /** The player belongs to the calling thread's Looper (the main Looper if it has none). */
        public ExoPlayer build() {
            if (buildCalled) throw new IllegalStateException("build() was already called");
            if (mediaSourceFactory == null) {
                throw new IllegalStateException("this stand-in needs setMediaSourceFactory()");
            }
            buildCalled = true;
            Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
            return new StandInPlayer(looper, mediaSourceFactory);
        }
    }
}
