/*
 * Forwards each device the probe finds to IpRefreshTask.publishDevice, which republishes it as
 * progress on the UI thread.
 */
package unnamed;

final class NetworkRefreshCallback implements DiscoveryListener {
    final IpRefreshTask task;

    NetworkRefreshCallback(IpRefreshTask refreshTask) {
        this.task = refreshTask;
    }

    @Override
    public final void onDeviceFound(DiscoveredDevice discoveredDevice) {
        this.task.publishDevice(discoveredDevice);
    }
}
