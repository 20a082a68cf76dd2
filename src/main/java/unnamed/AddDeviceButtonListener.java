/*
 * Opens the discovery screen's rename dialog for one device when a row's Add button is clicked.
 * ScanResultAdapter attaches it to Pro-model rows that are not controlled.
 */
package unnamed;

import android.view.View;

final class AddDeviceButtonListener implements View.OnClickListener {
    final ScanResultAdapter adapter;
    final MPowerDevice device;

    AddDeviceButtonListener(ScanResultAdapter scanresultadapter, MPowerDevice mpowerdevice) {
        adapter = scanresultadapter;
        device = mpowerdevice;
    }

    @Override
    public final void onClick(View view) {
        adapter.screen.showRenameDialog(device);
    }
}
