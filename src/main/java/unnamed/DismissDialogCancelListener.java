/*
 * On cancel, the fromScan flag set at construction chooses the action. A dialog from a scan stops
 * adoption and restores the network, and any other dialog cancels the connect task.
 */
package unnamed;

import android.content.DialogInterface;

import com.alvavia.mpower.DiscoveryScreen;

public final class DismissDialogCancelListener implements DialogInterface.OnCancelListener {

    final DiscoveryScreen screen;
    final boolean fromScan;

    public DismissDialogCancelListener(final DiscoveryScreen screen, final boolean fromScan) {
        this.screen = screen;
        this.fromScan = fromScan;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        if (fromScan) {
            DiscoveryScreen.stopAdoptionAndRestoreNetwork(this.screen);
        } else {
            this.screen.cancelConnectTask();
        }
    }
}
