/*
 * Receives each device that DiscoveryProbe.probeDevices reports as new or moved.
 */
package unnamed;

abstract interface DiscoveryListener {
    public abstract void onDeviceFound(DiscoveredDevice discoveredDevice);
}
