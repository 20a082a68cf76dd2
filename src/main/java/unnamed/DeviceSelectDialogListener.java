/*
 * Dialog button handler that opens the discovery screen's rename dialog for the device captured at
 * construction, whichever button index it receives.
 */
package unnamed;

import android.content.DialogInterface;

import com.alvavia.mpower.DiscoveryScreen;

public final class DeviceSelectDialogListener implements DialogInterface.OnClickListener {
    final DiscoveryScreen screen;
    final MPowerDevice device;

    DeviceSelectDialogListener(DiscoveryScreen discoveryScreen, MPowerDevice mPowerDevice) {
        this.screen = discoveryScreen;
        this.device = mPowerDevice;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.screen.showRenameDialog(this.device);
    }
}
