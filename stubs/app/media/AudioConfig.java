// Bare declaration for Media3 DefaultAudioSink's routing state (app.runtime.AudioEngine and RoutingListener, which nothing creates).
package app.media;

public class AudioConfig {
    public Object routingListener;
    public Object deviceRouter;
}
