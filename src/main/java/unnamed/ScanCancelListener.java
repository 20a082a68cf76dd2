/*
 * When the scan dialog is cancelled, the discovery screen restores its saved network state.
 */
package unnamed;

import android.content.DialogInterface;

import com.alvavia.mpower.DiscoveryScreen;

public final class ScanCancelListener implements DialogInterface.OnCancelListener {

    final DiscoveryScreen screen;

    ScanCancelListener(final DiscoveryScreen screen) {
        this.screen = screen;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        screen.restoreNetworkState();
    }
}
