/*
 * Dialog button handler that reopens the add-remote dialog on the discovery screen. The dialog and
 * button arguments are ignored.
 */
package unnamed;

import android.content.DialogInterface;

import com.alvavia.mpower.DiscoveryScreen;

public final class RescanClickListener implements DialogInterface.OnClickListener {

    final DiscoveryScreen screen;

    RescanClickListener(final DiscoveryScreen screen) {
        this.screen = screen;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        DiscoveryScreen.openAddRemoteDialog(this.screen);
    }
}
