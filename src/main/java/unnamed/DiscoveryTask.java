/*
 * Probes one device on a worker thread and reports the outcome on the discovery screen.
 * doInBackground calls probeDevice, which refreshes the device's status and icon and returns the
 * first failure or null. onPostExecute closes the connect dialog and then shows a toast, an auth
 * dialog or the rename dialog, depending on that exception's type.
 */
package unnamed;

import android.app.AlertDialog;
import android.os.AsyncTask;

import com.alvavia.mpower.DiscoveryScreen;

import java.util.concurrent.TimeoutException;

/**
 * Establishes connection to device and reads last information
 */
public final class DiscoveryTask extends AsyncTask<Object, Object, Object> {

	MPowerDevice device;
	private DiscoveryScreen screen;

	public DiscoveryTask(final DiscoveryScreen activity, final MPowerDevice device) {
		this.screen = activity;
		this.device = device;
	}

	private Exception probeDevice() {
		// retries on timeout, gives up after the fourth one
		for (int i = 0; !isCancelled(); i++) {
			try {
				device.refreshStatus();
				device.updateIconRes();
				break;
			} catch (final TimeoutException e) {
				// i counts attempts from 0, so on the fourth attempt a timeout is returned instead
				// of retried.
				if (i == 3) {
					return new TimeoutException();
				}
			} catch (final Exception e) {
				// Any failure other than a timeout ends the probe on the first attempt, with no
				// retry.
				return e;
			}
		}

		// Reached on success, or when cancellation stops the loop before any error.
		return null;
	}

	@Override
	protected Object doInBackground(final Object... params) {
		return probeDevice();
	}

	@Override
	protected void onPostExecute(final Object result) {
		// probeDevice only ever returns an Exception or null, so the cast holds.
		final Exception e = (Exception) result;
		if (!isCancelled()) {
			// Checked in order: incompatible, timeout, auth, then any other error. A null error
			// opens the device.
			final boolean authFailed = e instanceof AuthException;
			final boolean timedOut = e instanceof TimeoutException;
			final boolean incompatible = e instanceof UnknownModelException;

			// The dialog is closed before any outcome is shown, so every branch replaces it.
			screen.dismissConnectDialog();

			if (incompatible) {
				Utils.showToast(screen, "Device is not MPower compatible");
			} else if (timedOut) {
				Utils.showToast(screen, "Device is unreachable.");
			} else if (authFailed) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(screen);
				builder.setTitle("Invalid username or password");
				builder.setPositiveButton(android.R.string.ok, new RescanClickListener(screen)).show();
			} else if (e != null) {
				Utils.showToast(screen, "Connection failed.");
			} else {
				screen.showRenameDialog(device);
			}
		}
	}


}
