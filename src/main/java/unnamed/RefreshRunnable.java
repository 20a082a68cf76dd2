/*
 * A self-rescheduling loop on the fragment's refreshHandler. It starts an IpRefreshTask at most
 * once per 15 seconds while the activity exists and is not finishing.
 */
package unnamed;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.alvavia.mpower.MainActivity;

/**
 * Runnable - refresh device IP address
 */
final class RefreshRunnable implements Runnable {
    final DeviceListFragment fragment;

    RefreshRunnable(DeviceListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // Once the fragment's activity is gone or finishing nothing runs and nothing is reposted, so the loop stops.
        if (this.fragment.getActivity() != null && !this.fragment.getActivity().isFinishing()) {
            DeviceListFragment deviceListFragment = this.fragment;
            MainActivity mainActivity = (MainActivity) this.fragment.getActivity();

            Log.v("MFI", "Refreshing IP");

            // For example, with lastRefreshTime 10 s ago nothing starts; the next run 15 s later
            // finds 25 s elapsed and refreshes. The first run always refreshes because
            // lastRefreshTime starts at 0.
            if (System.currentTimeMillis() - deviceListFragment.lastRefreshTime > 15000L) {
                deviceListFragment.lastRefreshTime = System.currentTimeMillis();

                // Both branches build the same task; from API 11 on, the pool executor keeps it
                // from waiting behind other AsyncTasks.
                if (Build.VERSION.SDK_INT >= 11) {
                    deviceListFragment.ipFetchTask = new IpRefreshTask(mainActivity, deviceListFragment);
                    deviceListFragment.ipFetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    deviceListFragment.ipFetchTask = new IpRefreshTask(mainActivity, deviceListFragment);
                    deviceListFragment.ipFetchTask.execute();
                }
            }

            this.fragment.refreshHandler.postDelayed(this, 15000L);
        }

    }
}
