// Bare declaration for Media3 DefaultAudioSink's AudioTrackConfig (app.runtime.ActionTask kind 0, which no job reaches).
package app.runtime;

public class TrackSettings {
}
