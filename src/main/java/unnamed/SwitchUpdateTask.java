package unnamed;

import android.os.AsyncTask;
import android.util.Log;

/**
 * Reads switch configuration and reports it to a callback
 */
public final class SwitchUpdateTask extends AsyncTask<Object, Object, Object> {

	MPowerDevice device;

	OperationCallback listener;
	boolean restart = false;
	boolean dimmerMode = false;

	private String configuration = null;

	public SwitchUpdateTask(final OperationCallback listener, final MPowerDevice device, final boolean restart) {
		this.device = device;
		this.listener = listener;
		this.restart = restart;
	}

	/**
	 * Returns the first auth or command failure. If readConfig fails, configuration stays null and
	 * dimmerMode stays false.
	 */
	private Exception updateSwitch() {
		Log.v("HTTP", "Starting switch update");

		try {
			configuration = device.readConfig();
			
			dimmerMode = device.isDimmerMode();

		} catch (final AuthException e) {
			e.printStackTrace();
			return e;
		} catch (final CommandException e) {
			e.printStackTrace();
			return e;
		}

		Log.v("HTTP", "Switch updated");

		return null;
	}

	@Override
	protected Object doInBackground(final Object... params) {
		return updateSwitch();
	}

	@Override
	protected void onPostExecute(final Object result) {
		final Exception e = (Exception) result;

		if (!isCancelled()) {
			// The result and a possibly null error go to the callback together. Nothing is
			// reported once cancelled.
			listener.onComplete(device, configuration, dimmerMode, e);
		}
	}

	@Override
	protected void onPreExecute() {}
}
