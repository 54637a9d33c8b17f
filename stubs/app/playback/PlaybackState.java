// Bare declaration for Media3 audio sample-rate/count state (app.ui.ClampedTimeMapper.mapTime, which no job reaches).
package app.playback;

public class PlaybackState {
    public long rate;
    public long total;
}
