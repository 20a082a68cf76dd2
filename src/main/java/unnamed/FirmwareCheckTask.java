/*
 * Fetches the latest firmware version and URL in the background. Back on the main thread, it
 * records the check time and then either downloads the firmware with FirmwareDownloadTask or, when
 * the saved version already matches, starts the update from the saved version. The progress dialog
 * is created in onPreExecute and dismissed in onPostExecute unless the task was cancelled.
 */
package unnamed;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.WindowManager;

public final class FirmwareCheckTask extends AsyncTask {

    MPowerDevice device;
    Activity activity;
    DeviceListFragment listener;
    ProgressHelper progressDialog;
    String version = null;
    String url = null;
    Boolean force = null;

    public FirmwareCheckTask(DeviceListFragment listener, MPowerDevice device, Activity activity, boolean force) {
        this.device = device;
        this.listener = listener;
        this.activity = activity;
        this.force = force;
    }

    @Override
    protected final Object doInBackground(Object[] objects) {
        FirmwareDownloader downloader = new FirmwareDownloader();
        this.version = downloader.getLatestVersion();
        this.url = downloader.url;
        // The background step always returns null, so the error in onPostExecute is always null,
        // and a failed lookup shows up as a null version.
        return null;
    }

    @Override
    protected final void onPostExecute(Object result) {
        Exception error = (Exception) result;
        boolean cancelled = isCancelled();

        try {
            if(!cancelled) {
                progressDialog.dismiss();

                if (!activity.isFinishing() && !isCancelled()) {
                    if (error != null) {
                        Utils.showToast(activity, "Download failed.");
                    } else if (this.version != null) {
                        PreferenceStore prefs = new PreferenceStore(this.listener.getActivity());
                        SharedPreferences.Editor editor = prefs.prefs.edit();
                        // The check time is stored in whole seconds since the epoch.
                        editor.putLong("latestFirmwareCheckDate", System.currentTimeMillis() / 1000L);
                        editor.commit();
                        String savedVersion = prefs.getString("latestFirmwareVersion", (String) null);

                        // A download runs when no version is saved, when the versions differ, or
                        // when a URL is known and force is set. Saved "1.2" against latest "1.3"
                        // downloads, while matching versions without force reuse the saved
                        // firmware.
                        if (savedVersion == null || !this.version.equals(savedVersion) || this.url != null && this.force) {
                            new FirmwareDownloadTask(this.listener.getActivity(), this.listener, this.url, this.version, this.device).execute();
                        } else {
                            // The cached firmware is already the latest one
                            this.listener.startFirmwareUpdate(this.device, savedVersion);
                        }
                    } else {
                        Utils.showToast(activity, "Download failed.");
                    }
                }
            }
        } catch (WindowManager.BadTokenException ignored) {}
    }

    @Override
    protected final void onPreExecute() {
        progressDialog = new ProgressHelper(activity, "Downloading firmware information ...");
    }
}
