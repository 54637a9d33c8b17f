// Bare declaration for Media3 DefaultAudioSink's preferred-device holder (app.runtime.RoutingListener, which nothing creates).
package app.runtime;

import android.media.AudioDeviceInfo;

public interface AudioDeviceRouter {
    void setRoutedDevice(AudioDeviceInfo device);
}
