/*
 * Background scan that repeats DiscoveryProbe for up to 7 s and hands each new device to the
 * discovery screen's adapter on the UI thread, by way of LanDiscoveryCallback and publishDevice.
 * When the scan ends, onPostExecute tells the screen it finished.
 */
package unnamed;

import android.os.AsyncTask;
import android.util.Log;

import com.alvavia.mpower.DiscoveryScreen;

import java.util.ArrayList;
import java.util.HashMap;

public final class LanDiscoveryTask extends AsyncTask {
    private DiscoveryScreen screen;
    private DiscoveryListener listener;

    public LanDiscoveryTask(DiscoveryScreen discoveryScreen) {
        this.screen = discoveryScreen;
        this.listener = new LanDiscoveryCallback(this);
    }

    private Exception runDiscoveryLoop() {
        HashMap discoveries = new HashMap();
        Long startTime = System.currentTimeMillis();
        boolean isFirstScan = true;

        // Cancellation is checked only between probes, so a probe that is already running still
        // finishes its listening time.
        while (!isCancelled() && System.currentTimeMillis() - startTime < 7000) {
            try {
                // The first probe listens for 1 s so early results appear quickly; later probes
                // listen for 3 s.
                int probeTimeout = isFirstScan ? 1000 : 3000;

                DiscoveryProbe.probeDevices(this.screen, probeTimeout, this.listener, discoveries);
            } catch (Exception e) {
                try {
                    // A failed probe waits 1 s before the next attempt.
                    Thread.sleep(1000);
                } catch (InterruptedException e2) {
                }
                e.printStackTrace();
            }

            if (isFirstScan) {
                isFirstScan = false;
            }
        }

        return null;
    }

    // Lets the discovery callback publish results from outside this task.
    final void publishDevice(DiscoveredDevice discoveredDevice) {
        publishProgress(new DiscoveredDevice[]{discoveredDevice});
    }

    @Override
    protected final Object doInBackground(Object[] objArr) {
        return runDiscoveryLoop();
    }

    @Override
    protected final void onPostExecute(Object obj) {
        this.screen.onScanFinished(true);
    }

    @Override
    protected final void onProgressUpdate(Object[] objArr) {
        DiscoveredDevice[] discoveredDevices = (DiscoveredDevice[]) objArr;

        if (!isCancelled()) {
            DiscoveredDevice firstDiscoveredDevice = discoveredDevices[0];

            Log.v("MFI", "Adding LAN discovery results");
            this.screen.loading = true;

            // Drops a device whose id already matches a stored device's host, and one whose
            // productName is not a known model.
            if (this.screen.deviceList.indexOfId(firstDiscoveredDevice.id) != null || !MPowerDevice.isKnownModel(firstDiscoveredDevice.productName)) {
                firstDiscoveredDevice = null;
            }
            if (firstDiscoveredDevice != null) {
                ArrayList deviceList = new ArrayList();

                deviceList.add(firstDiscoveredDevice);
                this.screen.deviceAdapter.updateScanData(deviceList);
            }
            // Every LAN result also re-filters the screen's Wi-Fi scan results against the
            // adapter's current scan list.
            if (this.screen.scanResults != null) {
                this.screen.deviceAdapter.updateScanData(this.screen.deviceList.filterScanResults(this.screen.scanResults, this.screen.deviceAdapter.scanResults));
            }
        }
    }
}
