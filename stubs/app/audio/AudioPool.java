// Stands in for Media3's Util.constrainValue(long, long, long) (app.ui.ClampedTimeMapper); a real clamp.
package app.audio;

public final class AudioPool {
    public static long clamp(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }
}
