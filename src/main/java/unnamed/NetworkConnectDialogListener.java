/*
 * Dialog handler that switches Wi-Fi to a saved network and then opens the rename dialog for the
 * captured device.
 */
package unnamed;

import android.content.DialogInterface;

import com.alvavia.mpower.DiscoveryScreen;

public final class NetworkConnectDialogListener implements DialogInterface.OnClickListener {
    final DiscoveryScreen screen;
    final MPowerDevice device;
    final int networkId;

    NetworkConnectDialogListener(DiscoveryScreen discoveryScreen, int i, MPowerDevice mPowerDevice) {
        this.screen = discoveryScreen;
        this.networkId = i;
        this.device = mPowerDevice;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Without a Wi-Fi manager the switch is skipped, but the rename dialog still opens; the
        // true flag also asks Android to disable the other configured networks.
        if (this.screen.wifiManager != null) {
            this.screen.wifiManager.enableNetwork(this.networkId, true);
        }
        this.screen.showRenameDialog(this.device);
    }
}
