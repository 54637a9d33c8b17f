package app.ui;

import app.audio.AudioPool;
import app.playback.PlaybackState;
import app.playback.PositionSource;
import app.timing.TimeSource;

public final class ClampedTimeMapper implements TimeSource, PositionSource {
    public final Object source;

    public ClampedTimeMapper(Object source) {
        this.source = source;
    }

    // Scales a microsecond value by the state's rate and clamps it to [0, total - 1]
    @Override
    public long mapTime(long value) {
        PlaybackState state = (PlaybackState) this.source;

        // For example, rate 48000 and value 500000 give 24000. Negative results become 0 and
        // larger ones total - 1.
        return AudioPool.clamp(state.rate * value / 1000000L, 0L, state.total - 1L);
    }
}
