/*
 * Completes the add-device dialog for a scanned device. It stores the typed name and builds one
 * Port per socket that the model reports. It then registers the device in the screen's device list
 * and drops it from the scan adapter. When no scan candidates remain, the screen switches to its
 * finished view and shows a confirmation toast.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.alvavia.mpower.DiscoveryScreen;
import com.alvavia.mpower.R;

public final class AddDeviceClickListener implements DialogInterface.OnClickListener {

    final DiscoveryScreen screen;
    final EditText nameField;
    final MPowerDevice device;

    public AddDeviceClickListener(final DiscoveryScreen screen, final EditText nameField, final MPowerDevice device) {
        this.screen = screen;
        this.nameField = nameField;
        this.device = device;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        final String name = this.nameField.getText().toString();
        // An empty name is stored as null, so the socket labels below fall back to the device id
        // or IP.
        this.device.deviceName = name.length() == 0? null : name;

        final MPowerDevice device = this.device;

        int numPorts = MPowerDevice.getModelPorts(device.platform);
        device.sockets = new Port[numPorts];

        String socketPrefix = device.deviceName;

        if (socketPrefix == null) {
            if (device.deviceId == null) {
                socketPrefix = device.ip;
            } else {
                // With no name but an id, the prefix is the eight characters at indexes 9 to 16,
                // so the id must be at least 17 characters long.
                socketPrefix = device.deviceId.substring(9, 17);
            }
        }

        // A single-port model gets the bare prefix as its label. Otherwise labels are numbered
        // from 1: prefix "Kitchen" with 3 ports gives "Kitchen - 1" to "Kitchen - 3" at indexes 0
        // to 2.
        if (numPorts == 1) {
            device.sockets[0] = new Port(device, socketPrefix, 0, 0, true);
        } else {
            String prefix = socketPrefix + " - ";

            for (int i = 0; i < numPorts; i++) {
                device.sockets[i] = new Port(device, prefix + String.valueOf(i + 1), 0, i, true);
            }
        }

        this.screen.deviceList.putDevice(device);

        final ScanResultAdapter adapter = this.screen.deviceAdapter;
        
        // The device is removed before applyFilter, so the count checked next reflects only the
        // candidates that are still unadded.
        adapter.scanResults.remove(device);
        adapter.applyFilter();

        if (this.screen.deviceAdapter.getCount() == 0) {
            this.screen.findViewById(R.id.finishedList).setVisibility(View.VISIBLE);
            this.screen.findViewById(R.id.notFoundList).setVisibility(View.GONE);
            this.screen.findViewById(R.id.scanningList).setVisibility(View.GONE);
        }

        this.screen.deviceAdapter.notifyDataSetChanged();
        this.screen.fromWizard = true;
        Utils.showToast(this.screen, "Device added");
    }
}
