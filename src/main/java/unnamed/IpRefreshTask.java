/*
 * Runs DiscoveryProbe repeatedly in the background and, on the UI thread, writes any changed IP
 * into the owning fragment's device list. Results arrive through NetworkRefreshCallback or
 * SwitchRefreshCallback, which call publishDevice from the worker thread. onProgressUpdate applies
 * them, and onPostExecute triggers a refresh only when at least one IP changed.
 */
package unnamed;

import android.os.AsyncTask;
import android.util.Log;

import com.alvavia.mpower.MainActivity;

import java.util.HashMap;

/**
 * Re-probes the LAN for about 7 seconds to pick up changed device addresses. The constructor used
 * decides which one of socketListFragment and deviceListFragment is set.
 */
public final class IpRefreshTask extends AsyncTask {
    private MainActivity activity;
    private DiscoveryListener listener;
    private SocketListFragment socketListFragment = null;
    private DeviceListFragment deviceListFragment = null;
    private boolean ipUpdated = false;

    public IpRefreshTask(MainActivity mainActivity, DeviceListFragment deviceListFragment) {
        this.activity = mainActivity;
        this.deviceListFragment = deviceListFragment;
        this.listener = new NetworkRefreshCallback(this);
    }

    public IpRefreshTask(MainActivity mainActivity, SocketListFragment socketListFragment) {
        this.activity = mainActivity;
        this.socketListFragment = socketListFragment;
        this.listener = new SwitchRefreshCallback(this);
    }

    private Exception runRefreshLoop() {
        HashMap discoveries = new HashMap();
        Long startTime = System.currentTimeMillis();
        boolean isFirstScan = true;

        // The probe map is shared across rounds, so a device is published again only if its IP
        // changes. Each probe listens for at least 3 s, so the 7 s window allows only a few
        // rounds.
        while (System.currentTimeMillis() - startTime < 7000) {
            try {
                int probeTimeout = 3000;

                DiscoveryProbe.probeDevices(this.activity, probeTimeout, this.listener, discoveries);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    // A failed probe is followed by a 3 s pause before the next round.
                    Thread.sleep(3000);
                } catch (InterruptedException e2) {
                }
            }

            if (isFirstScan) {
                isFirstScan = false;
            }
        }

        try {
            // This extra 10 s wait delays onPostExecute, and with it any refresh, until 10 s after
            // probing stops.
            Thread.sleep(10000);
        } catch (InterruptedException e) {
        }

        return null;
    }

    // Lets the refresh callbacks publish results from outside this task.
    final void publishDevice(DiscoveredDevice discoveredDevice) {
        publishProgress(new DiscoveredDevice[]{discoveredDevice});
    }

    @Override
    protected final Object doInBackground(Object[] objArr) {
        return runRefreshLoop();
    }

    @Override
    protected final void onPostExecute(Object obj) {
        Log.v("MFI", "Refreshing IP finished");

        if (this.ipUpdated && this.activity != null && !this.activity.isFinishing()) {
            Log.v("MFI", "Refreshing firmware versions, some new IP address discovered.");

            if (this.deviceListFragment == null) {
                Log.v("MFI", "Refreshing threads (some IP was updated)");
                // Starts a refresh only for the first of the four statsTasks slots that is empty
                // or finished, then returns; if all slots are busy, nothing is refreshed.
                for (int i = 0; i < 4; i++) {
                    if (this.socketListFragment.statsTasks[i] == null || this.socketListFragment.statsTasks[i].getStatus() == Status.FINISHED) {
                        this.socketListFragment.refreshDevice(i);
                        return;
                    }
                }
            } else {
                this.deviceListFragment.startDeviceRefresh();
            }
        }
    }

    @Override
    protected final void onProgressUpdate(Object[] objArr) {
        DiscoveredDevice[] discoveredDevices = (DiscoveredDevice[]) objArr;

        if (!isCancelled()) {
            boolean updated;

            // ipUpdated only ever turns true, so one changed IP during the whole run is enough to
            // trigger the refresh in onPostExecute.
            if (this.socketListFragment != null) {
                updated = this.socketListFragment.registry.updateDeviceIp(discoveredDevices[0]);
            } else {
                updated = this.deviceListFragment.deviceStore.updateDeviceIp(discoveredDevices[0]);
            }

            if (updated) {
                this.ipUpdated = true;
            }

            Log.v("MFI", "Discovered MAC " + discoveredDevices[0].id + " with IP " + discoveredDevices[0].ip);
        }
    }
}
