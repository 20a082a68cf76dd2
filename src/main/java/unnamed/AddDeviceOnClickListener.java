/*
 * Opens the discovery screen's rename dialog for one device when the Add button is clicked.
 * ScanResultAdapter attaches it to unlocked rows whose device is controlled.
 */
package unnamed;

import android.view.View;

final class AddDeviceOnClickListener implements View.OnClickListener {
    final ScanResultAdapter adapter;
    final MPowerDevice device;

    AddDeviceOnClickListener(ScanResultAdapter scanresultadapter, MPowerDevice mpowerdevice) {
        adapter = scanresultadapter;
        device = mpowerdevice;
    }

    @Override
    public final void onClick(View view) {
        adapter.screen.showRenameDialog(device);
    }
}
