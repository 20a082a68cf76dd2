package unnamed;

import android.util.Log;

/**
 * Applies one device refresh result. The device is always stored, but the list adapter is notified
 * only when reachable ends up true.
 */
final class DeviceUpdater implements Runnable {
    final DeviceRefreshRunnable context;
    final String mac;
    final MPowerDevice device;
    final String ipAddress;

    DeviceUpdater(DeviceRefreshRunnable refreshRunnable, String str, MPowerDevice mPowerDevice, String str2) {
        this.context = refreshRunnable;
        this.mac = str;
        this.device = mPowerDevice;
        this.ipAddress = str2;
    }

    @Override
    public final void run() {
        boolean isNewer = false;

        Log.v("FIRM", this.mac);
        DeviceList deviceList = this.context.fragment.deviceStore;
        MPowerDevice mpowerDevice = this.device;
        String macAddress = this.mac;
        String ipAddress = this.ipAddress;
        mpowerDevice.setFirmware(macAddress);
        // With a null third constructor argument, reachable keeps its earlier value and no
        // notification follows.
        if (ipAddress != null) {
            if (mpowerDevice.firmware == null) {
                mpowerDevice.reachable = false;
            } else {
                mpowerDevice.reachable = MPowerDevice.isVersionNewer(ipAddress, mpowerDevice.firmware);
            }
            isNewer = mpowerDevice.reachable;
        }
        deviceList.addOrUpdateDevice(mpowerDevice);
        if (isNewer) {
            this.context.fragment.deviceAdapter.notifyDataSetChanged();
        }
    }
}
