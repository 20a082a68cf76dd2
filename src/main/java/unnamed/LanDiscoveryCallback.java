/*
 * Forwards each device the probe finds to LanDiscoveryTask.publishDevice, which republishes it as
 * progress on the UI thread.
 */
package unnamed;

final class LanDiscoveryCallback implements DiscoveryListener {
    final LanDiscoveryTask task;

    LanDiscoveryCallback(LanDiscoveryTask discoveryTask) {
        this.task = discoveryTask;
    }

    @Override
    public final void onDeviceFound(DiscoveredDevice discoveredDevice) {
        this.task.publishDevice(discoveredDevice);
    }
}
