// Bare declaration for a Media3 audio-sink default setting (app.runtime.AudioEngine, which nothing creates).
package app.runtime;

public class ChoiceCallback {
    public static final ChoiceCallback DEFAULT = new ChoiceCallback();
}
