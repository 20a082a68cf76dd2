/*
 * When the connect dialog is cancelled, it is dismissed through the screen first and then the
 * pending connect task is cancelled.
 */
package unnamed;

import android.content.DialogInterface;

import com.alvavia.mpower.DiscoveryScreen;

public final class DiscoveryCancelListener implements DialogInterface.OnCancelListener {

    final DiscoveryScreen screen;

    public DiscoveryCancelListener(DiscoveryScreen screen) {
        this.screen = screen;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        screen.dismissConnectDialog();
        screen.cancelConnectTask();
    }
}
