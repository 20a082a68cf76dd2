package unnamed;

import android.util.Log;

/**
 * Applies one device refresh result. The device is always stored, but the list adapter is notified
 * only when upgradeAvailable ends up true.
 */
final class DeviceUpdater implements Runnable {
    final DeviceRefreshRunnable refreshRunnable;
    final String firmwareVersion;
    final MPowerDevice device;
    final String latestFirmwareVersion;

    DeviceUpdater(DeviceRefreshRunnable refreshRunnable, String firmwareVersion, MPowerDevice mPowerDevice, String latestFirmwareVersion) {
        this.refreshRunnable = refreshRunnable;
        this.firmwareVersion = firmwareVersion;
        this.device = mPowerDevice;
        this.latestFirmwareVersion = latestFirmwareVersion;
    }

    @Override
    public final void run() {
        boolean isNewer = false;

        Log.v("FIRM", this.firmwareVersion);
        DeviceList deviceList = this.refreshRunnable.fragment.deviceStore;
        this.device.setFirmware(this.firmwareVersion);
        // With a null latest version, upgradeAvailable keeps its earlier value and no
        // notification follows.
        if (this.latestFirmwareVersion != null) {
            if (this.device.firmware == null) {
                this.device.upgradeAvailable = false;
            } else {
                this.device.upgradeAvailable = MPowerDevice.isVersionNewer(this.latestFirmwareVersion, this.device.firmware);
            }
            isNewer = this.device.upgradeAvailable;
        }
        deviceList.addOrUpdateDevice(this.device);
        if (isNewer) {
            this.refreshRunnable.fragment.deviceAdapter.notifyDataSetChanged();
        }
    }
}
