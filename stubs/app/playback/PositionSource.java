// Bare declaration for the second Media3 interface of the audio sample-count lambda app.ui.ClampedTimeMapper (no job reaches it).
package app.playback;

public interface PositionSource {
}
