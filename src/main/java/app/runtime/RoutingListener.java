package app.runtime;

import android.media.AudioDeviceInfo;
import android.media.AudioRouting;

import app.media.AudioConfig;

/**
 * Passes the newly routed output device to the owner's device router while
 * the owner still has a routing listener registered.
 */
public final class RoutingListener implements AudioRouting.OnRoutingChangedListener {

    public final AudioConfig owner;

    public RoutingListener(AudioConfig owner) {
        this.owner = owner;
    }

    @Override
    public final void onRoutingChanged(AudioRouting router) {
        AudioConfig owner = this.owner;
        // Routing changes are ignored once the owner has cleared its listener. A null routed
        // device is also skipped.
        if (owner.routingListener != null) {
            AudioDeviceInfo device = router.getRoutedDevice();
            if (device != null) ((AudioDeviceRouter) owner.deviceRouter).setRoutedDevice(device);
        }
    }
}
