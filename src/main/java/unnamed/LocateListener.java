package unnamed;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.EditText;
import android.widget.Spinner;

final class LocateListener implements DialogInterface.OnClickListener {
    final DeviceListFragment fragment;
    final EditText latitudeInput;
    final EditText longitudeInput;
    final EditText addressInput;
    final Spinner timezoneSpinner;

    LocateListener(DeviceListFragment fragment, EditText latitudeInput, EditText longitudeInput, EditText addressInput, Spinner timezoneSpinner) {
        this.fragment = fragment;
        this.latitudeInput = latitudeInput;
        this.longitudeInput = longitudeInput;
        this.addressInput = addressInput;
        this.timezoneSpinner = timezoneSpinner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // latitudeInput holds the address field, per the argument order used in findLocation.
        String address = this.latitudeInput.getText().toString();
        this.fragment.saveSettingsTask = new GeolocationTask(this.fragment, this.fragment.getActivity(), address, this.longitudeInput, this.addressInput, this.timezoneSpinner);
        // From API 11 the pool keeps geocoding from waiting behind other tasks.
        if (Build.VERSION.SDK_INT >= 11) {
            this.fragment.saveSettingsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            this.fragment.saveSettingsTask.execute();
        }

    }
}
