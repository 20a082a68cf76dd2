/*
 * Hands the settings dialog's coordinate text to whichever app handles geo URIs, or asks for both
 * values first.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

/**
 * Opens a map for typed coordinates
 */
final class ShowMapClickListener implements View.OnClickListener {
    final DeviceListFragment fragment;
    final EditText latitudeInput;
    final EditText longitudeInput;

    ShowMapClickListener(DeviceListFragment fragment, EditText latitudeInput, EditText longitudeInput) {
        this.fragment = fragment;
        this.latitudeInput = latitudeInput;
        this.longitudeInput = longitudeInput;
    }

    @Override
    public final void onClick(View view) {
        // Both fields must be non-empty; their text is not checked as numbers.
        if (this.latitudeInput.getText().length() > 0 && this.longitudeInput.getText().length() > 0) {
            String latitude = this.latitudeInput.getText().toString();
            String longitude = this.longitudeInput.getText().toString();
            // The same pair goes in both the position and the query; for example, 48.85 and 2.35
            // give geo:48.85,2.35?q=48.85,2.35.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("geo:%s,%s?q=%s,%s", latitude, longitude, latitude, longitude)));
            this.fragment.startActivity(intent);
        } else {
            Utils.showToast(this.fragment.getActivity(), "Please enter latitude and longitude first.");
        }

    }
}
