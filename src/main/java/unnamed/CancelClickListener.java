/*
 * Dialog button handler that only asks the discovery screen to restore its saved network state.
 */
package unnamed;

import android.content.DialogInterface;

import com.alvavia.mpower.DiscoveryScreen;

public final class CancelClickListener implements DialogInterface.OnClickListener {

    final DiscoveryScreen screen;

    CancelClickListener(final DiscoveryScreen screen) {
        this.screen = screen;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        screen.restoreNetworkState();
    }
}
