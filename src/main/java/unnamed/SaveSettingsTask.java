/*
 * Applies a configuration string to a device on a background thread behind a progress dialog that
 * cannot be cancelled, then reports the result code as a toast. One constructor serves the
 * scheduling screen with no dimmer mode. The other serves the device list fragment and also takes
 * a dimmer mode and a new password. After a successful save from the fragment with a non-empty
 * password, the device's password is replaced and the device is stored again in the fragment's
 * device store.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.alvavia.mpower.SchedulingScreen;

public final class SaveSettingsTask extends AsyncTask {

    /**
     * Code from applyConfig: 1 saved, 2 incorrect login, 3 network problem, 4 other failure; any
     * other value shows no toast.
     */
    int result;

    Activity activity;

    MPowerDevice device;

    String config;

    String dimmerMode;

    ProgressHelper progress;

    DeviceListFragment fragment;

    String newPassword;

    /**
     * Leaves fragment and newPassword null; the fragment null check in onPostExecute runs first,
     * so isEmpty is never called on the null password.
     */
    public SaveSettingsTask(SchedulingScreen schedulingScreen, MPowerDevice mPowerDevice, String config) {
        this.device = mPowerDevice;
        this.dimmerMode = null;
        this.config = config;
        this.activity = schedulingScreen;
    }

    public SaveSettingsTask(DeviceListFragment deviceListFragment, MPowerDevice mPowerDevice, String config, String dimmerMode, String newPassword) {
        this.device = mPowerDevice;
        this.fragment = deviceListFragment;
        this.dimmerMode = dimmerMode;
        this.config = config;
        this.activity = deviceListFragment.getActivity();
        this.newPassword = newPassword;
    }

    @Override
    protected final Object doInBackground(Object[] objArr) {
        this.result = this.device.applyConfig(this.activity, this.config, this.dimmerMode);
        return null;
    }

    @Override
    protected final void onPreExecute() {
        this.progress = new ProgressHelper(this.activity, "Saving new settings ...");
        this.progress.disableCancel();
    }

    @Override
    protected final void onPostExecute(Object obj) {
        if (!isCancelled()) {
            this.progress.dismiss();
            // The progress dialog is dismissed even when the activity is finishing, but no toast
            // is shown then.
            if (!this.activity.isFinishing()) {
                if (this.result == 1) {
                    Utils.showToast(this.activity, "Settings saved!");
                    if (this.fragment != null && !this.newPassword.isEmpty()) {
                        DeviceListFragment deviceListFragment = this.fragment;
                        MPowerDevice mPowerDevice = this.device;
                        String str = this.newPassword;
                        Log.v("MFI", "Updating password");
                        // The username is kept and only the password is replaced before the device
                        // is saved.
                        mPowerDevice.updateCredentials(mPowerDevice.username, str);
                        deviceListFragment.deviceStore.addOrUpdateDevice(mPowerDevice);
                    }
                } else if (this.result == 4) {
                    Utils.showToast(this.activity, "Settings save failed!");
                } else if (this.result == 2) {
                    Utils.showToast(this.activity, "Settings save failed! Incorrect login.");
                } else if (this.result == 3) {
                    Utils.showToast(this.activity, "Settings save failed! Network connection problem.");
                }
            }
        }
    }
}
