/*
 * On each broadcast, stores the latest WifiManager scan results on the discovery screen. While the
 * screen is loading, it also filters those results through the device list against the adapter's
 * current results and passes the outcome to the adapter.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alvavia.mpower.DiscoveryScreen;

public final class WifiScanReceiver extends BroadcastReceiver {

    final DiscoveryScreen screen;

    public WifiScanReceiver(final DiscoveryScreen screen) {
        this.screen = screen;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        Log.v("MFI", "Adding WIFI discovery results");
        DiscoveryScreen.setScanResults(this.screen, this.screen.wifiManager.getScanResults());

        if (DiscoveryScreen.isLoading(this.screen)) {
            // Scan results are fetched from the WifiManager again here rather than reused from the
            // call above.
            DiscoveryScreen.getDeviceAdapter(this.screen).updateScanData(DiscoveryScreen.getDeviceList(this.screen).filterScanResults(this.screen.wifiManager.getScanResults(), DiscoveryScreen.getDeviceAdapter(this.screen).scanResults));
        }
    }
}
