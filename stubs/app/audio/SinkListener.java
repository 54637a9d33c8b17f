// Bare declaration for Media3's AudioSink.Listener (app.runtime.ActionTask kind 0, which no job reaches).
package app.audio;

public interface SinkListener {
}
