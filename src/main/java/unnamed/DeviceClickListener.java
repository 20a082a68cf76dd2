/*
 * Each listener is bound to one device row and its adapter. A click passes that device to the
 * fragment's firmware check, which may ask before downloading.
 */
package unnamed;

import android.view.View;

/**
 * Click listener for device item layout onClick
 */
final class DeviceClickListener implements View.OnClickListener {
    final DeviceListAdapter adapter;
    final MPowerDevice device;

    DeviceClickListener(DeviceListAdapter adapter, MPowerDevice device) {
        this.adapter = adapter;
        this.device = device;

    }

    @Override
    public final void onClick(View view) {
        this.adapter.fragment.checkFirmware(this.device);
    }
}
