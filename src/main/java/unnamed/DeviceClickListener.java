package unnamed;

import android.view.View;

/**
 * Click listener for device item layout onClick
 */
final class DeviceClickListener implements View.OnClickListener {
    final DeviceListAdapter fragment;
    final MPowerDevice device;

    DeviceClickListener(DeviceListAdapter fragment, MPowerDevice device) {
        this.fragment = fragment;
        this.device = device;

    }

    @Override
    public final void onClick(View view) {
        // Any tap on the row starts the firmware check for this device.
        this.fragment.handler.checkFirmware(this.device);
    }
}
