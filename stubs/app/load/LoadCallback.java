// Bare declaration for a Media3 audio-sink listener field type (app.runtime.AudioEngine, which nothing creates).
package app.load;

public interface LoadCallback {
}
