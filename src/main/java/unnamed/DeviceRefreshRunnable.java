/*
 * Runs on the fragment's refresh thread and asks each stored device for its firmware version. It
 * then posts a DeviceUpdater with that version and the cached latestFirmwareVersion to the UI
 * handler.
 */
package unnamed;

final class DeviceRefreshRunnable implements Runnable {
    final DeviceListFragment fragment;

    DeviceRefreshRunnable(DeviceListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // The size is read once; any exception at index i, from fetching or querying that device,
        // skips only that device.
        final int deviceListSize = this.fragment.deviceStore.devices.size();
        PreferenceStore prefs = new PreferenceStore(this.fragment.getActivity());
        String cachedFirmwareVersion = prefs.getString("latestFirmwareVersion", (String) null);

        for (int i = 0; i < deviceListSize; ++i) {
            try {
                MPowerDevice device = this.fragment.deviceStore.getDevice(i);
                final String firmwareVersion = device.getFirmwareVersion();
                DeviceUpdater updater = new DeviceUpdater(this, firmwareVersion, device, cachedFirmwareVersion);
                this.fragment.handler.post(updater);
            } catch (Exception ignored) {
                // a device that cannot be queried is skipped
            }
        }

    }
}
