/*
 * Handles the choice in a device-type dialog by setting the discovery screen's adapter filter to
 * one or more model codes.
 */
package unnamed;

import android.content.DialogInterface;

import com.alvavia.mpower.DiscoveryScreen;

public final class DeviceTypeDialogListener implements DialogInterface.OnClickListener {
      final DiscoveryScreen screen;

      public DeviceTypeDialogListener(DiscoveryScreen discoveryScreen) {
            this.screen = discoveryScreen;
      }

      @Override
      public final void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
            // The dialog is dismissed first. Item 0 clears the filter with null, and items 1 to 5
            // each set codes, with item 5 passing two comma-separated codes. Any other index only
            // closes the dialog.
            switch (i) {
                  case 0:
                        DiscoveryScreen.setAdapterFilter(this.screen, (String) null);
                        return;
                  case 1:
                        DiscoveryScreen.setAdapterFilter(this.screen, "IWO2U");
                        return;
                  case 2:
                        DiscoveryScreen.setAdapterFilter(this.screen, "IWD1U");
                        return;
                  case 3:
                        DiscoveryScreen.setAdapterFilter(this.screen, "P1");
                        return;
                  case 4:
                        DiscoveryScreen.setAdapterFilter(this.screen, "P3");
                        return;
                  case 5:
                        DiscoveryScreen.setAdapterFilter(this.screen, "P8,P6");
                        return;
                  default:
                        return;
            }
      }
}
