/*
 * OK handler of the address dialog from findLocation. It starts a GeolocationTask for the typed
 * address and hands it the coordinate inputs and the timezone spinner to fill.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.EditText;
import android.widget.Spinner;

final class LocateListener implements DialogInterface.OnClickListener {
    final DeviceListFragment fragment;
    final EditText addressInput;
    final EditText latitudeInput;
    final EditText longitudeInput;
    final Spinner timezoneSpinner;

    LocateListener(DeviceListFragment fragment, EditText addressInput, EditText latitudeInput, EditText longitudeInput, Spinner timezoneSpinner) {
        this.fragment = fragment;
        this.addressInput = addressInput;
        this.latitudeInput = latitudeInput;
        this.longitudeInput = longitudeInput;
        this.timezoneSpinner = timezoneSpinner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String address = this.addressInput.getText().toString();
        // Stored in the fragment's geolocationTask, replacing any earlier reference.
        this.fragment.geolocationTask = new GeolocationTask(this.fragment, this.fragment.getActivity(), address, this.latitudeInput, this.longitudeInput, this.timezoneSpinner);
        // From API 11 on, plain execute() runs tasks one at a time, so the thread pool executor
        // lets this lookup run beside other tasks such as the IP refresh.
        if (Build.VERSION.SDK_INT >= 11) {
            this.fragment.geolocationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            this.fragment.geolocationTask.execute();
        }

    }
}
