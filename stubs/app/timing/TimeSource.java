// Bare declaration for a Media3 time-to-sample mapping interface (app.ui.ClampedTimeMapper, which no job reaches).
package app.timing;

public interface TimeSource {
    long mapTime(long timeUs);
}
