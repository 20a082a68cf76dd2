/*
 * Fills the settings dialog's coordinates and timezone from the phone's cached location, or falls
 * back to an address prompt when no provider has a cached fix.
 */
package unnamed;

import android.location.Location;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Listener for Locate Me button
 */
final class LocateMeClickListener implements View.OnClickListener {
    final DeviceListFragment fragment;
    final EditText latitudeInput;
    final EditText longitudeInput;
    final Spinner timezoneSpinner;

    LocateMeClickListener(DeviceListFragment fragment, EditText latitudeInput, EditText longitudeInput, Spinner timezoneSpinner) {
        this.fragment = fragment;
        this.latitudeInput = latitudeInput;
        this.longitudeInput = longitudeInput;
        this.timezoneSpinner = timezoneSpinner;
    }

    @Override
    public final void onClick(View view) {
        try {
            // Null means findLocation opened the address dialog instead; that dialog fills the
            // inputs itself later, so nothing is applied here.
            Location firstRetrievedLocation = this.fragment.findLocation(this.latitudeInput, this.longitudeInput, this.timezoneSpinner);

            if (firstRetrievedLocation != null) {
                this.fragment.applyLocation(firstRetrievedLocation.getLatitude(), firstRetrievedLocation.getLongitude(), this.latitudeInput, this.longitudeInput, this.timezoneSpinner);
            }
        } catch (ProbeAbortError e) {
            // A ProbeAbortError from findLocation ends in a toast and leaves the inputs unchanged.
            Utils.showToast(this.fragment.getActivity(), "Location not found!");
        }

    }
}
