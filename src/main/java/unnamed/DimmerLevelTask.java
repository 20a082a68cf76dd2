/*
 * Sends one dimmer change for one outlet off the UI thread. doInBackground asks the device to set
 * the level, then stores the time of a successful change on that outlet's socket, or clears it on
 * failure. Nothing is sent while the device has no known IP. The pre- and post-execute hooks are
 * empty, so no result reaches the UI.
 */
package unnamed;

import android.os.AsyncTask;
import android.util.Log;

public final class DimmerLevelTask extends AsyncTask {
	private int dimmerLevel;

	public DimmerLevelTask(MPowerDevice device, int outletIndex, int dimmerLevel) {
		this.device = device;
		this.outletIndex = outletIndex;
		this.dimmerLevel = dimmerLevel;
	}

	MPowerDevice device;
	int outletIndex = 0;

    @Override
    protected final Object doInBackground(Object[] params) {
		Log.v("HTTP", "Starting switch update");
        // An unknown IP means the device cannot be reached, so the request is dropped and
        // lastToggleTime is left as it was.
        if (device.ip != null) {
            Log.v("MFI", "Setting dimmer level to value: " + String.valueOf(dimmerLevel));
            if (!device.setDimmerValue(outletIndex, dimmerLevel)) {
                // A null time marks the last attempt as failed instead of leaving an older success
                // time in place.
                device.sockets[outletIndex].lastToggleTime = null;
                Log.v("MFI", "Set dimmer level failed.");
            } else {
                device.sockets[outletIndex].lastToggleTime = System.currentTimeMillis();
            }
        } else {
            Log.v("MFI", "Set dimmer level rejected. Device has unknow IP address.");
        }
		Log.v("HTTP", "Switch updated");
		return null;
    }
	
	@Override
	protected final void onPostExecute(Object result) {
    }
    
    @Override
    protected final void onPreExecute() {
    }
}
