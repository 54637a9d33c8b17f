// Bare declaration for a Media3 audio-sink two-valued mode (app.runtime.AudioEngine, which nothing creates).
package app.runtime;

public enum Mode {
    START,
    END
}
