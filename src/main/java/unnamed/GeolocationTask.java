/*
 * Turns a typed address into coordinates on a worker thread and hands them to a
 * DeviceListFragment. onPreExecute shows a progress dialog. doInBackground fills location through
 * GeocodeHelper and returns any IOException. onPostExecute closes the dialog and shows a toast for
 * a failure or an all-zero result; on success it saves the address under lastAddress and calls
 * applyLocation with the target fields and spinner. onCancelled only closes the dialog.
 */
package unnamed;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.IOException;

public final class GeolocationTask extends AsyncTask<Object, Object, Object> {

	Activity activity;
	DeviceListFragment callback;
	/**
	 * Created in onPreExecute, which both dismiss calls depend on having run.
	 */
	ProgressHelper progressDialog;
	String address;
	/**
	 * Set only by lookupLocation; it stays null when the request throws.
	 */
	Coordinates location;
	EditText latitudeField;
	EditText longitudeField;
	Spinner spinner;

	public GeolocationTask(final DeviceListFragment callback, final Activity activity, final String address, final EditText latitudeField, final EditText longitudeField, final Spinner spinner) {
		this.callback = callback;
		this.activity = activity;
		this.address = address;
		this.latitudeField = latitudeField;
		this.longitudeField = longitudeField;
		this.spinner = spinner;
	}

	private Exception lookupLocation() {
		try {
			location = GeocodeHelper.parseCoordinates(GeocodeHelper.requestGeocode(address));
		} catch (final IOException e) {
			return e;
		}

		return null;
	}

	@Override
	protected Object doInBackground(final Object... params) {
		return lookupLocation();
	}

	@Override
	protected void onPostExecute(final Object result) {
		final Exception e = (Exception) result;

		final boolean cancelled = isCancelled();

		try {
			if (!cancelled) {
				progressDialog.dismiss();

				// This is checked after dismissing, so a finishing activity gets neither a toast
				// nor a preference write.
				if (activity.isFinishing() || isCancelled()) {
					return;
				}

				// Check whether there was a problem during connecting/decoding
				if (e != null) {
					e.printStackTrace();
					Utils.showToast(activity, "Internet connection to Google geolocation service failed.");
					return;
				}

				// Reject results with coordinate 0,0
				if ((location.latitude == 0) && (location.longitude == 0)) {
					Utils.showToast(activity, "Address not found.");
					return;
				}

				// Store the address to app storage
				final PreferenceStore prefs = new PreferenceStore(activity);
				final SharedPreferences.Editor editor = prefs.prefs.edit();
				editor.putString("lastAddress", address);
				// commit writes the preference synchronously, before the callback runs.
				editor.commit();

				callback.applyLocation(location.latitude, location.longitude, latitudeField, longitudeField, spinner);
			}
		} catch (final WindowManager.BadTokenException ex) {
			// The activity is no longer active (paused or destroyed)
		}
	}

	@Override
	protected void onCancelled() {
		progressDialog.dismiss();
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressHelper(activity, "Contacting Google geolocation service ...");
	}
}
